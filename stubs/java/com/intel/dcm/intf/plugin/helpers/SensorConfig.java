// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * One sensor of a node: its name, number, IPMI sensor type and unit.
 */
public class SensorConfig {

    public final String name;
    public final int sensorNumber;
    public final int sensorType;
    public final String unit;

    public SensorConfig(String name, int sensorNumber, int sensorType, String unit) {
        this.name = name;
        this.sensorNumber = sensorNumber;
        this.sensorType = sensorType;
        this.unit = unit;
    }
}
