// Replacement for the host's plug-in API (not served by any registry).
package com.intel.dcm.intf.plugin.helpers;

/**
 * Identity and description of a node.
 */
public class NodeSysInfo {

    public String nodeFirmwareVer;
    public String mngFirmwareType;
    public String nodeDesc;
    public String iDracType;
    public String deviceModel;
    public String deviceType;
    public String nodeMacAddress;
    public String userDefinedTag;
    public String systemGuid;
    public String nodePlatformId;
    public String assetTag;
    public String mngConsoleURL;
    public String iDracTag;
    public String idracLocation;
    public String deviceSize;
}
