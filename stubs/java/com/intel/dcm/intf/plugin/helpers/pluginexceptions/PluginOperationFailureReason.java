// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/**
 * Why an operation failed, where the plug-in can tell.
 */
public enum PluginOperationFailureReason {
    CAPABILITY_NOT_SUPPORTED
}
