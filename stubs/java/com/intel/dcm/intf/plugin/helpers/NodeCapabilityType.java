// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * What a node or a plug-in can do.
 */
public enum NodeCapabilityType {
    POWER,
    THERMAL,
    CONTROL_POWER_LIMIT,
    MONITORING_SYSTEM_ON_STATUS,
    MONITORING_SEL_STATUS,
    FAN_EVENT,
    POWER_SUPPLY_EVENT,
    POWER_UNIT_EVENT,
    PROCESSOR_THERMAL_TRIP,
    TEST_EVENT,
    POWER_POLICY_LIMITS_EVENT,
    POWER_ON,
    SOFT_POWER_OFF,
    HARD_POWER_OFF,
    POWER_IN_CORRECTION_TIME,
    MONITORING_NODE_CPU_UTIL,
    IDRAC_SNMP_EVENT,
    MONITORING_HEALTH_CAPABILITY,
    MONITORING_SENSOR,
    MONITORING_TEMP_HEALTH_SENSOR,
    FAN_SPEED_MONITORING,
    CPU_POWER,
    MEM_POWER
}
