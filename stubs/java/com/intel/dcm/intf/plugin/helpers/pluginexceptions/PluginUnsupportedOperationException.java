// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/**
 * A job this node does not support; a kind of PluginIllegalArgumentException, so it may be thrown
 * where only that is declared.
 */
public class PluginUnsupportedOperationException extends PluginIllegalArgumentException {

    public PluginUnsupportedOperationException() {
        super("Operation not supported");
    }

    public PluginUnsupportedOperationException(String message) {
        super(message);
    }
}
