// In-band stand-in: the SSH channel to the node's operating system. Commanding another machine is
// not rebuilt here; this stand-in only resolves the address and reports what the channel offers.
package ni.inband;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The in-band channel to one node's operating system.
 */
public class InbandCommandInstance {

    private final InbandOSType osType;
    private final String address;
    private final String user;
    private String port = "";
    private boolean connected;

    private InbandCommandInstance(InbandOSType osType, String address, String user) {
        this.osType = osType;
        this.address = address;
        this.user = user;
    }

    public static InbandCommandInstance createInstance(InbandOSType osType, String address, String user,
            String password) {
        return new InbandCommandInstance(osType, address, user);
    }

    public void setPort(String port) {
        this.port = port;
    }

    /** Opens the channel; the result reaches the handler only when report is true. */
    public void connect(NodeCommEventHandler h, boolean report) {
        try {
            InetAddress.getByName(address);
            connected = true;
            PluginLogger.debug("In-band channel to " + user + "@" + address + ":" + port + " (" + osType.value() + ") open");
            if (report) {
                h.handleEvent(true, null);
            }
        } catch (UnknownHostException e) {
            connected = false;
            if (report) {
                h.handleEvent(false, new PluginOperationFailedException("Cannot resolve in-band address " + address));
            }
        }
    }

    /** What the open channel can measure: the node's CPU utilisation. */
    public NodeCapabilities getNodeCapabilities() {
        NodeCapabilities caps = new NodeCapabilities();
        if (connected) {
            caps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
        }
        return caps;
    }
}
