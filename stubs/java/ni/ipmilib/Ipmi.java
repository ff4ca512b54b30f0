// Replacement for the IPMI library's session to one BMC (IPMI library, not served by any registry).
// It speaks to the in-process device stand-in (device.IdracDevice) instead of a LAN socket.
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper.HEALTHSTATUS;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import device.IdracDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.snmplib.SnmpTrapParser;

/**
 * The IPMI session to one BMC. Every request goes to the BMC as (netFn, command, data) and its
 * reply reaches the handler before the call returns: the response, or a
 * PluginOperationFailedException carrying a non-zero completion code.
 */
public class Ipmi {

    /** PET traps: enterprise 1.3.6.1.4.1.3183.1.1, specific trap = sensor type, event type, offset. */
    private static final String PET_ENTERPRISE = "1.3.6.1.4.1.3183.1.1";
    /** PET time stamps count seconds from 1998-01-01 00:00 UTC. */
    private static final long PET_EPOCH_SECONDS = 883612800L;
    private static final Map<Integer, String> COMPONENTS = Map.of(0x01, "TEMPERATURE", 0x02, "VOLTAGE",
            0x03, "CURRENT", 0x04, "FAN", 0x07, "PROCESSOR", 0x08, "POWER_SUPPLY", 0x0C, "MEMORY");
    private static final Map<Integer, String> UNITS = Map.of(1, "degrees C", 4, "Volts", 5, "Amps", 6, "Watts",
            18, "RPM");

    private IdracDevice device;
    private String address;
    private int timeout;
    private String user = "";
    private String password = "";
    private int cipherSuite = -1;
    private boolean sessionOpen;
    private byte[] deviceId = new byte[11];

    /** Picks the BMC at this address; an address that does not resolve is refused. */
    public void init(String address, int port) throws PluginInitializationException {
        try {
            InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new PluginInitializationException("Cannot resolve BMC address " + address + ":" + port);
        }
        this.address = address;
        device = IdracDevice.at(address);
    }

    public String getAddress() {
        return address;
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    /** Credentials for the session; the BMC picks the cipher suite. */
    public void setAuthenticationParams(String ip, String user, String password, String bmcKey) {
        setAuthenticationParams(ip, user, password, bmcKey, -1);
    }

    public void setAuthenticationParams(String ip, String user, String password, String bmcKey, int cipherSuite) {
        this.user = user;
        this.password = password;
        this.cipherSuite = cipherSuite;
    }

    /** Opens the session and reads the BMC's device id; the handler gets true or the refusal. */
    public void connect(NodeCommEventHandler h) {
        int status = device == null ? -1 : device.openSession(user, password, cipherSuite);
        if (status != 0) {
            h.handleEvent(false, new PluginOperationFailedException(String.format(
                    "IPMI session to %s (timeout %d s) refused, status 0x%02X", address, timeout, status)));
            return;
        }
        sessionOpen = true;
        IpmiPayloadResponse r = sendRequest(0x06, 0x01, new byte[0]);
        try {
            r.verifySuccessfulCompletion();
        } catch (PluginOperationFailedException e) {
            h.handleEvent(false, e);
            return;
        }
        deviceId = r.getAddData();
        h.handleEvent(true, null);
    }

    public void disconnect(NodeCommEventHandler h) {
        sessionOpen = false;
        h.handleEvent(true, null);
    }

    /** Sends one request and returns the reply; without a session the reply is completion code 0xD4. */
    public IpmiPayloadResponse sendRequest(int netFn, int cmd, byte[] data) {
        byte[] reply = sessionOpen ? device.request(netFn, cmd, data) : new byte[] {(byte) 0xD4};
        byte[] addData = new byte[reply.length - 1];
        System.arraycopy(reply, 1, addData, 0, addData.length);
        return new IpmiPayloadResponse((byte) cmd, reply[0], addData);
    }

    /** Sends one request; the handler gets the response, or the error its completion code gives. */
    public void sendRequest(int netFn, int cmd, byte[] data, NodeCommEventHandler h) {
        IpmiPayloadResponse r = sendRequest(netFn, cmd, data);
        try {
            r.verifySuccessfulCompletion();
        } catch (PluginOperationFailedException e) {
            h.handleEvent(null, e);
            return;
        }
        h.handleEvent(r, null);
    }

    /** Capabilities from the device id's additional device support byte. */
    public void getNodeCapabilities(NodeCommEventHandler h) {
        int support = deviceId[5];
        NodeCapabilities caps = new NodeCapabilities();
        if ((support & 0x01) != 0) {
            caps.addCapability(NodeCapabilityType.THERMAL);
        }
        if ((support & 0x04) != 0) {
            caps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
        }
        if ((support & 0x10) != 0) {
            for (NodeCapabilityType t : new NodeCapabilityType[] {NodeCapabilityType.FAN_EVENT,
                    NodeCapabilityType.POWER_SUPPLY_EVENT, NodeCapabilityType.POWER_UNIT_EVENT,
                    NodeCapabilityType.PROCESSOR_THERMAL_TRIP, NodeCapabilityType.TEST_EVENT}) {
                caps.addCapability(t);
            }
        }
        if ((support & 0x80) != 0) {
            for (NodeCapabilityType t : new NodeCapabilityType[] {NodeCapabilityType.POWER_ON,
                    NodeCapabilityType.SOFT_POWER_OFF, NodeCapabilityType.HARD_POWER_OFF,
                    NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS}) {
                caps.addCapability(t);
            }
        }
        h.handleEvent(caps, null);
    }

    /** Get System Info Parameters: the handler gets the parameter data, revision byte first. */
    public void getSystemInfo(byte param, byte set, byte block, NodeCommEventHandler h) {
        sendRequest(0x06, 0x59, new byte[] {0, param, set, block}, (r, e) -> h.handleEvent(
                e == null ? ((IpmiPayloadResponse) r).getAddData() : null, e));
    }

    /** Major and minor firmware revision from the device id (the minor one is BCD on the wire). */
    public byte[] getFirmwareVersion() {
        int minor = deviceId[3] & 0xFF;
        return new byte[] {(byte) (deviceId[2] & 0x7F), (byte) ((minor >> 4) * 10 + (minor & 0x0F))};
    }

    public int getManufacturerId() {
        return ByteArrayUtil.int2FromByteArrayLsbFirst(deviceId, 6) | (deviceId[8] & 0xFF) << 16;
    }

    public int getProductId() {
        return ByteArrayUtil.int2FromByteArrayLsbFirst(deviceId, 9);
    }

    /** The BMC's MAC address (LAN configuration parameter 5 of channel 1) as aa:bb:cc:dd:ee:ff. */
    public void getMacAddress(NodeCommEventHandler h) {
        sendRequest(0x0C, 0x02, new byte[] {1, 5, 0, 0}, (r, e) -> {
            if (e != null) {
                return h.handleEvent(null, e);
            }
            byte[] d = ((IpmiPayloadResponse) r).getAddData();
            StringBuilder mac = new StringBuilder();
            for (int i = 1; i < d.length; i++) {
                mac.append(i > 1 ? ":" : "").append(String.format("%02x", d[i]));
            }
            return h.handleEvent(mac.toString(), null);
        });
    }

    /** The asset tag field of the FRU product info area. */
    public void getFruProductAssetTag(NodeCommEventHandler h) {
        IpmiPayloadResponse info = sendRequest(0x0A, 0x10, new byte[] {0});
        int size = info.getAddDataLength() < 2 ? 0 : ByteArrayUtil.int2FromByteArrayLsbFirst(info.getAddData(), 0);
        byte[] fru = new byte[size];
        for (int offset = 0; offset < size;) {
            IpmiPayloadResponse r = sendRequest(0x0A, 0x11,
                    new byte[] {0, (byte) offset, (byte) (offset >> 8), (byte) Math.min(32, size - offset)});
            try {
                r.verifySuccessfulCompletion();
            } catch (PluginOperationFailedException e) {
                h.handleEvent(null, e);
                return;
            }
            int count = r.getAddData()[0] & 0xFF;
            System.arraycopy(r.getAddData(), 1, fru, offset, count);
            offset += count;
        }
        if (size < 8 || fru[4] == 0) {
            h.handleEvent(null, new PluginOperationFailedException("The FRU has no product info area"));
            return;
        }
        int field = (fru[4] & 0xFF) * 8 + 3;
        for (int i = 0; i < 5; i++) {
            field += 1 + (fru[field] & 0x3F);
        }
        h.handleEvent(new String(fru, field + 1, fru[field] & 0x3F, StandardCharsets.US_ASCII), null);
    }

    public void getSystemGuid(NodeCommEventHandler h) {
        sendRequest(0x06, 0x37, new byte[0], (r, e) -> {
            if (e != null) {
                return h.handleEvent(null, e);
            }
            byte[] d = ((IpmiPayloadResponse) r).getAddData();
            long msb = 0;
            long lsb = 0;
            for (int i = 0; i < 8; i++) {
                msb = msb << 8 | (d[i] & 0xFF);
                lsb = lsb << 8 | (d[i + 8] & 0xFF);
            }
            return h.handleEvent(new UUID(msb, lsb).toString(), null);
        });
    }

    /** Every sensor of the SDR with its reading: a map from sensor name to reading and unit. */
    public void getSDRData(NodeCommEventHandler h) {
        Map<String, String> readings = new LinkedHashMap<>();
        try {
            for (SdrRecord s : readSdr()) {
                readings.put(s.config.name, (reading(s)[0] & 0xFF) * s.multiplier + " " + s.config.unit);
            }
        } catch (PluginOperationFailedException e) {
            h.handleEvent(null, e);
            return;
        }
        h.handleEvent(readings, null);
    }

    /** Component health: one entry per kind of sensor, ERROR when one of its sensors is critical. */
    public void getMeasurement(NodeCapabilityType type, NodeCommEventHandler h) throws PluginIllegalArgumentException {
        if (type != NodeCapabilityType.MONITORING_HEALTH_CAPABILITY) {
            throw new PluginUnsupportedOperationException("No measurement of " + type);
        }
        try {
            h.handleEvent(componentHealth(), null);
        } catch (PluginOperationFailedException e) {
            h.handleEvent(null, e);
        }
    }

    public SensorConfig[] getSensorConfigList(String plugin, String model, int manufacturerId, int productId)
            throws PluginOperationFailedException {
        return configs();
    }

    public boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] configs) {
        for (SensorConfig c : configs) {
            if (type == NodeCapabilityType.MONITORING_SENSOR
                    || (type == NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR && c.sensorType == 0x01)
                    || (type == NodeCapabilityType.FAN_SPEED_MONITORING && c.sensorType == 0x04)) {
                return true;
            }
        }
        return false;
    }

    public boolean initTempHealthMonitor() throws PluginOperationFailedException {
        return isSensorExisting(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR, configs());
    }

    public boolean initFanFailureMonitor() throws PluginOperationFailedException {
        return isSensorExisting(NodeCapabilityType.FAN_SPEED_MONITORING, configs());
    }

    public boolean initComponentHealthMonitor(String model) throws PluginOperationFailedException {
        return componentHealth().length > 0;
    }

    /**
     * An IPMI Platform Event Trap as a PlatformEventData; null for a trap that is no PET or whose
     * sensor type has no event kind here.
     */
    public PlatformEventData parsePlatformEvent(byte[] rawEvent) {
        try {
            SnmpTrapParser trap = new SnmpTrapParser(rawEvent);
            if (!PET_ENTERPRISE.equals(trap.getEnterpriseID())) {
                return null;
            }
            int sensorType = trap.getSpecificTrap() >> 16 & 0xFF;
            int offset = trap.getSpecificTrap() & 0xFF;
            NodeCapabilityType type = sensorType == 0x04 ? NodeCapabilityType.FAN_EVENT
                    : sensorType == 0x08 ? NodeCapabilityType.POWER_SUPPLY_EVENT
                    : sensorType == 0x09 ? NodeCapabilityType.POWER_UNIT_EVENT
                    : sensorType == 0x07 && offset == 0x01 ? NodeCapabilityType.PROCESSOR_THERMAL_TRIP : null;
            byte[] pet = trap.getFirstVariableBytes();
            if (type == null || pet == null || pet.length < 31) {
                return null;
            }
            long seconds = ((pet[18] & 0xFFL) << 24) | ((pet[19] & 0xFF) << 16) | ((pet[20] & 0xFF) << 8) | (pet[21] & 0xFF);
            int severity = pet[26] & 0xFF;
            SeverityLevel level = severity >= 0x20 ? SeverityLevel.NON_RECOVERABLE
                    : severity >= 0x10 ? SeverityLevel.CRITICAL
                    : severity >= 0x08 ? SeverityLevel.WARNING
                    : severity >= 0x04 ? SeverityLevel.OK : SeverityLevel.INFORMATION;
            return new PlatformEventData(type, new Date((PET_EPOCH_SECONDS + seconds) * 1000), level,
                    InetAddress.getByName(trap.getAgentAddr()),
                    String.format("%s: sensor %d, event type 0x%02X, offset %d", type, pet[28] & 0xFF,
                            trap.getSpecificTrap() >> 8 & 0xFF, offset));
        } catch (Exception e) {
            return null;
        }
    }

    /** A sensor record: the sensor and the multiplier M of its raw readings. */
    private record SdrRecord(SensorConfig config, int multiplier) {
    }

    /** The sensor records of the SDR repository, in record order. */
    private List<SdrRecord> readSdr() throws PluginOperationFailedException {
        IpmiPayloadResponse reserve = sendRequest(0x0A, 0x22, new byte[0]);
        reserve.verifySuccessfulCompletion();
        byte[] res = reserve.getAddData();
        List<SdrRecord> sensors = new ArrayList<>();
        for (int id = 0; id != 0xFFFF;) {
            IpmiPayloadResponse r = sendRequest(0x0A, 0x23,
                    new byte[] {res[0], res[1], (byte) id, (byte) (id >> 8), 0, (byte) 0xFF});
            r.verifySuccessfulCompletion();
            byte[] d = r.getAddData();
            id = ByteArrayUtil.int2FromByteArrayLsbFirst(d, 0);
            String name = new String(d, 12, d[11] & 0x3F, StandardCharsets.US_ASCII);
            sensors.add(new SdrRecord(new SensorConfig(name, d[7] & 0xFF, d[8] & 0xFF,
                    UNITS.getOrDefault(d[9] & 0xFF, "")), d[10] & 0xFF));
        }
        return sensors;
    }

    private SensorConfig[] configs() throws PluginOperationFailedException {
        return readSdr().stream().map(SdrRecord::config).toArray(SensorConfig[]::new);
    }

    /** Get Sensor Reading: raw value, flags, threshold state. */
    private byte[] reading(SdrRecord s) throws PluginOperationFailedException {
        IpmiPayloadResponse r = sendRequest(0x04, 0x2D, new byte[] {(byte) s.config.sensorNumber});
        r.verifySuccessfulCompletion();
        return r.getAddData();
    }

    private EntityHealthData[] componentHealth() throws PluginOperationFailedException {
        Map<String, EntityHealthData> health = new TreeMap<>();
        for (SdrRecord s : readSdr()) {
            String component = COMPONENTS.getOrDefault(s.config.sensorType, "OTHER");
            EntityHealthData entry = health.computeIfAbsent(component,
                    c -> new EntityHealthData(c, HEALTHSTATUS.NORMAL.name(), "OK"));
            // threshold state bits: at or below lower critical (1), at or above upper critical (4)
            if ((reading(s)[2] & 0x12) != 0) {
                entry.setStatus(HEALTHSTATUS.ERROR.name());
                entry.setDesc(s.config.name + " critical");
            }
        }
        return health.values().toArray(new EntityHealthData[0]);
    }
}
