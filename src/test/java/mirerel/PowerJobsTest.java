/*
 * Exercises the node's power operations against its device: readings per statistics domain,
 * sampling-period policies, power-limit policies, the offered sampling ranges and the capability
 * set. Device state is seeded through connectedNode key-value pairs and read back with
 * device(node).get, so the tests check both what the callback returns and what the node wrote.
 * Policy entries sit under keys such as policy.0.2 and become an empty string when removed.
 * Results depend on earlier calls: a sampling policy changes where CPU power is read from, and a
 * stored limit is cached.
 */
package mirerel;

import static mirerel.PluginTestSupport.device;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import mirerel.PluginTestSupport.Answer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Against the device stand-in: power readings, sampling periods, power limits and
 * capabilities.
 */
class PowerJobsTest {

    /**
     * Short names for the three domains most tests use.
     */
    private static final StatisticsDomainId PLATFORM = StatisticsDomainId.ENTIRE_PLATFORM;
    private static final StatisticsDomainId CPU = StatisticsDomainId.CPU;
    private static final StatisticsDomainId MEMORY = StatisticsDomainId.MEMORY;

    @RegisterExtension
    static final PluginTestSupport plugin = new PluginTestSupport();

    @Test
    void platformPowerNeedsItsStatisticsPolicyAndReadsUnderTheShutdownThresholdAsOff() throws Exception {
        // Platform readings need a sampling policy first; without one the read fails through the
        // callback.
        MireRelImpl mono = plugin.connectedNode("power.platform", "152,148,171,8");
        assertInstanceOf(PluginOperationFailedException.class, power(mono, PLATFORM).error);
        assertNull(sampling(mono, 30, PLATFORM).error);
        // On this monolithic node the current reading, 8, counts as off, so current and minimum
        // read 0, while maximum 171 and average 120 are kept.
        PowerMeasurementData off = (PowerMeasurementData) power(mono, PLATFORM).result;
        assertEquals(0, off.currentValue);
        assertEquals(0, off.minValue);
        assertEquals(171, off.maxValue);
        assertEquals(120, off.avgValue);

        // The blade reports the same data with 8 as current, so the off rule applies only to the
        // monolithic system.
        MireRelImpl blade = plugin.connectedNode("systemType", "blade", "power.platform", "152,148,171,8");
        sampling(blade, 30, PLATFORM);
        assertEquals(8, ((PowerMeasurementData) power(blade, PLATFORM).result).currentValue);
    }

    @Test
    void cpuAndMemoryPowerComeFromNodeManagerElseFromTheIdracSum() throws Exception {
        MireRelImpl node = plugin.connectedNode("power.cpu", "118,124", "power.cpu.sockets", "62,58,40",
                "power.memory.dimms", "11,13,12,14");
        // With no CPU policy, CPU power is the socket sum 62 + 58 + 40 = 160, and memory power is
        // the DIMM sum 11 + 13 + 12 + 14 = 50.
        assertEquals(160, ((PowerMeasurementData) power(node, CPU).result).currentValue);
        assertEquals(50, ((PowerMeasurementData) power(node, MEMORY).result).currentValue);

        // Once a CPU policy exists, readings come from power.cpu: current 124, minimum 118,
        // average (118 + 124) / 2 = 121.
        assertNull(sampling(node, 30, CPU).error);
        PowerMeasurementData nm = (PowerMeasurementData) power(node, CPU).result;
        assertEquals(124, nm.currentValue);
        assertEquals(118, nm.minValue);
        assertEquals(121, nm.avgValue);

        // Removing the policy clears policy.1.10, and the reading goes back to the socket sum.
        assertNull(unsampling(node, CPU).error);
        assertEquals("", device(node).get("policy.1.10"));
        assertEquals(160, ((PowerMeasurementData) power(node, CPU).result).currentValue);

        // With nm.2 empty the memory domain has no data, so a memory policy fails, but readings
        // still use the DIMM sum 20 + 30 = 50.
        MireRelImpl noDomain = plugin.connectedNode("nm.2", "", "power.memory.dimms", "20,30");
        assertInstanceOf(PluginOperationFailedException.class, sampling(noDomain, 30, MEMORY).error);
        assertEquals(50, ((PowerMeasurementData) power(noDomain, MEMORY).result).avgValue);
    }

    @Test
    void samplingPeriodsAreStoredWithinTheDeviceRangeAndRemoved() throws Exception {
        // The last two nm.0 fields, 5 and 600, are the period bounds tested below; 495 reappears
        // in the stored policy.
        MireRelImpl node = plugin.connectedNode("nm.0", "495,100,1000,600000,5,600");
        assertNull(sampling(node, 30, PLATFORM).error);
        assertEquals("0,0,0,495,600000,0,30", device(node).get("policy.0.2"));
        assertNull(sampling(node, 45, MEMORY).error);
        assertTrue(device(node).get("policy.2.11").endsWith(",45"));
        // Seeds a policy with a different first field and value 80. Setting 60 rewrites it in
        // place: 80 is kept, and the first field and the period are replaced.
        device(node).set("policy.2.11", "1,0,0,80,600000,0,45");
        assertNull(sampling(node, 60, MEMORY).error);
        assertEquals("0,0,0,80,600000,0,60", device(node).get("policy.2.11"));

        // 601 and 4 lie outside 5 to 600 and fail.
        assertInstanceOf(PluginOperationFailedException.class, sampling(node, 601, PLATFORM).error);
        assertInstanceOf(PluginOperationFailedException.class, sampling(node, 4, PLATFORM).error);
        // The in-band domain writes no device policy and simply answers true.
        assertEquals(true, sampling(node, 30, StatisticsDomainId.INBAND).result);

        assertNull(unsampling(node, PLATFORM).error);
        assertEquals("", device(node).get("policy.0.2"));
        // A second removal fails because no policy is left.
        assertInstanceOf(PluginOperationFailedException.class, unsampling(node, PLATFORM).error);
    }

    @Test
    void availablePeriodsComeFromTheDomainCapabilities() throws Exception {
        // nm.1 is empty, so the CPU domain has no capability data.
        MireRelImpl node = plugin.connectedNode("nm.0", "495,100,1000,600000,5,600", "nm.1", "",
                "nm.2", "80,5,1000,600000,2,900");
        assertPeriod(node, PLATFORM, 5, 600);
        assertPeriod(node, MEMORY, 2, 900);
        // CPU, which has no data, and INBAND are both offered the range 1 to 3600.
        assertPeriod(node, CPU, 1, 3600);
        assertPeriod(node, StatisticsDomainId.INBAND, 1, 3600);
    }

    @Test
    void powerLimitEnablesControlOnceIsCachedAndRemoved() throws Exception {
        MireRelImpl node = plugin.connectedNode();
        // The first limit switches on control.global and control.0 and writes 250 into policy.0.1.
        assertNull(limit(node, 250, PLATFORM).error);
        assertEquals("true", device(node).get("control.global"));
        assertEquals("true", device(node).get("control.0"));
        assertTrue(device(node).get("policy.0.1").startsWith("1,0,0,250,"));

        // The device entry is cleared before the same limit is set again. That limit is not
        // resent: the callback answers once without error, and the entry stays empty.
        device(node).set("policy.0.1", "");
        Answer same = limit(node, 250, PLATFORM);
        assertEquals(1, same.calls);
        assertNull(same.error);
        assertEquals("", device(node).get("policy.0.1"));

        // A different value is sent to the device.
        assertNull(limit(node, 300, PLATFORM).error);
        assertTrue(device(node).get("policy.0.1").startsWith("1,0,0,300,"));
        // 496 lies outside the device's accepted range, and CPU limits are unsupported.
        assertInstanceOf(PluginOperationFailedException.class, limit(node, 496, PLATFORM).error);
        assertInstanceOf(PluginUnsupportedOperationException.class, limit(node, 100, CPU).error);

        Answer unlimit = new Answer();
        // Removal also clears the cached value, so setting 300 again writes it.
        node.removeNodePowerControlPolicyEx(unlimit, PLATFORM);
        assertNull(unlimit.error);
        assertEquals("", device(node).get("policy.0.1"));
        assertNull(limit(node, 300, PLATFORM).error);
        assertTrue(device(node).get("policy.0.1").startsWith("1,0,0,300,"));
    }

    @Test
    void capabilitiesFollowTheDeviceAnswers() throws Exception {
        // The default device answers give every listed capability.
        NodeCapabilities all = caps(plugin.connectedNode());
        for (NodeCapabilityType t : new NodeCapabilityType[] {NodeCapabilityType.POWER,
                NodeCapabilityType.CONTROL_POWER_LIMIT, NodeCapabilityType.POWER_IN_CORRECTION_TIME,
                NodeCapabilityType.CPU_POWER, NodeCapabilityType.MEM_POWER, NodeCapabilityType.IDRAC_SNMP_EVENT,
                NodeCapabilityType.MONITORING_HEALTH_CAPABILITY, NodeCapabilityType.MONITORING_SENSOR,
                NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR, NodeCapabilityType.FAN_SPEED_MONITORING}) {
            assertTrue(all.hasCapability(t), t.toString());
        }

        // With PSU monitoring off, POWER and CPU_POWER are withdrawn.
        NodeCapabilities noMonitoring = caps(plugin.connectedNode("psu.monitoring", "false"));
        assertFalse(noMonitoring.hasCapability(NodeCapabilityType.POWER));
        assertFalse(noMonitoring.hasCapability(NodeCapabilityType.CPU_POWER));

        // On a blade whose CPU and memory domains have no data, POWER and CPU_POWER remain, but
        // MEM_POWER is absent once the DIMM list is empty. Turning off consumption data removes
        // POWER.
        NodeCapabilities blade = caps(plugin.connectedNode("systemType", "blade", "nm.1", "", "nm.2", "",
                "power.memory.dimms", ""));
        assertTrue(blade.hasCapability(NodeCapabilityType.POWER));
        assertTrue(blade.hasCapability(NodeCapabilityType.CPU_POWER));
        assertFalse(blade.hasCapability(NodeCapabilityType.MEM_POWER));
        assertFalse(caps(plugin.connectedNode("systemType", "blade", "power.consumptionData", "false"))
                .hasCapability(NodeCapabilityType.POWER));
    }

    private static Answer power(MireRelImpl node, StatisticsDomainId domain) throws Exception {
        Answer a = new Answer();
        node.getNodePowerMeasurementEx(a, domain);
        return a;
    }

    private static Answer sampling(MireRelImpl node, int seconds, StatisticsDomainId domain) throws Exception {
        Answer a = new Answer();
        node.setPowerSamplingPeriodEx(a, seconds, domain);
        return a;
    }

    private static Answer unsampling(MireRelImpl node, StatisticsDomainId domain) throws Exception {
        Answer a = new Answer();
        node.removePowerSamplingPeriodEx(a, domain);
        return a;
    }

    private static Answer limit(MireRelImpl node, int watts, StatisticsDomainId domain) throws Exception {
        ControlPolicy cp = new ControlPolicy();
        cp.setLimit(watts);
        Answer a = new Answer();
        node.setNodePowerControlPolicyEx(a, cp, domain);
        return a;
    }

    private static NodeCapabilities caps(MireRelImpl node) throws Exception {
        Answer a = new Answer();
        node.getNodeCapabilities(a);
        // Exactly one callback per capability request.
        assertEquals(1, a.calls);
        return (NodeCapabilities) a.result;
    }

    private static void assertPeriod(MireRelImpl node, StatisticsDomainId domain, int min, int max) throws Exception {
        Answer a = new Answer();
        node.getAvailablePowerSamplingPeriodsEx(a, domain);
        // Only the first SamplingPeriod of the result is checked.
        SamplingPeriod period = ((SamplingPeriod[]) a.result)[0];
        assertEquals(min, period.minVal, domain.toString());
        assertEquals(max, period.maxVal, domain.toString());
    }
}
