// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/**
 * A job was called with an argument it cannot take.
 */
public class PluginIllegalArgumentException extends Exception {

    public PluginIllegalArgumentException() {
        super();
    }

    public PluginIllegalArgumentException(String message) {
        super(message);
    }
}
