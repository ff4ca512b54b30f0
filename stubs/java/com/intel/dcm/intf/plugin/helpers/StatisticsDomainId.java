// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Power statistics domains of a node.
 */
public enum StatisticsDomainId {
    ENTIRE_PLATFORM,
    CPU,
    MEMORY,
    INBAND
}
