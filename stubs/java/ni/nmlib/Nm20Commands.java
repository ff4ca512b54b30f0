// Replacement for the Node Manager 2.0 library's command set (NM library, not served by any registry).
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.Ipmi;

/**
 * Node Manager 2.0: the statistics policies of the CPU and memory domains and the power limit policy.
 */
public class Nm20Commands extends Nm15Commands {

    public byte cpuPowerStatisticsPolicyId;
    public byte memoryPowerStatisticsPolicyId;

    public Nm20Commands(Ipmi ipmi) {
        super(ipmi);
    }

    /** The statistics policy of domain 0 (platform), 1 (CPU) or 2 (memory). */
    public byte getPowerStatisticsPolicyId(byte domainId) {
        return domainId == 1 ? cpuPowerStatisticsPolicyId
                : domainId == 2 ? memoryPowerStatisticsPolicyId : powerStatisticsPolicyId;
    }

    /** Set NM Policy on a domain, the policy enabled. */
    public void setNodeManagerPolicy(byte policyId, int limit, byte policyTrigger, int correctionMs, int periodSecs,
            int triggerLimit, byte domainId, NodeCommEventHandler h) {
        setNodeManagerPolicy(policyId, true, limit, policyTrigger, correctionMs, periodSecs, triggerLimit, domainId, h);
    }

    /** Set NM Policy for a power limit, enabled or not as asked. */
    public void setAdvNodeManagerPolicy(byte policyId, int limit, byte policyTrigger, int correctionMs, int periodSecs,
            int triggerLimit, boolean enabled, byte domainId, NodeCommEventHandler h) {
        setNodeManagerPolicy(policyId, enabled, limit, policyTrigger, correctionMs, periodSecs, triggerLimit, domainId, h);
    }
}
