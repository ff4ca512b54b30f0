/*
 * Lists the location fields a phased write sets: datacenter, room, aisle, rack and chassis.
 */
package mirerel;

enum SetLocationInfoPhase {

    SET_DATACENTER_NAME,
    SET_ROOM_NAME,
    SET_AISLE_NAME,
    SET_RACK_INFO,
    SET_CHASSIS_NAME

}
