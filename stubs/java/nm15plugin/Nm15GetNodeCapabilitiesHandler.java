// Replacement for the NM base plug-in's capability discovery (NM base plug-in, not served by any registry).
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm20plugin.PluginNm20Impl;

/**
 * The node's capabilities: those IPMI reported at connect, plus power reading and power limiting when
 * Node Manager answers for the platform domain. Always answers with a capability set.
 */
public class Nm15GetNodeCapabilitiesHandler extends Nm15HandlerBase {

    public Nm15GetNodeCapabilitiesHandler(PluginNm20Impl node, NodeCommEventHandler eventHandler,
            Nm20Commands commands) {
        super(eventHandler, commands);
    }

    public int start() {
        phaseIndex = 0;
        nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
        return 0;
    }

    @Override
    public int handleEvent(Object unknown, Throwable e) {
        NodeCapabilities caps = new NodeCapabilities();
        if (nm15Commands.getIpmiNodeCapabilities() != null) {
            caps.addCapabilities(nm15Commands.getIpmiNodeCapabilities());
        }
        if (e == null && ((IpmiPayloadResponse) unknown).getAddDataLength() == ianaIdBytesLen + 18) {
            caps.addCapability(NodeCapabilityType.POWER);
            caps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            caps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
        }
        externalEventHandler.handleEvent(caps, null);
        return 0;
    }
}
