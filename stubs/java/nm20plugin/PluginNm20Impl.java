// Replacement for the NM 2.0 base plug-in's node (NM base plug-in, not served by any registry).
package nm20plugin;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.Properties;

import ni.inband.InbandCommandInstance;
import ni.ipmilib.Ipmi;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

/**
 * A node managed through Node Manager 2.0: its settings from the node properties, its NM commands
 * over its own IPMI session, and the NM jobs a plug-in for a particular platform inherits.
 */
public abstract class PluginNm20Impl implements NodeMgmt {

    private static final int IANA_LENGTH = 3;

    public String bmcIp;
    public Nm15Commands nmCommands = new Nm20Commands(new Ipmi());
    public String inbandAddress;
    public String inbandUser;
    public String inbandPassword;
    public String inbandOsType;
    public InbandCommandInstance inbandCommand;

    public int RMCP_PORT;
    public int timeout;
    public String userName;
    public String password;
    public String bmcKey;
    public String ipmiCipherSuite;
    public String inbandSshPort;
    protected byte domainId_1 = 1;
    protected byte domainId_2 = 2;

    /**
     * Reads the node's settings, with the schema's defaults: port 623, timeout 3 s, cipher suite AUTO,
     * empty credentials and in-band settings. BMC_ADDRESS must be given.
     */
    public void setNodeProperties(Properties p) throws PluginIllegalArgumentException {
        bmcIp = p.getProperty(EntityProperty.BMC_ADDRESS.toString(), "").trim();
        if (bmcIp.isEmpty()) {
            throw new PluginIllegalArgumentException("BMC_ADDRESS is missing");
        }
        try {
            RMCP_PORT = Integer.parseInt(p.getProperty(EntityProperty.BMC_PORT.toString(), "623").trim());
            timeout = Integer.parseInt(p.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString(), "3").trim());
        } catch (NumberFormatException e) {
            throw new PluginIllegalArgumentException("Invalid number: " + e.getMessage());
        }
        userName = p.getProperty(EntityProperty.BMC_USER.toString(), "");
        password = p.getProperty(EntityProperty.BMC_PASSWORD.toString(), "");
        bmcKey = p.getProperty(EntityProperty.BMC_KEY.toString(), "");
        ipmiCipherSuite = p.getProperty(EntityProperty.IPMI_CIPHER_SUITE.toString(), "AUTO");
        inbandAddress = p.getProperty("INBAND_ADDRESS", "");
        inbandUser = p.getProperty("INBAND_USERNAME", "");
        inbandPassword = p.getProperty("INBAND_PASSWORD", "");
        inbandOsType = p.getProperty("INBAND_OS_TYPE", "");
        inbandSshPort = p.getProperty("INBAND_SSH_PORT", "");
    }

    /** The min and max statistics period of a domain, from its NM capabilities. */
    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        byte domain = domainNumber(nceh, domainId);
        if (domain < 0) {
            return;
        }
        nmCommands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domain, (unknown, e) -> {
            if (e != null) {
                return nceh.handleEvent(null, e);
            }
            IpmiPayloadResponse res = (IpmiPayloadResponse) unknown;
            if (res.getAddDataLength() != IANA_LENGTH + 18) {
                return nceh.handleEvent(null, new PluginOperationFailedException("Additional data result unexpected!"));
            }
            SamplingPeriod period = new SamplingPeriod();
            period.minVal = ByteArrayUtil.int2FromByteArrayLsbFirst(res.getAddData(), IANA_LENGTH + 13);
            period.maxVal = ByteArrayUtil.int2FromByteArrayLsbFirst(res.getAddData(), IANA_LENGTH + 15);
            return nceh.handleEvent(new SamplingPeriod[] {period}, null);
        });
    }

    /** Removes the statistics policy of a domain, which stops its power statistics. */
    public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        byte domain = domainNumber(nceh, domainId);
        if (domain >= 0) {
            nmCommands.removeNodeManagerPolicy(((Nm20Commands) nmCommands).getPowerStatisticsPolicyId(domain), domain,
                    (unknown, e) -> nceh.handleEvent(null, e));
        }
    }

    /** Removes the power limit policy of a domain and forgets the policy last set there. */
    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        byte domain = domainNumber(nceh, domainId);
        if (domain >= 0) {
            nmCommands.removeNodeManagerPolicy(nmCommands.getPowerPolicyIdByIndex((byte) 0), domain, (unknown, e) -> {
                if (e == null) {
                    nmCommands.setCurrentControlPolicy(domain, null);
                }
                return nceh.handleEvent(null, e);
            });
        }
    }

    /** The NM domain of a statistics domain; -1 after telling the handler that it has none. */
    private static byte domainNumber(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        if (domainId == StatisticsDomainId.INBAND) {
            nceh.handleEvent(null, new PluginUnsupportedOperationException());
            return -1;
        }
        return (byte) domainId.ordinal();
    }
}
