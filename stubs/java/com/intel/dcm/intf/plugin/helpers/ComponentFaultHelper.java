// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Holds the health states of a component.
 */
public class ComponentFaultHelper {

    public enum HEALTHSTATUS {
        NORMAL,
        ERROR
    }
}
