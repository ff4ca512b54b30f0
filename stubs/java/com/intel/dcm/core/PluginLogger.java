// Replacement for the host's plug-in logger (host plug-in API, not served by any registry).
package com.intel.dcm.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static log calls of the host, written onto java.util.logging.
 */
public final class PluginLogger {

    private static final Logger LOG = Logger.getLogger("com.intel.dcm.plugin");

    private PluginLogger() {
    }

    public static void trace(String msg) {
        LOG.log(Level.FINEST, msg);
    }

    public static void debug(String msg) {
        LOG.log(Level.FINE, msg);
    }

    public static void info(String msg) {
        LOG.log(Level.INFO, msg);
    }

    public static void warn(String msg) {
        LOG.log(Level.WARNING, msg);
    }

    public static void error(String msg) {
        LOG.log(Level.SEVERE, msg);
    }
}
