// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin;

/**
 * Management of a whole server; the host only receives it from PluginMgmt.
 */
public interface ServerMgmt {
}
