// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/**
 * A node could not be set up.
 */
public class PluginInitializationException extends Exception {

    public PluginInitializationException(String message) {
        super(message);
    }
}
