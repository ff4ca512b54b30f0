// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Names of the node properties the host knows.
 */
public enum EntityProperty {
    BMC_ADDRESS,
    BMC_PORT,
    BMC_USER,
    BMC_PASSWORD,
    BMC_KEY,
    BMC_MAC_ADDRESS,
    DEVICE_TYPE,
    DEVICE_MODEL,
    REQUESTED_TIMEOUT,
    MIN_POWER_DRAW,
    MAX_POWER_DRAW,
    IPMI_CIPHER_SUITE,
    ASSET_TAG,
    USER_DEFINED_TAG,
    MGMT_CONSOLE_URL,
    IDRAC_TAG,
    FIRMWARE_VERSION,
    MGMT_PROCESSOR_TYPE,
    BMC_GUID,
    NODE_IDRAC_TYPE,
    IDRAC_LOCATION,
    DEVICE_SIZE,
    BLADE_FORM_FACTOR
}
