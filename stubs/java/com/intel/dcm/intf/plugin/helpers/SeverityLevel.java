// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Severity of a platform event.
 */
public enum SeverityLevel {
    INFORMATION,
    OK,
    WARNING,
    CRITICAL,
    NON_RECOVERABLE,
    CUSTOM
}
