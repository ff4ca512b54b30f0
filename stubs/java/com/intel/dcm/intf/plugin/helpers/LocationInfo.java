// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Where a node stands.
 */
public class LocationInfo {

    public String dataCenterName;
    public String roomName;
    public String aisleName;
    public String rackName;
    public String chassisName;
    public int rackSlot;

    /**
     * The location as one line, e.g. "DC=DC1, Room=R1, Aisle=A1, Rack=RK1, Slot=7, Chassis=CH1".
     */
    public String getLocationString() {
        return "DC=" + dataCenterName + ", Room=" + roomName + ", Aisle=" + aisleName + ", Rack=" + rackName
                + ", Slot=" + rackSlot + ", Chassis=" + chassisName;
    }
}
