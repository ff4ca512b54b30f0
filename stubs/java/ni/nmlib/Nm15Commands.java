// Replacement for the Node Manager library's command set (NM library, not served by any registry).
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.ByteArrayOutputStream;

import ni.ipmilib.Ipmi;

/**
 * Node Manager requests sent through the BMC (netFn 0x2E, the IANA id 57 01 00 first in request and
 * reply), with the policy ids and state the node keeps about its NM policies. The forms without a
 * domain act on the entire platform (domain 0).
 */
public class Nm15Commands {

    private static final int NETFN_NM = 0x2E;
    private static final byte DOMAIN_PLATFORM = 0;

    public byte[] powerPolicyIds = new byte[2];
    public byte powerStatisticsPolicyId;
    public byte thermalPolicyId;

    private final Ipmi ipmi;
    private final ControlPolicy[] currentControlPolicy = new ControlPolicy[3];
    private boolean connectionState;
    private boolean globalPolicyEverSet;
    private String nmVersion;
    private NodeCapabilities ipmiNodeCapabilities;

    public Nm15Commands(Ipmi ipmi) {
        this.ipmi = ipmi;
    }

    public Ipmi getIpmiInstance() {
        return ipmi;
    }

    public String getBmcIp() {
        return ipmi.getAddress();
    }

    public boolean getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(boolean connectionState) {
        this.connectionState = connectionState;
    }

    public void setNmVersion(String nmVersion) {
        this.nmVersion = nmVersion;
    }

    public NodeCapabilities getIpmiNodeCapabilities() {
        return ipmiNodeCapabilities;
    }

    public void setIpmiNodeCapabilities(NodeCapabilities capabilities) {
        ipmiNodeCapabilities = capabilities;
    }

    public boolean isGlobalPolicyEverSet() {
        return globalPolicyEverSet;
    }

    public void setGlobalPolicyEverset() {
        globalPolicyEverSet = true;
    }

    public byte getPowerStatisticsPolicyId() {
        return powerStatisticsPolicyId;
    }

    public byte getPowerPolicyIdByIndex(byte index) {
        return powerPolicyIds[index];
    }

    /** The power control policy last set on a domain, or null. */
    public ControlPolicy getCurrentControlPolicy(byte domainId) {
        return currentControlPolicy[domainId];
    }

    public void setCurrentControlPolicy(byte domainId, ControlPolicy policy) {
        currentControlPolicy[domainId] = policy;
    }

    /** Enable/Disable NM Policy Control; scope 0 global, 1 the domain, 2 one policy. */
    public void enableDisableNodeMangerPolicy(boolean enable, byte scope, byte policyId, NodeCommEventHandler h) {
        enableDisableNodeMangerPolicy(enable, scope, policyId, DOMAIN_PLATFORM, h);
    }

    public void enableDisableNodeMangerPolicy(boolean enable, byte scope, byte policyId, byte domainId,
            NodeCommEventHandler h) {
        send(0xC0, h, scope << 1 | (enable ? 1 : 0), domainId, policyId);
    }

    /** Turning statistics off resets the domain's global statistics (Reset NM Statistics, mode 0). */
    public void setGlobalStatistics(boolean on) {
        setGlobalStatistics(DOMAIN_PLATFORM, on);
    }

    public void setGlobalStatistics(byte domainId, boolean on) {
        if (!on) {
            send(0xC7, (r, e) -> 0, 0, domainId, 0);
        }
    }

    /** Get NM Capabilities: IANA, domain, max and min power, min and max correction, min and max period, scope. */
    public void getNodeManagerCapabilities(byte policyTrigger, NodeCommEventHandler h) {
        getNodeManagerCapabilities(policyTrigger, DOMAIN_PLATFORM, h);
    }

    public void getNodeManagerCapabilities(byte policyTrigger, byte domainId, NodeCommEventHandler h) {
        send(0xC9, h, domainId, policyTrigger);
    }

    /** Set NM Policy: the limit in watts, correction time in ms, statistics period in seconds. */
    public void setNodeManagerPolicy(byte policyId, boolean enabled, int limit, byte policyTrigger, int correctionMs,
            int periodSecs, int triggerLimit, NodeCommEventHandler h) {
        setNodeManagerPolicy(policyId, enabled, limit, policyTrigger, correctionMs, periodSecs, triggerLimit,
                DOMAIN_PLATFORM, h);
    }

    public void setNodeManagerPolicy(byte policyId, boolean enabled, int limit, byte policyTrigger, int correctionMs,
            int periodSecs, int triggerLimit, byte domainId, NodeCommEventHandler h) {
        ByteArrayOutputStream out = request(domainId | (enabled ? 0x10 : 0), policyId, policyTrigger, 0);
        le(out, limit, 2);
        le(out, correctionMs, 4);
        le(out, triggerLimit, 2);
        le(out, periodSecs, 2);
        ipmi.sendRequest(NETFN_NM, 0xC1, out.toByteArray(), h);
    }

    /** Get NM Policy: IANA and 13 bytes, the flags first (0x10 = policy enabled). */
    public void getNodeManagerPolicy(byte policyId, NodeCommEventHandler h) {
        getNodeManagerPolicy(policyId, DOMAIN_PLATFORM, h);
    }

    public void getNodeManagerPolicy(byte policyId, byte domainId, NodeCommEventHandler h) {
        send(0xC2, h, domainId, policyId);
    }

    /** Removes a policy: Set NM Policy with the domain and policy id alone. */
    public void removeNodeManagerPolicy(byte policyId, NodeCommEventHandler h) {
        removeNodeManagerPolicy(policyId, DOMAIN_PLATFORM, h);
    }

    public void removeNodeManagerPolicy(byte policyId, byte domainId, NodeCommEventHandler h) {
        send(0xC1, h, domainId, policyId);
    }

    /**
     * Get NM Statistics: IANA, current, min, max, average (watts), time stamp, period, state. Global
     * statistics, or those of one policy; power, or inlet temperature.
     */
    public void getNodeManagerStatistics(boolean global, byte policyId, boolean inletTemperature,
            NodeCommEventHandler h) {
        getNodeManagerStatistics(global, policyId, inletTemperature, DOMAIN_PLATFORM, h);
    }

    public void getNodeManagerStatistics(boolean global, byte policyId, boolean inletTemperature, byte domainId,
            NodeCommEventHandler h) {
        send(0xC8, h, (global ? 0x01 : 0x11) + (inletTemperature ? 1 : 0), domainId, policyId);
    }

    private void send(int cmd, NodeCommEventHandler h, int... fields) {
        ipmi.sendRequest(NETFN_NM, cmd, request(fields).toByteArray(), h);
    }

    private static ByteArrayOutputStream request(int... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x57);
        out.write(0x01);
        out.write(0x00);
        for (int f : fields) {
            out.write(f);
        }
        return out;
    }

    private static void le(ByteArrayOutputStream out, int value, int length) {
        for (int i = 0; i < length; i++) {
            out.write(value >> (8 * i));
        }
    }
}
