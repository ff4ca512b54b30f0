/*
 * Checks the node features that need no BMC session: turning raw SNMPv1 trap bytes into
 * PlatformEventData, opening the in-band channel on connect, and the power-efficient policy calls.
 * Traps are built by the trap helper with SNMP4J, so the node parses real BER messages. All tests
 * share one framework through the static extension. nodeProperties gives each node its own
 * loopback address.
 */
package mirerel;

import static mirerel.PluginTestSupport.nodeProperties;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Properties;

import mirerel.PluginTestSupport.Answer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BEROutputStream;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * Platform events, the in-band channel, and the unsupported power-efficient policy.
 */
class EventAndInbandTest {

    /**
     * Static so that JUnit runs beforeAll and afterAll once for the class; every test then uses
     * the same framework and PluginMgmt service.
     */
    @RegisterExtension
    static final PluginTestSupport plugin = new PluginTestSupport();

    @Test
    void dellTrapsAreKeptOrDroppedAndOtherDataGivesNull() throws Exception {
        MireRelImpl node = plugin.node(nodeProperties());
        // A kept trap is handed on whole: its description is the Base64 of exactly these bytes, so
        // trap must return the message with nothing appended.
        byte[] kept = trap("1.3.6.1.4.1.674.10892.5", 2002, null);
        PlatformEventData event = node.parsePlatformEvent(kept);
        assertEquals(NodeCapabilityType.IDRAC_SNMP_EVENT, event.type);
        assertEquals(SeverityLevel.CUSTOM, event.severity);
        // The source is the agent address that trap writes into the PDU.
        assertEquals("127.0.0.1", event.source.getHostAddress());
        assertArrayEquals(kept, Base64.getDecoder().decode(event.description));

        // Code 1001 under the same enterprise is dropped, bytes that are not a trap give null, and
        // an unknown enterprise gives null; only null input throws.
        assertNull(node.parsePlatformEvent(trap("1.3.6.1.4.1.674.10892.5", 1001, null)));
        assertNull(node.parsePlatformEvent(new byte[] {0x30, 0x03, 0x02, 0x01, 0x00}));
        assertNull(node.parsePlatformEvent(trap("1.3.6.1.4.1.9999.1", 1, null)));
        assertThrows(PluginIllegalArgumentException.class, () -> node.parsePlatformEvent(null));
    }

    @Test
    void platformEventTrapsAreMappedBySensorType() throws Exception {
        MireRelImpl node = plugin.node(nodeProperties());
        // A 46-byte payload, all zero except three bytes; the node reads time, severity and sensor
        // number from these fixed offsets.
        byte[] pet = new byte[46];
        pet[21] = 100; // 100 s after 1998-01-01 00:00 UTC
        pet[26] = 0x10; // critical
        pet[28] = 5; // sensor number
        PlatformEventData fan = node.parsePlatformEvent(trap("1.3.6.1.4.1.3183.1.1", 0x040102, pet));
        assertEquals(NodeCapabilityType.FAN_EVENT, fan.type);
        assertEquals(SeverityLevel.CRITICAL, fan.severity);
        // Expected milliseconds: (883612800 + 100) * 1000, where 883612800 is the Unix-second
        // value of the start point named in the comment on pet[21].
        assertEquals((883612800L + 100) * 1000, fan.time.getTime());
        assertTrue(fan.description.contains("sensor 5"));

        // Only the severity byte changes here, and the expected severity becomes WARNING; the
        // specific trap value picks the event type, and 0x010102 maps to none, giving null.
        pet[26] = 0x08;
        PlatformEventData trip = node.parsePlatformEvent(trap("1.3.6.1.4.1.3183.1.1", 0x076F01, pet));
        assertEquals(NodeCapabilityType.PROCESSOR_THERMAL_TRIP, trip.type);
        assertEquals(SeverityLevel.WARNING, trip.severity);
        assertNull(node.parsePlatformEvent(trap("1.3.6.1.4.1.3183.1.1", 0x010102, pet)));
    }

    @Test
    void inbandChannelOpensOnlyWithAllFourSettings() throws Exception {
        // With all four INBAND_* settings present, connect builds inbandCommand and the capability
        // set gains CPU utilisation monitoring.
        MireRelImpl node = connect(inbandProperties("pw"));
        assertNotNull(node.inbandCommand);
        assertTrue(caps(node).hasCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));

        // An empty password counts as missing, so connect still reports true but leaves the
        // in-band channel unset and the capability absent.
        MireRelImpl noPassword = connect(inbandProperties(""));
        assertNull(noPassword.inbandCommand);
        assertFalse(caps(noPassword).hasCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));
    }

    @Test
    void powerEfficientPolicyIsUnsupported() throws Exception {
        MireRelImpl node = plugin.connectedNode();
        Answer set = new Answer();
        // Unsupported calls answer through the callback's error instead of throwing; only a null
        // callback throws.
        node.setNodePowerEfficientPolicy(set);
        assertInstanceOf(PluginUnsupportedOperationException.class, set.error);
        Answer remove = new Answer();
        node.removeNodePowerEfficientPolicy(remove);
        assertInstanceOf(PluginUnsupportedOperationException.class, remove.error);
        assertThrows(PluginIllegalArgumentException.class, () -> node.setNodePowerEfficientPolicy(null));
    }

    /** An SNMPv1 trap message encoded with SNMP4J; the first variable binding holds firstValue. */
    static byte[] trap(String enterprise, int specificTrap, byte[] firstValue) throws IOException {
        PDUv1 pdu = new PDUv1();
        pdu.setEnterprise(new OID(enterprise));
        pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        pdu.setSpecificTrap(specificTrap);
        pdu.setAgentAddress(new IpAddress("127.0.0.1"));
        // Without firstValue the PDU carries no variable bindings, as in the traps of the first
        // test.
        if (firstValue != null) {
            pdu.add(new VariableBinding(new OID(enterprise + ".1"), new OctetString(firstValue)));
        }
        Integer32 version = new Integer32(SnmpConstants.version1);
        OctetString community = new OctetString("public");
        // Content length of the outer SEQUENCE: the encoded sizes of the three parts written
        // below, summed.
        int length = version.getBERLength() + community.getBERLength() + pdu.getBERLength();
        // Exact size: one tag byte, the length field, then the content. array() therefore returns
        // the message with no trailing zeros, which the Base64 comparison depends on.
        ByteBuffer buffer = ByteBuffer.allocate(1 + BER.getBERLengthOfLength(length) + length);
        BEROutputStream out = new BEROutputStream(buffer);
        // SNMPv1 message order: SEQUENCE header, then version, community and PDU; writing them in
        // another order gives a message the parser rejects.
        BER.encodeHeader(out, BER.SEQUENCE, length);
        version.encodeBER(out);
        community.encodeBER(out);
        pdu.encodeBER(out);
        return buffer.array();
    }

    private static Properties inbandProperties(String password) {
        // Starts from a fresh address, so this node's device is not shared with another node.
        Properties p = nodeProperties();
        p.setProperty("INBAND_ADDRESS", "localhost");
        p.setProperty("INBAND_USERNAME", "admin");
        p.setProperty("INBAND_PASSWORD", password);
        p.setProperty("INBAND_OS_TYPE", "Linux");
        return p;
    }

    private static MireRelImpl connect(Properties p) throws Exception {
        MireRelImpl node = plugin.node(p);
        Answer a = new Answer();
        node.connect(a);
        // Connect must report true in both in-band cases; a missing in-band setting does not make
        // it fail.
        assertEquals(true, a.result);
        return node;
    }

    private static NodeCapabilities caps(MireRelImpl node) throws Exception {
        Answer a = new Answer();
        node.getNodeCapabilities(a);
        // Cast without checks: if the call failed, the result is null and the hasCapability call
        // in the test throws.
        return (NodeCapabilities) a.result;
    }
}
