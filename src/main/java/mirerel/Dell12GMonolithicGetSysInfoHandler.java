/*
 * Gathers a Dell 12G iDRAC node's system information into one NodeSysInfo through a chain of
 * asynchronous commands. issueCommand fills in the values known locally (firmware version, device
 * type and base model) and sends the first query. Each later reply comes back to handleEvent,
 * which stores the data, advances the phase field and sends the next query with itself as the
 * callback. The order is: MAC address, FRU product asset tag, system GUID, node ID (or service
 * tag), platform model name, management console URL, asset tag, each location field and, for
 * servers only, device size. Each phase ends either in the next query or in one user callback,
 * which carries either the filled NodeSysInfo or an exception.
 */
package mirerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.UnsupportedEncodingException;
import java.util.EnumSet;
import java.util.LinkedList;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracHandlerBase;
import ni.idraclib.IdracSystemType;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * Single-use state machine per query: fields hold the partial result and the progress of the
 * multi-set reads between callbacks, so replies must arrive one at a time in the order the
 * commands were sent.
 */
public class Dell12GMonolithicGetSysInfoHandler extends IdracHandlerBase {

    /**
     * Source of the BMC address used in log lines and of the IPMI instance that supplies the
     * firmware version.
     */
    MireRelImpl pluginInstance;
    NodeSysInfo nodeSysInfo;
    /**
     * Tells handleEvent how to read the next result; it must be set before each command is sent,
     * because the reply may come back on that call.
     */
    GetSysInfoPhase phase;
    /**
     * Index of the data set being requested in the platform model name and console URL reads;
     * reset to 0 before each of those reads starts.
     */
    byte setSelector = 0;
    /**
     * Total model name length from set 0, with the buffer it sizes; later sets fill the buffer
     * until the length is reached.
     */
    int modelNameLen = 0;
    byte[] modelNameByte = null;
    /**
     * The URL length read from set 0, the buffer it sizes and the next free index in that buffer;
     * urlByteIndex is a byte, so it works because a negative urlLength is rejected, which keeps
     * the length at most 127.
     */
    int urlLength = 0;
    byte[] urlByte = null;
    byte urlByteIndex = 0;
    /**
     * Location fields are collected here one reply at a time; locations is the queue still to ask
     * for, and curLocation is the one whose reply is awaited.
     */
    LocationInfo locationInfo;
    IDRAC_LOCATION curLocation;
    LinkedList<IDRAC_LOCATION> locations;

    public Dell12GMonolithicGetSysInfoHandler(NodeCommEventHandler userCallback, IdracCommandExecutor commandExecutor, MireRelImpl pluginImpl) {
        super(userCallback, commandExecutor);
        this.pluginInstance = pluginImpl;
    }

    /**
     * Starts the chain: resets the per-run state, sets the values that need no device query, then
     * asks for the MAC address; the rest happens in handleEvent.
     */
    public void issueCommand() throws PluginIllegalArgumentException {
        // Retrieve firmware version
        nodeSysInfo = new NodeSysInfo();
        // Firmware version comes from the cached IPMI instance rather than a new query; the first
        // two bytes print as major.minor with a two-digit minor, e.g. {2, 5} gives "2.05".
        byte fwVer[] = this.pluginInstance.nmCommands.getIpmiInstance().getFirmwareVersion();
        nodeSysInfo.nodeFirmwareVer = String.format("%d.%02d", fwVer[0],fwVer[1]);
        nodeSysInfo.mngFirmwareType = "iDRAC7";
        // Set device type and model
        if (commandExecutor.getSystemType() == IdracSystemType.DELL_12G_MONOLITHIC) {
            nodeSysInfo.nodeDesc = "iDRAC7 Monolithic server";
            nodeSysInfo.iDracType = "IDRAC7_Monolithic";
            // The trailing space lets the platform model name be appended directly later, e.g.
            // "Dell iDRAC 12G monolithic " plus "R720" gives "Dell iDRAC 12G monolithic R720".
            nodeSysInfo.deviceModel = "Dell iDRAC 12G monolithic ";
            nodeSysInfo.deviceType = "Server";

        } else if (commandExecutor.getSystemType() == IdracSystemType.DELL_12G_BLADE) {
            nodeSysInfo.nodeDesc = "iDRAC 7 Blade server";
            nodeSysInfo.iDracType = "IDRAC7_BLADE";
            nodeSysInfo.deviceModel = "Dell iDRAC 12G blade ";
            nodeSysInfo.deviceType = "Blade";
        }
        // The executor gets the base model now; it is updated again once the platform model name
        // has been read.
        commandExecutor.setModel(nodeSysInfo.deviceModel);

        phase = GetSysInfoPhase.GET_MAC_ADDRESS;
        // Counters are cleared so that calling issueCommand again on this handler restarts the
        // multi-set reads at set 0.
        setSelector = 0;
        modelNameLen = 0;
        urlLength = 0;
        commandExecutor.ipmi.getMacAddress(this);
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        // Failures are not all fatal: a node ID failure switches to the service tag command, and a
        // location failure keeps whatever location fields were collected. A device size failure
        // still delivers the result without a size. Errors in any other phase end the run with the
        // exception.
        if (e != null) {
            if (phase == GetSysInfoPhase.GET_NODE_ID){
                try {
                    phase = GetSysInfoPhase.GET_SERVICE_TAG;
                    commandExecutor.getSystemServiceTag(this);
                } catch (Exception ee) {
                    PluginLogger.error("Get node system info failed with exception: " + ee.toString());
                    scheduleUserCallback(userCallback, null, ee);
                }
            } else if (phase == GetSysInfoPhase.GET_LOCATION_INFO){
                PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + e.toString());
                // The location string is built only from the fields answered before the failure;
                // the location entries still in the queue are skipped.
                this.nodeSysInfo.idracLocation = this.locationInfo.getLocationString();
                if(this.nodeSysInfo.deviceType.equalsIgnoreCase("Server")) {
                    phase = GetSysInfoPhase.GET_DEVICE_SIZE;
                    try {
                        commandExecutor.getDeviceSize(this);
                    } catch (PluginIllegalArgumentException ee) {
                        PluginLogger.error("Get device size failed with exception: " + ee.toString());
                        scheduleUserCallback(userCallback, this.nodeSysInfo, null);
                    }
                } else {
                    scheduleUserCallback(userCallback, this.nodeSysInfo, null);
                }
            } else if (phase == GetSysInfoPhase.GET_DEVICE_SIZE) {
                PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + e.toString());
                scheduleUserCallback(userCallback, this.nodeSysInfo, null);
            } else {
                PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + e.toString());
                scheduleUserCallback(userCallback, null, e);
            }
            return 0;
        }

        // A null result is treated as a failure in every phase, including location fields and
        // device size, and ends the run with no partial info.
        if (result == null) {
            PluginOperationFailedException pe = new PluginOperationFailedException("Invalid response data for idrac command");
            PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + pe.toString());
            scheduleUserCallback(userCallback, null, pe);
            return 0;
        }

        switch (phase) {
            case GET_MAC_ADDRESS:
                nodeSysInfo.nodeMacAddress = (String) result;
                phase = GetSysInfoPhase.GET_USER_DEFINED_TAG;
                commandExecutor.ipmi.getFruProductAssetTag(this);
                break;
            case GET_USER_DEFINED_TAG:
                this.nodeSysInfo.userDefinedTag = (String) result;
                phase = GetSysInfoPhase.GET_SYSTEM_GUID;
                commandExecutor.ipmi.getSystemGuid(this);
                break;
            case GET_SYSTEM_GUID:
            {
                // An empty GUID string is ignored, so systemGuid keeps its default instead of
                // becoming "".
                String systemGuid = (String) result;
                if (systemGuid != null && systemGuid.length() > 0) {
                    this.nodeSysInfo.systemGuid = systemGuid;
                }
                try {
                    phase = GetSysInfoPhase.GET_NODE_ID;
                    commandExecutor.getNodeId(this);
                } catch (Exception ee) {
                    PluginLogger.error("Get node system info failed with exception: " + ee.toString());
                    scheduleUserCallback(userCallback, null, ee);
                }
            }
            break;
            case GET_NODE_ID:
            {
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                byte[] data = ipmiPayloadRes.getAddData();

                // The node ID reply needs at least 4 bytes: the first byte must be 17 (the same
                // check the service tag and asset tag replies use), a status byte, then a two-byte
                // length.
                if (data == null || data.length < 4 || data[0] != 17) {
                    PluginOperationFailedException ex = new PluginOperationFailedException("Invalid response data for service tag command");
                    PluginLogger.error("["+pluginInstance.bmcIp +"], excetion: "+ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    return 0;
                }

                // Length is little-endian in bytes 2 and 3, e.g. data {17, 0, 7, 0, ...} gives 7
                // bytes of ID starting at data[4].
                int nodeIdLen = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 2);
                // A nonzero status byte is not an error; it sends the run to the service tag
                // command, which then continues to the model name the same way.
                if (data[1] != 0) {
                    // Fall back to the service tag command
                    try {
                        phase = GetSysInfoPhase.GET_SERVICE_TAG;
                        commandExecutor.getSystemServiceTag(this);
                    } catch (Exception e1) {
                        PluginLogger.error("Get node system info failed with exception: " + e1.toString());
                        scheduleUserCallback(userCallback, null, e1);
                    }
                    break;
                }

                try {
                    if (nodeIdLen > 0) {
                        // The ID is cut at the first zero byte, so padding is dropped: a 7-byte
                        // field "ABC1234" stays whole, but "ABC\0\0\0\0" becomes "ABC". A length
                        // larger than the bytes actually received makes the copy throw, which the
                        // catch turns into a failed run.
                        byte[] serviceTag = new byte[nodeIdLen];
                        ByteArrayUtil.copyByteArrayToArray(data, 4, serviceTag, 0, nodeIdLen);
                        int len = 0;
                        for (len = 0; len < serviceTag.length && serviceTag[len] != 0; len++) {
                        }
                        nodeSysInfo.nodePlatformId = new String(serviceTag, 0, len, "US-ASCII");
                        // The same value serves as both platform ID and asset tag; the separate
                        // iDRAC asset tag read later goes into iDracTag instead.
                        nodeSysInfo.assetTag = nodeSysInfo.nodePlatformId;
                    }

                    phase = GetSysInfoPhase.GET_PLATFORM_MODEL_NAME;
                    // setSelector is still 0 here (reset in issueCommand), so the model name read
                    // starts at set 0.
                    commandExecutor.getPlatformModelName(setSelector, this);
                } catch (Exception ee) {
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + ee.toString());
                    scheduleUserCallback(userCallback, null, ee);
                }
            }
            break;
            case GET_SERVICE_TAG:
            {
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                byte[] data = ipmiPayloadRes.getAddData();

                // Checking for valid response.
                if (data == null || data.length < 2 || data[0] != 17) {
                    PluginOperationFailedException ex = new PluginOperationFailedException("Invalid response data for service tag command");
                    PluginLogger.error("["+pluginInstance.bmcIp +"], excetion: "+ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    return 0;
                }

                try {
                    // Here the length is a single signed byte at data[1] with the tag at data[2];
                    // a value of 0 or a byte above 127 (negative) leaves the platform ID unset but
                    // continues.
                    if (data[1] > 0) {
                        byte[] serviceTag = new byte[data[1]];
                        ByteArrayUtil.copyByteArrayToArray(data, 2, serviceTag, 0, data[1]);
                        int len = 0;
                        for (len = 0; len < serviceTag.length && serviceTag[len] != 0; len++) {
                        }
                        nodeSysInfo.nodePlatformId = new String(serviceTag, 0, len, "US-ASCII");
                        nodeSysInfo.assetTag = nodeSysInfo.nodePlatformId;
                    }

                    phase = GetSysInfoPhase.GET_PLATFORM_MODEL_NAME;
                    commandExecutor.getPlatformModelName(setSelector, this);
                } catch (Exception e1) {
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + e1.toString());
                    scheduleUserCallback(userCallback, null, e1);
                }
            }
            break;
            case GET_PLATFORM_MODEL_NAME:
            {
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                byte[] data = ipmiPayloadRes.getAddData();

                if (data == null || data.length < 2) {
                    PluginOperationFailedException ex = new PluginOperationFailedException("Invalid response data for platform model name command");
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    break;
                }
                // Each reply must echo the set that was asked for in data[1]; a mismatch ends the
                // run, since copying it would put bytes at the wrong offsets.
                if (setSelector != data[1]) {
                    PluginOperationFailedException ex = new PluginOperationFailedException("the set selector is not expected, expected set selector:"
                            + setSelector + ", gotten set selector:" + data[1]);
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    break;
                }
                try {
                    // Set 0 carries the total length in data[3] (read unsigned) and up to 14 name
                    // bytes from data[4]; each later set carries up to 16 bytes from data[2]. The
                    // bytes are written to offset 14 + 16 * (set - 1).
                    if (setSelector == 0) {
                        modelNameLen = (data[3] & 0xFF);
                        modelNameByte = new byte[modelNameLen];
                        for (int i = 0; i < 14 && i < modelNameLen; i++) {
                            modelNameByte[i + 16 * setSelector] = data[i + 4];
                        }
                    } else {
                        for (int i = 0; i < 16 && i < (modelNameLen - 16 * (setSelector - 1) - 14); i++) {
                            modelNameByte[i + 16 * (setSelector - 1) + 14] = data[i + 2];
                        }
                    }
                    // Done once the length fits in the sets received so far. Example with length
                    // 40: set 0 fills 0..13 (40 < 14 is false), set 1 fills 14..29 (40 < 30 is
                    // false), and set 2 fills 30..39 because its limit is 40 - 16 - 14 = 10 bytes
                    // (40 < 46 is true).
                    if (modelNameLen < 14 + setSelector * 16) {
                        if (modelNameLen > 0) {
                            String modelName = new String(modelNameByte, 0, modelNameLen, "US-ASCII");
                            // The trimmed name is appended to the base model from issueCommand,
                            // and the executor is updated to match; a zero length keeps the base
                            // model.
                            nodeSysInfo.deviceModel = new StringBuilder().append(nodeSysInfo.deviceModel).append(modelName.trim()).toString();
                            commandExecutor.setModel(nodeSysInfo.deviceModel);
                        }
                        // setSelector is reset because the console URL read uses the same set
                        // counter from 0.
                        setSelector = 0;
                        phase = GetSysInfoPhase.GET_MNG_CONSOLE_URL;
                        commandExecutor.getMngConsoleURL(setSelector, this);
                    } else {
                        setSelector++;
                        commandExecutor.getPlatformModelName(setSelector, this);
                    }
                } catch (Exception ex) {
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                }
            }
            break;
            case GET_MNG_CONSOLE_URL:
            {
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                byte[] data = ipmiPayloadRes.getAddData();
                // Set 0 needs 4 bytes (selector echo, encoding, length); later sets only need the
                // 2-byte header before their payload.
                if (data == null || data.length < 2 || (setSelector == 0 && data.length < 4)) {
                    PluginOperationFailedException ex = new PluginOperationFailedException("Invalid response data for management console URL command");
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    break;
                }
                if (setSelector != data[1]) {
                    PluginOperationFailedException ex = new PluginOperationFailedException("the set selector is not expected, expected set selector:"
                            + setSelector + ", gotten set selector:" + data[1]);
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    break;
                }
                if (setSelector == 0) {
                    // Only encoding 0 in the low nibble of data[2] is accepted; the bytes are
                    // decoded as US-ASCII further down.
                    byte encoding = (byte) (data[2] & 0x0F);
                    if (encoding != 0x00) {
                        PluginOperationFailedException ex = new PluginOperationFailedException("current encoding is not supported: "
                                + encoding);
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, null, ex);
                        break;
                    }
                    // The length byte is signed, so a value above 127 shows up as negative and is
                    // rejected rather than used to size the buffer.
                    urlLength = data[3];
                    if (urlLength < 0) {
                        PluginOperationFailedException ex = new PluginOperationFailedException("Invalid management console URL length: "
                                + urlLength);
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, null, ex);
                        break;
                    }
                    urlByte = new byte[urlLength];
                    urlByteIndex = 0;
                    // Set 0 copies payload from data[4]; it is bounded both by the bytes received
                    // and by the stated length, so a short first reply just leaves more for later
                    // sets.
                    while (urlByteIndex < (data.length - 4) && urlByteIndex < urlLength) {
                        urlByte[urlByteIndex] = data[urlByteIndex + 4];
                        urlByteIndex++;
                    }
                } else {
                    // Later sets copy from data[2] onward until the buffer is full, e.g. length 30
                    // with 20-byte replies: set 0 gives 16 bytes, and set 1 gives the remaining 14
                    // of its 18.
                    for (int i = 2; i < data.length && urlByteIndex < urlLength; i++) {
                        urlByte[urlByteIndex] = data[i];
                        urlByteIndex++;
                    }
                }
                // The URL is still incomplete, so the next set is requested and the phase stays
                // the same; the next reply comes back into this case.
                if (urlByteIndex < urlLength) {
                    setSelector++;
                    try {
                        commandExecutor.getMngConsoleURL(setSelector, this);
                    } catch (PluginIllegalArgumentException ex) {
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, null, ex);
                    }
                    break;
                }
                // A zero-length URL is allowed and leaves mngConsoleURL unset.
                if (urlLength > 0) {
                    try {
                        nodeSysInfo.mngConsoleURL = new String(urlByte, 0, urlLength, "US-ASCII");
                    } catch (UnsupportedEncodingException ex) {
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, null, ex);
                        break;
                    }
                }
                phase = GetSysInfoPhase.GET_ASSET_TAG;
                try {
                    commandExecutor.getSystemAssertTag(this);
                } catch (PluginIllegalArgumentException ex) {
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                }
            }
            break;
            case GET_ASSET_TAG:
            {
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                byte[] data = ipmiPayloadRes.getAddData();

                if (data == null || data.length < 2 || data[0] != 17) {
                    PluginOperationFailedException ex = new PluginOperationFailedException("Invalid response data for service tag command");
                    PluginLogger.error("["+pluginInstance.bmcIp +"], excetion: "+ex.toString());
                    scheduleUserCallback(userCallback, null, ex);
                    break;
                }

                try {
                    // The iDRAC asset tag uses the same layout as the service tag reply (length at
                    // data[1], text at data[2], cut at the first zero byte).
                    if (data[1] > 0) {
                        byte[] assetTag = new byte[data[1]];
                        ByteArrayUtil.copyByteArrayToArray(data, 2, assetTag, 0, data[1]);
                        int len = 0;
                        for (len = 0; len < assetTag.length && assetTag[len] != 0; len++) {
                        }
                        nodeSysInfo.iDracTag = new String(assetTag, 0, len, "US-ASCII");
                    }
                } catch (Exception e2) {
                    PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + e2.toString());
                    scheduleUserCallback(userCallback, null, e2);
                    break;
                }
                phase = GetSysInfoPhase.GET_LOCATION_INFO;
                // EnumSet.allOf iterates in declaration order, so location fields are requested
                // one by one in the order IDRAC_LOCATION declares them.
                this.locations = new LinkedList<>(EnumSet.allOf(IDRAC_LOCATION.class));
                this.locationInfo = new LocationInfo();
                this.curLocation = this.locations.poll();
                // If the enum had no constants, the result would be delivered here with no
                // location and no device size query.
                if (curLocation != null) {
                    try {
                        commandExecutor.getLocationInfo(this.curLocation.getIndicator(),this);
                    } catch (PluginIllegalArgumentException ex) {
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, null, ex);
                    }
                } else {
                    scheduleUserCallback(userCallback, this.nodeSysInfo, null);
                }
            }
            break;
            case GET_LOCATION_INFO:
                // The reply is stored under the location that was asked for; a constant without a
                // case here stores nothing but still moves on to the next one.
                switch(curLocation) {
                    case RackSlot:
                        String slotString = (String) result;
                        // An empty slot reply leaves rackSlot unchanged rather than failing the
                        // integer parse.
                        if(slotString.isEmpty() == false) {
                            this.locationInfo.rackSlot = Integer.parseInt(slotString);
                        }
                        break;
                    case DC:
                        this.locationInfo.dataCenterName = (String) result;
                        break;
                    case Aisle:
                        this.locationInfo.aisleName = (String) result;
                        break;
                    case Rack:
                        this.locationInfo.rackName = (String) result;
                        break;
                    case Chassis:
                        this.locationInfo.chassisName = (String) result;
                        break;
                    case Room:
                        this.locationInfo.roomName = (String) result;
                        break;
                }
                // Polling removes the location just handled; once the queue is empty the collected
                // fields are turned into a single location string.
                this.curLocation = this.locations.poll();
                if (curLocation != null) {
                    try {
                        commandExecutor.getLocationInfo(this.curLocation.getIndicator(),this);
                    } catch (PluginIllegalArgumentException ex) {
                        PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                        scheduleUserCallback(userCallback, null, ex);
                    }
                } else {
                    this.nodeSysInfo.idracLocation = this.locationInfo.getLocationString();
                    // Only "Server" devices query device size; blades finish here. Unlike the
                    // error path above, a device size command that cannot be sent here ends the
                    // run with the exception.
                    if(this.nodeSysInfo.deviceType.equalsIgnoreCase("Server") == false) {
                        scheduleUserCallback(userCallback, this.nodeSysInfo, null);
                    } else {
                        phase = GetSysInfoPhase.GET_DEVICE_SIZE;
                        try {
                            commandExecutor.getDeviceSize(this);
                        } catch (PluginIllegalArgumentException ex) {
                            PluginLogger.error("[" + pluginInstance.bmcIp + "], excetion: " + ex.toString());
                            scheduleUserCallback(userCallback, null, ex);
                        }
                    }
                 }
                break;
            case GET_DEVICE_SIZE:
                // Last phase: the size is stored as returned and the completed info is delivered.
                this.nodeSysInfo.deviceSize = (String) result;
                scheduleUserCallback(userCallback, this.nodeSysInfo, null);
        }
        return 0;
    }
}
