// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Callback through which every job answers: a result, or the error that stopped it.
 */
public interface NodeCommEventHandler {

    int handleEvent(Object result, Throwable error);
}
