// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * The range of power a node may draw, in watts.
 */
public class PowerDrawRange {

    public int minPowerDraw;
    public int maxPowerDraw;
}
