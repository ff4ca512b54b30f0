// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Kinds of option a schema property may carry.
 */
public enum OptionType {
    MANDATORY,
    UNIQUE,
    DEFAULT,
    HIDDEN,
    ACCESS_MODE,
    SELECTION,
    INTERNAL
}
