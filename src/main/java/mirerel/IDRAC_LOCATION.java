package mirerel;

/**
 * Each indicator puts the location kind in the high nibble, so index n maps to n × 0x10. For
 * example, Rack is 3 and becomes 0x30.
 */
enum IDRAC_LOCATION {
    RackSlot(0), //0 - rack slot only, 
    DC(0x10), //1 - DC name only, 
    Aisle(0x20), //2 - Aisle name only, 
    Rack(0x30), //3 - Rack name only, 
    Chassis(0x40), //4 - Chassis name only , 
    Room(0x50); //5 - Room name only,

    private int indicator;

    private IDRAC_LOCATION(int indicator) {
        this.indicator = indicator;
    }

    public int getIndicator() {
        return this.indicator;
    }
}
