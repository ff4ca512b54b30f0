// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * A range of statistics sampling periods, in seconds.
 */
public class SamplingPeriod {

    public int minVal;
    public int maxVal;
}
