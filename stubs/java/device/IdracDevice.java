// Device stand-in: a simulated iDRAC 7 BMC of a Dell 12G server, in process. A device is not rebuilt
// here; this one answers the requests the IPMI library sends, from its state (see README).
package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * One simulated iDRAC per BMC address. Its state is loaded from stubs/idrac.properties (or the file
 * named by the system property idrac.state) and changed by set commands and by {@link #set}. Each
 * request (netFn, command, data) gets back the completion code followed by the response data, as from
 * a real BMC. Node Manager requests (netFn 0x2E) carry the IANA id 57 01 00 first.
 */
public class IdracDevice {

    private static final Map<String, IdracDevice> DEVICES = new HashMap<>();
    private static final byte[] IANA = {0x57, 0x01, 0x00};
    private static final Map<Integer, String> LOCATION_KEYS = Map.of(0, "location.slot", 0x10, "location.dc",
            0x20, "location.aisle", 0x30, "location.rack", 0x40, "location.chassis", 0x50, "location.room");

    private final Properties state = new Properties();
    private int reservation;

    private IdracDevice() {
        String file = System.getProperty("idrac.state", "stubs/idrac.properties");
        try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
            state.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load the device state from " + file, e);
        }
    }

    /** The device that answers at this address, made from the state file on first use. */
    public static synchronized IdracDevice at(String address) {
        return DEVICES.computeIfAbsent(address, a -> new IdracDevice());
    }

    public String get(String key) {
        return state.getProperty(key, "").trim();
    }

    public void set(String key, String value) {
        state.setProperty(key, value);
    }

    /**
     * Session activation: 0, or the RMCP+ status code that refuses it (0x11 no matching cipher
     * suite, 0x0D unauthorized name, 0x0F wrong password). A cipher suite below 0 takes the device's best.
     */
    public int openSession(String user, String password, int cipherSuite) {
        if (cipherSuite >= 0 && !ints("cipherSuites").contains(cipherSuite)) {
            return 0x11;
        }
        if (!get("user").equals(user)) {
            return 0x0D;
        }
        return get("password").equals(password) ? 0 : 0x0F;
    }

    /** Answers one request: the completion code, then the response data when it is 0. */
    public byte[] request(int netFn, int cmd, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        int cc;
        if (netFn == 0x2E) {
            boolean iana = data.length >= 3 && data[0] == IANA[0] && data[1] == IANA[1] && data[2] == IANA[2];
            out.write(IANA, 0, 3);
            cc = iana ? nodeManager(cmd, data, out) : 0xCC;
        } else {
            cc = answer(netFn << 8 | cmd, data, out);
        }
        return cc == 0 ? out.toByteArray() : new byte[] {(byte) cc};
    }

    private int answer(int command, byte[] d, ByteArrayOutputStream out) {
        switch (command) {
            case 0x0601: // Get Device ID
                String[] fw = get("firmware").split("\\.");
                out.write(0);
                out.write(0);
                out.write(Integer.parseInt(fw[0]) & 0x7F);
                out.write(Integer.parseInt(fw[1], 16)); // BCD: the decimal digits read as hex
                out.write(0x02);
                out.write(num("deviceSupport"));
                le(out, num("manufacturerId"), 3);
                le(out, num("productId"), 2);
                return 0;
            case 0x0637: // Get System GUID
                String hex = get("guid").replace("-", "");
                for (int i = 0; i < 32; i += 2) {
                    out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
                }
                return 0;
            case 0x0659: // Get System Info Parameters
                out.write(0x11);
                return systemInfo(d[1] & 0xFF, d[2] & 0xFF, out);
            case 0x0C02: // Get LAN Configuration Parameters: only the MAC address (5)
                // Every parameter but the MAC address gets 0x80 here, while a real BMC also
                // answers the other standard LAN parameters, such as the IP address.
                if (d[1] != 5) {
                    return 0x80;
                }
                out.write(0x11);
                for (String part : get("mac").split(":")) {
                    out.write(Integer.parseInt(part, 16));
                }
                return 0;
            case 0x0A10: // Get FRU Inventory Area Info
                le(out, fru().length, 2);
                out.write(0);
                return 0;
            case 0x0A11: { // Read FRU Data
                byte[] fru = fru();
                int offset = (d[1] & 0xFF) | (d[2] & 0xFF) << 8;
                int count = Math.max(0, Math.min(d[3] & 0xFF, fru.length - offset));
                out.write(count);
                out.write(fru, Math.min(offset, fru.length), count);
                return 0;
            }
            case 0x0A22: // Reserve SDR Repository
                le(out, ++reservation, 2);
                return 0;
            // The reservation id, offset and byte count of the request are ignored here and the
            // whole record always comes back, unlike a real BMC, which checks the reservation and
            // returns only the bytes asked for.
            case 0x0A23: // Get SDR
                return sdr((d[2] & 0xFF) | (d[3] & 0xFF) << 8, out);
            case 0x042D: { // Get Sensor Reading
                String[] sensor = sensors().get(d[0] & 0xFF);
                if (sensor == null) {
                    return 0xCB;
                }
                out.write(Integer.parseInt(sensor[4]));
                out.write(0xC0);
                out.write(critical(sensor) ? 0x10 : 0x00);
                return 0;
            }
            default:
                return (command >> 8) == 0x30 ? oem(command & 0xFF, d, out) : 0xC1;
        }
    }

    private int systemInfo(int param, int set, ByteArrayOutputStream out) {
        switch (param) {
            case 0xDD:
                if (set == 0) {
                    out.write(0);
                    out.write(14);
                    out.write(num("generation"));
                    out.write(padded(get("model"), 14), 0, 14);
                } else if (set == 2) {
                    out.write(2);
                    out.write(8);
                    out.write(padded(get("serviceTag"), 7), 0, 7);
                    out.write(get("systemType").equals("blade") ? 0x11 : 0x10);
                } else {
                    return 0x80;
                }
                return 0;
            case 0xC0: { // node id: byte 1 is 1 when the node id is not used
                byte[] id = bytes(get("nodeId"));
                out.write(id.length == 0 ? 1 : 0);
                le(out, id.length, 2);
                out.write(id, 0, id.length);
                return 0;
            }
            case 0xC1:
                counted(get("serviceTag"), out);
                return 0;
            case 0xC2:
                counted(get("idracTag"), out);
                return 0;
            case 0xC3:
                paged(bytes(get("model")), set, out);
                return 0;
            case 0xC4:
                paged(bytes(get("consoleUrl")), set, out);
                return 0;
            default:
                return 0x80;
        }
    }

    /** Page 0: set, encoding (0 = ASCII), length and 14 bytes; page n: set and the next 16 bytes. */
    private static void paged(byte[] text, int set, ByteArrayOutputStream out) {
        int from = set == 0 ? 0 : 14 + 16 * (set - 1);
        int to = Math.min(text.length, set == 0 ? 14 : from + 16);
        out.write(set);
        if (set == 0) {
            out.write(0);
            out.write(text.length);
        }
        if (from < to) {
            out.write(text, from, to - from);
        }
    }

    /** FRU image: common header, then a product info area whose sixth field is the asset tag. */
    private byte[] fru() {
        ByteArrayOutputStream area = new ByteArrayOutputStream();
        area.write(1);
        area.write(0); // length, set below
        area.write(0);
        for (String field : new String[] {"", get("model"), "", "", get("serviceTag"), get("userTag")}) {
            byte[] b = bytes(field);
            int length = Math.min(b.length, 63); // a type/length byte holds 6 bits of length
            area.write(0xC0 | length);
            area.write(b, 0, length);
        }
        area.write(0xC1);
        while ((area.size() + 1) % 8 != 0) {
            area.write(0);
        }
        area.write(0);
        byte[] product = area.toByteArray();
        product[1] = (byte) (product.length / 8);
        product[product.length - 1] = checksum(product);
        byte[] header = {1, 0, 0, 0, 1, 0, 0, 0};
        header[7] = checksum(header);
        byte[] fru = new byte[8 + product.length];
        System.arraycopy(header, 0, fru, 0, 8);
        System.arraycopy(product, 0, fru, 8, product.length);
        return fru;
    }

    /**
     * A compact sensor record: id, SDR version 0x51, type 1, remaining length, sensor number, sensor
     * type, unit code, multiplier M and the name as a type/length field. Record id 0 is the first.
     */
    private int sdr(int recordId, ByteArrayOutputStream out) {
        TreeMap<Integer, String[]> sensors = sensors();
        Integer id = recordId == 0 && !sensors.isEmpty() ? sensors.firstKey() : recordId;
        String[] s = sensors.get(id);
        if (s == null) {
            return 0xCB;
        }
        Integer next = sensors.higherKey(id);
        le(out, next == null ? 0xFFFF : next, 2);
        byte[] name = bytes(s[0]);
        le(out, id, 2);
        out.write(0x51);
        out.write(0x01);
        out.write(5 + name.length);
        out.write(id);
        out.write(Integer.decode(s[1]));
        out.write(Integer.parseInt(s[2]));
        out.write(Integer.parseInt(s[3]));
        out.write(0xC0 | name.length);
        out.write(name, 0, name.length);
        return 0;
    }

    private int nodeManager(int cmd, byte[] d, ByteArrayOutputStream out) {
        int domain = (cmd == 0xC0 || cmd == 0xC7 || cmd == 0xC8 ? d[4] : d[3]) & 0x0F;
        if (get("nm." + domain).isEmpty()) {
            return 0x81; // no such domain
        }
        int[] caps = ints("nm." + domain).stream().mapToInt(Integer::intValue).toArray();
        switch (cmd) {
            case 0xC0: { // Enable/Disable NM Policy Control: global, domain or policy, by bits 2..1
                boolean on = (d[3] & 1) == 1;
                int scope = (d[3] & 0x07) >> 1;
                String policyKey = "policy." + domain + "." + (d[5] & 0xFF);
                if (scope == 2) {
                    if (get(policyKey).isEmpty()) {
                        return 0x80;
                    }
                    set(policyKey, (on ? 1 : 0) + get(policyKey).substring(1));
                } else {
                    set(scope == 0 ? "control.global" : "control." + domain, String.valueOf(on));
                }
                return 0;
            }
            case 0xC1: { // Set NM Policy; the short form (domain, policy id) removes the policy
                String key = "policy." + domain + "." + (d[4] & 0xFF);
                if (d.length == 5) {
                    return state.remove(key) == null ? 0x80 : 0;
                }
                set(key, ((d[3] & 0x10) >> 4) + "," + (d[5] & 0xFF) + "," + (d[6] & 0xFF) + "," + le(d, 7, 2) + ","
                        + le(d, 9, 4) + "," + le(d, 13, 2) + "," + le(d, 15, 2));
                return 0;
            }
            case 0xC2: { // Get NM Policy
                int[] p = policy(domain, d[4] & 0xFF);
                if (p == null) {
                    return 0x80;
                }
                out.write(domain | p[0] << 4 | (bool("control." + domain) ? 0x20 : 0) | (bool("control.global") ? 0x40 : 0));
                out.write(p[1]);
                out.write(p[2]);
                le(out, p[3], 2);
                le(out, p[4], 4);
                le(out, p[5], 2);
                le(out, p[6], 2);
                return 0;
            }
            // Nothing is cleared here and the statistics go on coming from the state file as they
            // stand, unlike Node Manager, which resets the statistics of the domain.
            case 0xC7: // Reset NM Statistics
                return 0;
            case 0xC8: { // Get NM Statistics: 0x01 global power, 0x11 power of one policy
                int mode = d[3] & 0xFF;
                int[] p = policy(domain, d[5] & 0xFF);
                if (mode != 0x01 && mode != 0x11) {
                    return 0xCC;
                }
                if (mode == 0x11 && p == null) {
                    return 0x80;
                }
                List<Integer> samples = samples(domain);
                if (samples.isEmpty()) {
                    return 0xCB;
                }
                int period = mode == 0x11 ? p[6] : samples.size();
                List<Integer> window = samples.subList(Math.max(0, samples.size() - period), samples.size());
                le(out, window.get(window.size() - 1), 2);
                le(out, window.stream().mapToInt(Integer::intValue).min().getAsInt(), 2);
                le(out, window.stream().mapToInt(Integer::intValue).max().getAsInt(), 2);
                le(out, (int) Math.round(window.stream().mapToInt(Integer::intValue).average().getAsDouble()), 2);
                le(out, (int) (System.currentTimeMillis() / 1000), 4);
                le(out, period, 4);
                out.write(0x20 | (p != null && p[0] == 1 ? 0x10 : 0) | domain);
                return 0;
            }
            case 0xC9: // Get NM Capabilities
                out.write(domain);
                le(out, caps[0], 2);
                le(out, caps[1], 2);
                le(out, caps[2], 4);
                le(out, caps[3], 4);
                le(out, caps[4], 2);
                le(out, caps[5], 2);
                out.write(domain);
                return 0;
            default:
                return 0xC1;
        }
    }

    private int oem(int cmd, byte[] d, ByteArrayOutputStream out) {
        List<Integer> platform = ints("power.platform");
        int current = platform.isEmpty() ? 0 : platform.get(platform.size() - 1);
        int[] limit = policy(0, 1);
        switch (cmd) {
            case 0xA0: // power budget: current, PSU capacity, budget (max), min, limit, PSUs, limit on, monitoring
                le(out, current, 2);
                le(out, num("psu.capacity"), 2);
                le(out, num("power.budget"), 2);
                le(out, get("nm.0").isEmpty() ? 0 : ints("nm.0").get(1), 2);
                le(out, limit == null ? 0 : limit[3], 2);
                out.write(num("psu.count"));
                out.write(limit == null ? 0 : limit[0]);
                out.write(bool("psu.monitoring") ? 1 : 0);
                return 0;
            case 0xA1: // PSU info, selector 5: byte 7 bit 0x10 is power monitoring
                if (d[0] != 5) {
                    return 0xCC;
                }
                out.write(5);
                out.write(num("psu.count"));
                le(out, num("psu.capacity"), 2);
                le(out, num("power.budget"), 2);
                out.write(num("psu.count") > 1 ? 1 : 0);
                out.write(bool("psu.monitoring") ? 0x10 : 0);
                le(out, current, 2);
                out.write(num("psu.count"));
                return 0;
            case 0xA2: // power consumption data of a blade: current, max, min
                if (!bool("power.consumptionData") || platform.isEmpty()) {
                    return 0xC1;
                }
                le(out, current, 2);
                le(out, platform.stream().mapToInt(Integer::intValue).max().getAsInt(), 2);
                le(out, platform.stream().mapToInt(Integer::intValue).min().getAsInt(), 2);
                return 0;
            case 0xA3: // system health: bit 0 normal, bit 1 error
                out.write(sensors().values().stream().anyMatch(IdracDevice::critical) ? 0x02 : 0x01);
                return 0;
            case 0xA4: { // CPU (entity 3) or memory (entity 8) power; length 0xFFFF asks for the length only
                List<Integer> readings = d[0] == 3 ? ints("power.cpu.sockets")
                        : d[0] == 8 ? ints("power.memory.dimms") : List.of();
                if (readings.isEmpty()) {
                    return 0xCB;
                }
                out.write(0x0F);
                out.write(d[0]);
                out.write(readings.size());
                le(out, 0, 2);
                le(out, 2 * readings.size(), 2);
                if (le(d, 1, 2) != 0xFFFF) {
                    readings.forEach(r -> le(out, r, 2));
                }
                return 0;
            }
            case 0xA5: { // get location: indicator, length, text
                String key = LOCATION_KEYS.get(d[0] & 0xFF);
                if (key == null) {
                    return 0xCC;
                }
                out.write(d[0]);
                counted(get(key), out);
                return 0;
            }
            case 0xA6: { // set location: indicator, slot, length, text; rack and chassis also set the slot
                String key = LOCATION_KEYS.get(d[0] & 0xFF);
                if (key == null) {
                    return 0xCC;
                }
                set(key, new String(d, 3, d[2] & 0xFF, StandardCharsets.US_ASCII));
                if (d[0] == 0x30 || d[0] == 0x40) {
                    set("location.slot", String.valueOf(d[1] & 0xFF));
                }
                return 0;
            }
            case 0xA7: // device size
                counted(get("deviceSize"), out);
                return 0;
            default:
                return 0xC1;
        }
    }

    /** Power samples of a Node Manager domain, oldest first: platform, CPU or memory. */
    private List<Integer> samples(int domain) {
        return ints(domain == 0 ? "power.platform" : domain == 1 ? "power.cpu" : "power.memory");
    }

    /** enabled, trigger, action, limit, correction, trigger limit, period; null when there is none. */
    private int[] policy(int domain, int id) {
        int[] p = ints("policy." + domain + "." + id).stream().mapToInt(Integer::intValue).toArray();
        return p.length == 0 ? null : p;
    }

    /** Sensors by number: name, type, unit code, multiplier, raw reading, status (ok / critical). */
    private TreeMap<Integer, String[]> sensors() {
        TreeMap<Integer, String[]> sensors = new TreeMap<>();
        for (String key : state.stringPropertyNames()) {
            if (key.startsWith("sensor.")) {
                sensors.put(Integer.parseInt(key.substring(7)), get(key).split("\\s*,\\s*"));
            }
        }
        return sensors;
    }

    private static boolean critical(String[] sensor) {
        return sensor[5].equalsIgnoreCase("critical");
    }

    private List<Integer> ints(String key) {
        List<Integer> values = new ArrayList<>();
        for (String v : get(key).split(",")) {
            if (!v.isBlank()) {
                values.add(Integer.decode(v.trim()));
            }
        }
        return values;
    }

    private int num(String key) {
        return get(key).isEmpty() ? 0 : Integer.decode(get(key));
    }

    private boolean bool(String key) {
        return Boolean.parseBoolean(get(key));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] padded(String text, int length) {
        byte[] b = new byte[length];
        byte[] t = bytes(text);
        System.arraycopy(t, 0, b, 0, Math.min(length, t.length));
        return b;
    }

    private static void counted(String text, ByteArrayOutputStream out) {
        byte[] b = bytes(text);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    private static byte checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b;
        }
        return (byte) -sum;
    }

    private static void le(ByteArrayOutputStream out, int value, int length) {
        for (int i = 0; i < length; i++) {
            out.write(value >> (8 * i));
        }
    }

    private static int le(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (data[offset + i] & 0xFF);
        }
        return value;
    }
}
