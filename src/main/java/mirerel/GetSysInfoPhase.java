/*
 * Lists the system-information items a phased read can step through, one constant each.
 */
package mirerel;

enum GetSysInfoPhase {

    GET_MAC_ADDRESS,
    GET_USER_DEFINED_TAG,
    GET_NODE_ID,
    GET_SERVICE_TAG,
    GET_PLATFORM_MODEL_NAME,
    GET_MNG_CONSOLE_URL,
    GET_ASSET_TAG,
    GET_SYSTEM_GUID,
    GET_LOCATION_INFO,
    GET_DEVICE_SIZE
}
