/*
 * Starts the plug-in inside a real Felix framework through PluginTestSupport. It checks three
 * things: that the PluginMgmt service appears on start and is gone after stop, the property schema
 * and capability set the service reports, and the node it builds from Properties. Each test owns
 * its framework. Two tests close it through try-with-resources, while the first stops the
 * activator itself and so shuts Felix down by hand.
 */
package mirerel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The plug-in in the OSGi framework, its description, and building a node.
 */
class ActivatorTest {

    @Test
    void startRegistersThePluginServiceAndStopWithdrawsIt() throws Exception {
        PluginTestSupport plugin = new PluginTestSupport().start();
        // Plain try/finally instead of try-with-resources, because close() would call
        // activator.stop a second time after the explicit stop below.
        try {
            assertNotNull(plugin.context.getServiceReference(PluginMgmt.class.getName()));
            plugin.activator.stop(plugin.context);
            // A null reference shows that stop unregistered the service instead of leaving it
            // behind.
            assertNull(plugin.context.getServiceReference(PluginMgmt.class.getName()));
        } finally {
            plugin.felix.stop();
            // Waits up to 5000 ms for the framework to finish stopping, so the next test starts on
            // a stopped framework.
            plugin.felix.waitForStop(5000);
        }
    }

    @Test
    void describesSchemaAndCapabilitiesButNoServerManagement() throws Exception {
        try (PluginTestSupport plugin = new PluginTestSupport().start()) {
            PropertyEx[] props = plugin.mgmt.getPluginProperties();
            // 29 is the exact schema size, so adding or dropping any property breaks this
            // assertion.
            assertEquals(29, props.length);
            PropertyEx bmc = props[0];
            assertEquals("BMC_ADDRESS", bmc.name);
            assertEquals(OptionType.MANDATORY, bmc.options[0].type);
            // get() throws if the cipher suite property is missing, which fails the test instead
            // of returning null.
            PropertyEx cipher = Arrays.stream(props).filter(p -> p.name.equals("IPMI_CIPHER_SUITE")).findFirst().get();
            assertEquals("AUTO|0|1|2|3", cipher.options[1].value);
            // Counts how many of all NodeCapabilityType values the plug-in claims; the count must
            // be exactly 17.
            assertEquals(17, Arrays.stream(NodeCapabilityType.values())
                    .filter(plugin.mgmt.getPluginCapabilities()::hasCapability).count());
            // Only node management is offered, so a server instance request gives null.
            assertNull(plugin.mgmt.getServerMgmtInstance(new Properties()));
        }
    }

    @Test
    void buildsANodeWithTheSchemaDefaults() throws Exception {
        try (PluginTestSupport plugin = new PluginTestSupport().start()) {
            Properties p = new Properties();
            p.setProperty("BMC_ADDRESS", "127.0.0.1");
            // Only BMC_ADDRESS is given, so every field checked below comes from the schema
            // defaults.
            MireRelImpl node = assertInstanceOf(MireRelImpl.class, plugin.mgmt.getNodeMgmtInstance(p));
            assertEquals("127.0.0.1", node.bmcIp);
            assertEquals(623, node.RMCP_PORT);
            assertEquals(3, node.timeout);
            assertEquals("AUTO", node.ipmiCipherSuite);
            assertTrue(node.inbandAddress.isEmpty() && node.inbandOsType.isEmpty());

            // Null Properties give null, while an empty or absent address throws; the two cases
            // are told apart.
            assertNull(plugin.mgmt.getNodeMgmtInstance(null));
            p.setProperty("BMC_ADDRESS", "");
            assertThrows(PluginIllegalArgumentException.class, () -> plugin.mgmt.getNodeMgmtInstance(p));
            assertThrows(PluginIllegalArgumentException.class, () -> plugin.mgmt.getNodeMgmtInstance(new Properties()));
        }
    }
}
