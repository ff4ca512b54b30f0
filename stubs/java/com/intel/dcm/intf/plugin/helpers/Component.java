// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Components a health entry may name.
 */
public enum Component {
    SYSTEM
}
