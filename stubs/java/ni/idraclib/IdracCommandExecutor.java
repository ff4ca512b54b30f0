// Replacement for the iDRAC library's OEM command set (iDRAC library, not served by any registry).
package ni.idraclib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.nio.charset.StandardCharsets;

import ni.ipmilib.Ipmi;
import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * The iDRAC commands the handlers send over one IPMI session. Identity strings are OEM parameters of
 * Get System Info (reply: revision 0x11 first); the rest are OEM commands of netFn 0x30. Each answers
 * its handler with the IpmiPayloadResponse, except the location and device size reads, which answer
 * with their text.
 */
public class IdracCommandExecutor {

    private static final int NETFN_APP = 0x06;
    private static final int GET_SYSTEM_INFO = 0x59;
    private static final int NETFN_OEM = 0x30;

    public Ipmi ipmi;
    private IdracSystemType systemType;
    private String model;
    private SensorConfig[] sensorConfigs;

    public IdracCommandExecutor(Ipmi ipmi, IdracSystemType systemType) {
        this.ipmi = ipmi;
        this.systemType = systemType;
    }

    public IdracSystemType getSystemType() {
        return systemType;
    }

    public void setSystemType(IdracSystemType systemType) {
        this.systemType = systemType;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public SensorConfig[] getSensorConfigs() {
        return sensorConfigs;
    }

    public void setSensorConfigs(SensorConfig[] sensorConfigs) {
        this.sensorConfigs = sensorConfigs;
    }

    /** Node id: 17, 0 when used, length (2 bytes, LSB first), id. */
    public void getNodeId(NodeCommEventHandler h) throws PluginIllegalArgumentException {
        systemInfo(0xC0, 0, h);
    }

    /** Service tag: 17, length, tag. */
    public void getSystemServiceTag(NodeCommEventHandler h) throws PluginIllegalArgumentException {
        systemInfo(0xC1, 0, h);
    }

    /** iDRAC asset tag: 17, length, tag. */
    public void getSystemAssertTag(NodeCommEventHandler h) throws PluginIllegalArgumentException {
        systemInfo(0xC2, 0, h);
    }

    /** One page of the model name: page 0 holds encoding, length and 14 bytes, later pages 16 bytes. */
    public void getPlatformModelName(byte setSelector, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        systemInfo(0xC3, setSelector, h);
    }

    /** One page of the management console URL, paged as the model name. */
    public void getMngConsoleURL(byte setSelector, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        systemInfo(0xC4, setSelector, h);
    }

    /** Power budget, 13 bytes; the maximum is at bytes 4 and 5. */
    public void getPowerBudget(NodeCommEventHandler h) throws PluginIllegalArgumentException {
        oem(0xA0, new byte[0], h);
    }

    /** PSU info (selector 5); bit 0x10 of byte 7 tells power monitoring. */
    public void getPSUInfo(NodeCommEventHandler h) throws PluginIllegalArgumentException {
        oem(0xA1, new byte[] {5}, h);
    }

    /** Power consumption data of a blade. */
    public void getPowerConsumptionData(NodeCommEventHandler h) throws PluginIllegalArgumentException {
        oem(0xA2, new byte[0], h);
    }

    /** System health: bit 0 normal, bit 1 error. */
    public void getSystemHealth(NodeCommEventHandler h) throws PluginIllegalArgumentException {
        oem(0xA3, new byte[0], h);
    }

    /** CPU power: -1 asks for the length (bytes 5 and 6) only, a length asks for the readings too. */
    public void getCPUPowerMeasurement(NodeCommEventHandler h, int datalen) throws PluginIllegalArgumentException {
        oem(0xA4, new byte[] {3, (byte) datalen, (byte) (datalen >> 8)}, h);
    }

    /** Memory power, as the CPU power. */
    public void getMemoryPowerMeasurement(NodeCommEventHandler h, int datalen) throws PluginIllegalArgumentException {
        oem(0xA4, new byte[] {8, (byte) datalen, (byte) (datalen >> 8)}, h);
    }

    /** The location field of one indicator (0 the rack slot, 0x10 .. 0x50 the names) as text. */
    public void getLocationInfo(int indicator, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        text(0xA5, new byte[] {(byte) indicator}, 1, h);
    }

    public void getDeviceSize(NodeCommEventHandler h) throws PluginIllegalArgumentException {
        text(0xA7, new byte[0], 0, h);
    }

    public void setDataCenterName(String name, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        setLocation(0x10, 0, name, h);
    }

    public void setRoomName(String name, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        setLocation(0x50, 0, name, h);
    }

    public void setAisleName(String name, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        setLocation(0x20, 0, name, h);
    }

    public void setRackInfo(String name, int slot, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        setLocation(0x30, slot, name, h);
    }

    public void setChassisName(String name, int slot, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        setLocation(0x40, slot, name, h);
    }

    /** Sets one location field: indicator, slot, length, name (a null name clears it). */
    private void setLocation(int indicator, int slot, String name, NodeCommEventHandler h)
            throws PluginIllegalArgumentException {
        byte[] text = name == null ? new byte[0] : name.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[3 + text.length];
        data[0] = (byte) indicator;
        data[1] = (byte) slot;
        data[2] = (byte) text.length;
        System.arraycopy(text, 0, data, 3, text.length);
        oem(0xA6, data, h);
    }

    private void systemInfo(int param, int setSelector, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        send(NETFN_APP, GET_SYSTEM_INFO, new byte[] {0, (byte) param, (byte) setSelector, 0}, h);
    }

    private void oem(int cmd, byte[] data, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        send(NETFN_OEM, cmd, data, h);
    }

    /** An OEM read whose reply holds a length at offset and the text after it. */
    private void text(int cmd, byte[] data, int offset, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        oem(cmd, data, (r, e) -> {
            if (e != null) {
                return h.handleEvent(null, e);
            }
            byte[] d = ((IpmiPayloadResponse) r).getAddData();
            return h.handleEvent(new String(d, offset + 1, d[offset] & 0xFF, StandardCharsets.US_ASCII), null);
        });
    }

    private void send(int netFn, int cmd, byte[] data, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        if (h == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        ipmi.sendRequest(netFn, cmd, data, h);
    }
}
