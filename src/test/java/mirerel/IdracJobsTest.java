/*
 * Runs node operations against the IdracDevice reached at each node's BMC address: connect, system
 * information, location, power draw range, sensors and health. Tests change the device's state
 * with device(node).set before or between calls, then read outcomes from Answer callbacks, which
 * keep the last result and error and count calls. Each node gets a fresh address, so state set in
 * one test does not reach another, even though all tests share one framework.
 */
package mirerel;

import static mirerel.PluginTestSupport.device;
import static mirerel.PluginTestSupport.nodeProperties;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import mirerel.PluginTestSupport.Answer;

import ni.idraclib.IdracSystemType;
import ni.ipmilib.utils.IpmiPayloadResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Against the device stand-in: connect, system info, location, draw range,
 * sensors and health.
 */
class IdracJobsTest {

    @RegisterExtension
    static final PluginTestSupport plugin = new PluginTestSupport();

    @Test
    void connectTakesTheSystemTypeFromTheDevice() throws Exception {
        // The default device reports a monolithic system; setting systemType to blade before
        // connect changes what idracCommand reports.
        assertEquals(IdracSystemType.DELL_12G_MONOLITHIC, plugin.connectedNode().idracCommand.getSystemType());
        assertEquals(IdracSystemType.DELL_12G_BLADE,
                plugin.connectedNode("systemType", "blade").idracCommand.getSystemType());
    }

    @Test
    void connectFailsOnCredentialsCipherSuiteAddressOrPlatform() throws Exception {
        Properties p = nodeProperties();
        // A wrong password is reported through the callback as result false with an
        // operation-failed error, not thrown.
        p.setProperty("BMC_PASSWORD", "wrong");
        Answer wrongPassword = connect(plugin.node(p));
        assertEquals(false, wrongPassword.result);
        assertInstanceOf(PluginOperationFailedException.class, wrongPassword.error);

        p = nodeProperties();
        p.setProperty("IPMI_CIPHER_SUITE", "17");
        MireRelImpl node = plugin.node(p);
        // Suite 17 is requested but the device offers only 0 to 3, so connect reports false.
        device(node).set("cipherSuites", "0,1,2,3");
        assertEquals(false, connect(node).result);

        // Suite 7 makes connect throw an argument exception, while 17 above was reported through
        // the callback.
        p.setProperty("IPMI_CIPHER_SUITE", "7");
        MireRelImpl unknownSuite = plugin.node(p);
        assertThrows(PluginIllegalArgumentException.class, () -> unknownSuite.connect(new Answer()));

        // A host name that cannot be resolved makes connect throw an initialization error.
        p.setProperty("BMC_ADDRESS", "no-such-bmc.invalid");
        MireRelImpl unresolved = plugin.node(p);
        assertThrows(PluginInitializationException.class, () -> unresolved.connect(new Answer()));

        MireRelImpl other = plugin.node(nodeProperties());
        // A different generation value makes connect fail with the message below and leaves
        // nmCommands disconnected, so a later draw range request fails through its callback.
        device(other).set("generation", "0x26");
        Answer notDell12G = connect(other);
        assertEquals(false, notDell12G.result);
        assertEquals("Invalid response message content", notDell12G.error.getMessage());
        assertFalse(other.nmCommands.getConnectionState());
        Answer afterDisconnect = new Answer();
        other.getNodePowerDrawRange(afterDisconnect, StatisticsDomainId.ENTIRE_PLATFORM);
        assertInstanceOf(PluginOperationFailedException.class, afterDisconnect.error);
    }

    @Test
    void sysInfoReadsIdentityOverSeveralPagesAndFallsBackToTheServiceTag() throws Exception {
        String model = "Rack Server 2U Dual Socket, 24 DIMMs"; // 36 bytes: pages 0, 1 and 2
        String url = "https://bmc.lab.example/console/index.html"; // 42 bytes
        // Every identity field is seeded so each NodeSysInfo field can be compared; the MAC, user
        // tag, GUID, iDracTag and location come from the device's own defaults.
        MireRelImpl node = plugin.connectedNode("firmware", "2.05", "model", model, "consoleUrl", url,
                "nodeId", "NODE-1", "serviceTag", "ST12345", "deviceSize", "1U");
        NodeSysInfo info = sysInfo(node);
        assertEquals("2.05", info.nodeFirmwareVer);
        assertEquals("02:00:5e:10:20:30", info.nodeMacAddress);
        assertEquals("LAB-RACK-07", info.userDefinedTag);
        assertEquals("4c4c4544-0042-3510-8043-b7c04f313233", info.systemGuid);
        assertEquals("NODE-1", info.nodePlatformId);
        // deviceModel joins the system-type text with the model, which is read over three pages.
        assertEquals("Dell iDRAC 12G monolithic " + model, info.deviceModel);
        assertEquals(url, info.mngConsoleURL);
        assertEquals("idrac-7XK2M1S", info.iDracTag);
        assertEquals("DC=DC-North, Room=Room-2, Aisle=Aisle-4, Rack=Rack-12, Slot=7, Chassis=", info.idracLocation);
        assertEquals("1U", info.deviceSize);

        // With an empty node id the platform id falls back to the service tag.
        device(node).set("nodeId", "");
        assertEquals("ST12345", sysInfo(node).nodePlatformId);

        // An asset tag reply shorter than its declared length fails the request, and only once:
        // after the completed run's answer, the injected reply adds one error and nothing more.
        Answer shortTag = new Answer();
        // The handler is driven by hand. issueCommand runs the whole sequence to its single
        // answer; then phase is set back so that handleEvent reads the injected payload as the
        // asset tag reply.
        Dell12GMonolithicGetSysInfoHandler handler = new Dell12GMonolithicGetSysInfoHandler(shortTag, node.idracCommand, node);
        handler.issueCommand();
        handler.phase = GetSysInfoPhase.GET_ASSET_TAG;
        handler.handleEvent(new IpmiPayloadResponse((byte) 0x59, (byte) 0, new byte[] {17, 5, 'i', 'd'}), null);
        // Two calls: one from the completed run and one error from the injected reply.
        assertEquals(2, shortTag.calls);
        assertNotNull(shortTag.error);
    }

    @Test
    void locationIsStoredSendingTheChassisOnBladesOnly() throws Exception {
        // The device starts with chassis OLD, which shows whether setNodeLocationInfo wrote the
        // chassis.
        MireRelImpl mono = plugin.connectedNode("location.chassis", "OLD");
        Answer set = new Answer();
        mono.setNodeLocationInfo(set, location("DC1", 7));
        assertEquals(1, set.calls);
        assertNull(set.error);
        // The chassis is still OLD: on a monolithic system the given CH1 is not sent.
        assertEquals("DC=DC1, Room=R1, Aisle=A1, Rack=RK1, Slot=7, Chassis=OLD", sysInfo(mono).idracLocation);

        MireRelImpl blade = plugin.connectedNode("systemType", "blade");
        blade.setNodeLocationInfo(new Answer(), location("DC2", 3));
        // On a blade the chassis name CH1 is written to the device.
        assertEquals("CH1", device(blade).get("location.chassis"));
        assertEquals("DC=DC2, Room=R1, Aisle=A1, Rack=RK1, Slot=3, Chassis=CH1", sysInfo(blade).idracLocation);

        // A 129-character data-centre name throws, and so does a negative slot.
        assertThrows(PluginIllegalArgumentException.class,
                () -> mono.setNodeLocationInfo(new Answer(), location("D".repeat(129), 1)));
        assertThrows(PluginIllegalArgumentException.class, () -> mono.setNodeLocationInfo(new Answer(), location("DC", -1)));
        // Still DC1, so the two rejected calls wrote nothing to the device.
        assertEquals("DC1", device(mono).get("location.dc"));
    }

    @Test
    void drawRangeComesFromThePowerBudgetOfThePlatformOnly() throws Exception {
        // The draw range maximum is the device power budget, 650 here, and the minimum is 0.
        MireRelImpl node = plugin.connectedNode("power.budget", "650");
        Answer range = new Answer();
        node.getNodePowerDrawRange(range, StatisticsDomainId.ENTIRE_PLATFORM);
        assertEquals(650, ((PowerDrawRange) range.result).maxPowerDraw);
        assertEquals(0, ((PowerDrawRange) range.result).minPowerDraw);

        Answer cpu = new Answer();
        node.getNodePowerDrawRange(cpu, StatisticsDomainId.CPU);
        // The CPU domain is refused through the callback error, not thrown.
        assertInstanceOf(PluginUnsupportedOperationException.class, cpu.error);
    }

    @Test
    void sensorsAndHealthFollowTheDeviceSensors() throws Exception {
        MireRelImpl node = plugin.connectedNode();
        Answer sensors = new Answer();
        node.getAllSensorData(sensors);
        // Sensor data maps each sensor name to its reading and unit in one string.
        assertEquals("3600 RPM", ((Map<?, ?>) sensors.result).get("Fan1 RPM"));
        assertEquals("24 degrees C", ((Map<?, ?>) sensors.result).get("Inlet Temp"));

        assertEquals("NORMAL", health(node, "SYSTEM").status);
        // Marking the fan sensor critical turns FAN and the overall SYSTEM status to ERROR, while
        // TEMPERATURE stays NORMAL.
        device(node).set("sensor.3", "Fan1 RPM,0x04,18,30,0,critical");
        assertEquals("ERROR", health(node, "FAN").status);
        assertEquals("NORMAL", health(node, "TEMPERATURE").status);
        assertEquals("ERROR", health(node, "SYSTEM").status);
    }

    private static Answer connect(MireRelImpl node) throws Exception {
        Answer a = new Answer();
        node.connect(a);
        return a;
    }

    private static NodeSysInfo sysInfo(MireRelImpl node) throws Exception {
        Answer a = new Answer();
        node.getNodeSysInfo(a);
        // Fails here on any error, so callers can use the result directly.
        assertNull(a.error);
        return (NodeSysInfo) a.result;
    }

    private static EntityHealthData health(MireRelImpl node, String component) throws Exception {
        Answer a = new Answer();
        node.getHealthData(a);
        // orElseThrow fails the test if no entry has the requested component.
        return Arrays.stream((EntityHealthData[]) a.result).filter(h -> h.component.equals(component)).findFirst()
                .orElseThrow();
    }

    private static LocationInfo location(String dc, int slot) {
        LocationInfo info = new LocationInfo();
        info.dataCenterName = dc;
        info.roomName = "R1";
        info.aisleName = "A1";
        info.rackName = "RK1";
        // The chassis is always CH1, so the two system types differ only in whether it is sent.
        info.chassisName = "CH1";
        info.rackSlot = slot;
        return info;
    }
}
