// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Power readings of one domain, in watts.
 */
public class PowerMeasurementData {

    public int currentValue;
    public int minValue;
    public int maxValue;
    public int avgValue;
}
