// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;
import java.util.Set;

/**
 * A set of capabilities.
 */
public class NodeCapabilities {

    private final Set<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

    public void addCapability(NodeCapabilityType type) {
        capabilities.add(type);
    }

    public void removeCapability(NodeCapabilityType type) {
        capabilities.remove(type);
    }

    public void addCapabilities(NodeCapabilities other) {
        capabilities.addAll(other.capabilities);
    }

    public boolean hasCapability(NodeCapabilityType type) {
        return capabilities.contains(type);
    }

    @Override
    public String toString() {
        return capabilities.toString();
    }
}
