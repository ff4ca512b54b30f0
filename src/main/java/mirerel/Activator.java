/*
 * Exposes a node-management plug-in to an OSGi framework. start registers one MireRelMgmt object
 * under the PluginMgmt interface name, and stop withdraws that registration. MireRelMgmt reports a
 * fixed capability set and a fixed list of configurable node properties, both built once in static
 * state and shared by every instance. It hands out a new MireRelImpl for each non-null set of node
 * properties. Server-level management is not offered, since that factory method returns null.
 */
package mirerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * OSGi Activator class required for plug-in initialization in DCM java framework
 */
public class Activator implements BundleActivator {

    /**
     * Handle from the registration made in start; stop needs it to withdraw the service, so stop
     * relies on start having run first and succeeded, otherwise this field is still null.
     */
    private ServiceRegistration mireRelReg;

    @Override
    public void start(BundleContext context) throws Exception {
        PluginLogger.info("Dell iDRAC 7 plug-in launched...");
        // Registered with null service properties, so consumers find it by the PluginMgmt class
        // name alone; each bundle start creates exactly one MireRelMgmt.
        mireRelReg = context.registerService(PluginMgmt.class.getName(), new MireRelMgmt(), null);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // Unregistering removes the PluginMgmt service from the OSGi registry, so it can no longer
        // be looked up once the bundle stops.
        mireRelReg.unregister();
    }

    /**
     * MireRelMgmt
     *
     * Implements PluginMgmt interface
     */
    private static class MireRelMgmt implements PluginMgmt {

        /**
         * Capability set advertised for the nodes this plug-in manages; being static, it is filled
         * once when the class loads and shared by all MireRelMgmt instances.
         */
        private static NodeCapabilities nodeCaps = new NodeCapabilities();

        static {
            // Each entry here is advertised for all nodes at once; this class does no per-node
            // filtering.
            nodeCaps.addCapability(NodeCapabilityType.POWER);
            nodeCaps.addCapability(NodeCapabilityType.THERMAL);
            nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
            nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
			nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.POWER_POLICY_LIMITS_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
            nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
            nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
            nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);          
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
			nodeCaps.addCapability(NodeCapabilityType.IDRAC_SNMP_EVENT);
        }

        /**
         * Property schema for a node: each PropertyEx pairs a property name with its options. For
         * example, the BMC address is both MANDATORY and UNIQUE, the BMC port defaults to "623",
         * the requested timeout defaults to "3", and the IPMI cipher suite defaults to AUTO with
         * SELECTION listing AUTO|0|1|2|3. Both passwords are HIDDEN and WRITE_ONLY, while
         * descriptive fields such as device model, asset tag and firmware version are READ_ONLY.
         * Some names are plain strings rather than EntityProperty values, among them
         * NM20_NODE_MODEL and the INBAND_ entries.
         */
        private static PropertyEx[] mireRelProperties = new PropertyEx[]{
            new PropertyEx(EntityProperty.BMC_ADDRESS.toString(), new Option[]{new Option(OptionType.MANDATORY, "True"),
                        new Option(OptionType.UNIQUE, "True")}), new PropertyEx(EntityProperty.BMC_PORT.toString(),
                        new Option[]{new Option(OptionType.DEFAULT, "623")}),
			new PropertyEx(EntityProperty.BMC_USER.toString(), new Option[]{}),
			new PropertyEx(EntityProperty.BMC_PASSWORD.toString(), new Option[]{new Option(OptionType.HIDDEN, "True"), new Option(OptionType.ACCESS_MODE, "WRITE_ONLY")}),
			new PropertyEx(EntityProperty.BMC_KEY.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "WRITE_ONLY")}),
                        new PropertyEx(EntityProperty.BMC_MAC_ADDRESS.toString(),new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
                        new PropertyEx(EntityProperty.DEVICE_TYPE.toString(),
                        new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY"), new Option(OptionType.DEFAULT,
                            "Unknown")}),
                        new PropertyEx(EntityProperty.DEVICE_MODEL.toString(),
                        new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY"), new Option(OptionType.DEFAULT,
                            "Unknown")}),
                        new PropertyEx("NM20_NODE_MODEL",
                        new Option[]{new Option(OptionType.SELECTION, "NCL"), new Option(OptionType.INTERNAL,
                            "True")}),
                        new PropertyEx(EntityProperty.REQUESTED_TIMEOUT.toString(),
                        new Option[]{new Option(OptionType.DEFAULT, "3")}),
                        new PropertyEx(EntityProperty.MIN_POWER_DRAW.toString(),
                        new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
                        new PropertyEx(EntityProperty.MAX_POWER_DRAW.toString(),
                        new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
                        new PropertyEx(EntityProperty.IPMI_CIPHER_SUITE.toString(),
                        new Option[]{new Option(OptionType.DEFAULT, "AUTO"),
                            new Option(OptionType.SELECTION, "AUTO|0|1|2|3")}),
				new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
				new PropertyEx(EntityProperty.USER_DEFINED_TAG.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
				new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
				new PropertyEx(EntityProperty.IDRAC_TAG.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
				new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
				new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
				new PropertyEx(EntityProperty.BMC_GUID.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
				new PropertyEx(EntityProperty.NODE_IDRAC_TYPE.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
				new PropertyEx(EntityProperty.IDRAC_LOCATION.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
				new PropertyEx(EntityProperty.DEVICE_SIZE.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
				new PropertyEx(EntityProperty.BLADE_FORM_FACTOR.toString(), new Option[]{new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
				new PropertyEx("INBAND_ADDRESS", new Option[]{new Option(OptionType.UNIQUE, "True")}),
				new PropertyEx("INBAND_USERNAME", new Option[]{}),
				new PropertyEx("INBAND_PASSWORD", new Option[]{new Option(OptionType.HIDDEN,"True"), new Option(OptionType.ACCESS_MODE,"WRITE_ONLY")}),
				new PropertyEx("INBAND_SSH_PORT", new Option[]{new Option(OptionType.ACCESS_MODE, "READ_WRITE")}),
				new PropertyEx("INBAND_OS_TYPE", new Option[]{})
        };

        @Override
        public PropertyEx[] getPluginProperties() {
            // Returns the shared static array itself, not a copy, so any change a caller makes to
            // it is seen by every later caller.
            return mireRelProperties;
        }

        @Override
        public NodeCapabilities getPluginCapabilities() {
            // The same shared NodeCapabilities object on every call, already filled by the static
            // block.
            return nodeCaps;
        }

        @Override
        public NodeMgmt getNodeMgmtInstance(Properties nodeProperties) throws PluginIllegalArgumentException,
			PluginInitializationException {
			// A null property set yields null instead of an exception, so callers must check the
			// result.
			if (nodeProperties == null) {
				return null;
			} else {
				// Each call builds a separate MireRelImpl that holds the given properties; nothing
				// is cached, so two calls with the same properties give two independent node
				// objects.
				NodeMgmt dell12GMonolithicNodeMgmt = new MireRelImpl();
				dell12GMonolithicNodeMgmt.setNodeProperties(nodeProperties);
				return dell12GMonolithicNodeMgmt;
			}

        }

        @Override
        public ServerMgmt getServerMgmtInstance(Properties serverProperties) throws PluginIllegalArgumentException,
			PluginInitializationException {
			// Server management is not supported, so this returns null whatever properties are
			// passed.
			return null;
        }
    }
}
