/*
 * Sets a power-limit policy on the whole-platform domain through an asynchronous chain of Node
 * Manager commands. Each command passes this object as the callback, so every response re-enters
 * handleEvent, and phaseIndex records which response is awaited. start either reports success at
 * once when the cached policy already equals the requested one, or asks for the domain
 * capabilities. Phase 0 validates the limit against those capabilities, phases 1 and 2 enable the
 * global policy only while the commands object reports it was never set, and phase 3 caches the
 * new policy. Every path ends with one call to externalEventHandler, carrying null on success or
 * the failure.
 */
package mirerel;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

import nm20plugin.Nm20SetNodePowerControlPolicyHandler;

public class Dell12GSetNodePowerControlPolicyHandler extends
        Nm15HandlerBase {

    Nm20SetNodePowerControlPolicyHandler nm20SetNodePowerControlPolicyHandler = null;
    /**
     * Domain 0x00 is the only domain this handler targets; the constructor copies it into
     * domainId, which every command and the cached-policy lookup use.
     */
    private byte DOMAIN_ENTIRE_PLATFORM = 0x00;
    /**
     * Requested policy built in the constructor; only its limit comes from the caller, and it is
     * both compared against and stored as the cached current policy.
     */
    private ControlPolicy controlPolicy;
    private Nm20Commands nm20Commands;
    private byte domainId;
    private byte policyId;
    /**
     * Filled from the capabilities response in phase 0; minCorrectionMs and minAvgPeriodSecs are
     * passed to the policy-set command in later phases, while maxPowerLimit bounds the requested
     * limit.
     */
    private int maxPowerLimit, minPowerLimit, minCorrectionMs, minAvgPeriodSecs;

    /**
     * commands must actually be an Nm20Commands, since it is cast to that type; any other
     * Nm15Commands object fails here with ClassCastException.
     */
    public Dell12GSetNodePowerControlPolicyHandler(
            ControlPolicy cp, NodeCommEventHandler eventHandler,
            Nm15Commands commands) {

        super(eventHandler, commands);

        controlPolicy = new ControlPolicy();
        controlPolicy.setLimit(cp.getLimit());
        nm20Commands = (Nm20Commands) commands;
        domainId = DOMAIN_ENTIRE_PLATFORM;
    }

    /**
     * Always returns 0; the outcome arrives later through externalEventHandler. Resetting
     * phaseIndex to 0 before issuing the capabilities request makes the first response land in
     * case 0.
     */
    public int start() {
        ControlPolicy cp = nm20Commands.getCurrentControlPolicy(domainId);
        // Short-circuits when the cached policy for this domain equals the requested one, so
        // repeating the same limit sends no command and reports success directly.
        if (cp != null && cp.equals(controlPolicy)) {
            externalEventHandler.handleEvent(null, null);
            return 0;
        }
        // The policy id at index 0 is fetched once here and reused by both set-policy calls.
        policyId = nm20Commands.getPowerPolicyIdByIndex((byte) 0);
        phaseIndex = 0;
        nm20Commands.getNodeManagerCapabilities(
                Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
        return 0;
    }

    /*
     * Advances through the policy-setting phases as each command response
     * arrives; the final result goes to the external event handler.
     */
    @Override
    public int handleEvent(Object unknown, Throwable e) {
        // Each case first handles a failure from the command it awaited, then checks the response
        // length, and only then issues the next command; any failure reports to
        // externalEventHandler and returns without further commands, ending the sequence.
        switch (phaseIndex) {
            case 0:
                if (e != null) {
                    if (e instanceof PluginOperationFailedException) {
                        byte completionCode = ((PluginOperationFailedException) e).getOperationFailureCompletionCode();
                        // A completion code of 111 is re-raised as CAPABILITY_NOT_SUPPORTED,
                        // keeping the original message, completion code and command code; the same
                        // mapping repeats in phases 1 to 3.
                        if (completionCode == 111) {
                            externalEventHandler.handleEvent(null,
                                    new PluginOperationFailedException(((PluginOperationFailedException) e).getMessage()
                                    , PluginOperationFailureReason.CAPABILITY_NOT_SUPPORTED
                                    , ((PluginOperationFailedException) e).getOperationFailureCompletionCode()
                                    , ((PluginOperationFailedException) e).getOperationFailureCommandCode()));
                            return 0;
                        }
                    }
                    // Other failures, including exceptions of other types, are forwarded
                    // unchanged.
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) unknown;
                byte[] data = ipmiPayloadRes.getAddData();

                /**
                 * 1 byte for power domain number. 2 bytes for max power in
                 * watts. 2 bytes for min power in watts. 4 bytes for min
                 * correction time in milliseconds. 4 more bytes skipped, then
                 * 2 bytes for min statistics reporting period in seconds.
                 */
                if (ipmiPayloadRes.getAddDataLength()
                        != ianaIdBytesLen + 18) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException(
                            "Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }
                // With N = ianaIdBytesLen the response is exactly N + 18 bytes, the first N
                // holding the IANA id; skipping the domain byte gives max power at N+1..N+2, min
                // power at N+3..N+4, min correction time at N+5..N+8 and, after 4 more skipped
                // bytes, the period at N+13..N+14.
                int offset = ianaIdBytesLen + 1;

                maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(
                        data, offset);
                offset += 2;
                minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(
                        data, offset);
                offset += 2;
                minCorrectionMs = (int) ByteArrayUtil.intFromByteArrayLsbFirst(
                        data, offset);
                // Advances 8 rather than 4: the 4 bytes of the correction time just read plus the
                // 4 skipped bytes, landing on N+13.
                offset += 8;
                minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(
                        data, offset);

                // Only 0 and maxPowerLimit bound the limit; minPowerLimit appears in the message
                // but is not compared. With maxPowerLimit 400, a limit of 450 fails here and 400
                // passes.
                if (controlPolicy.getLimit() < 0 || controlPolicy.getLimit() > maxPowerLimit) {
                    String msg = "Limit is not between min-max, "
                            + "customlimit="
                            + controlPolicy.getLimit()
                            + ", minPowerLimit="
                            + minPowerLimit
                            + ", maxPowerLimit="
                            + maxPowerLimit;
                    debugPrint(msg);
                    PluginOperationFailedException ex = new PluginOperationFailedException(
                            msg);
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }

                // The global-enable flag lives in nm20Commands, so once phase 2 records it, later
                // runs with the same commands object go straight to phase 3.
                if (nm20Commands.isGlobalPolicyEverSet() == false) {
                    phaseIndex = 1;  // global policy has not been set yet, so enable it before setting the limit
                    nm20Commands.enableDisableNodeMangerPolicy(true,
                            (byte) 0x00, (byte) 0xFF, domainId, this);
                } else {
                    phaseIndex = 3; // set phaseIndex to be 3 for next operation for limit policy setting, as we have already set global enable
                    nm20Commands.setAdvNodeManagerPolicy(policyId, controlPolicy.getLimit(),
                            Nm15IpmiPayloadRequest.noPolicyTrigger, minCorrectionMs, minAvgPeriodSecs, 0, true, domainId, this);
                }
                break;

            case 1:

                if (e != null) {
                    if (e instanceof PluginOperationFailedException) {
                        byte completionCode = ((PluginOperationFailedException) e).getOperationFailureCompletionCode();
                        if (completionCode == 111) {
                            externalEventHandler.handleEvent(null,
                                    new PluginOperationFailedException(((PluginOperationFailedException) e).getMessage()
                                    , PluginOperationFailureReason.CAPABILITY_NOT_SUPPORTED
                                    , ((PluginOperationFailedException) e).getOperationFailureCompletionCode()
                                    , ((PluginOperationFailedException) e).getOperationFailureCommandCode()));
                            return 0;
                        }
                    }
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                // Enable responses carry only the IANA id, so any extra or missing byte is treated
                // as a failure.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException(
                            "Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }

                phaseIndex = 2;
                // The second enable call differs from the first only in its second argument, 0x01
                // instead of 0x00; phaseIndex is set before sending so the response reaches case
                // 2.
                nm20Commands.enableDisableNodeMangerPolicy(true,
                        (byte) 0x01, (byte) 0xFF, domainId, this);
                break;

            case 2:

                if (e != null) {
                    if (e instanceof PluginOperationFailedException) {
                        byte completionCode = ((PluginOperationFailedException) e).getOperationFailureCompletionCode();
                        if (completionCode == 111) {
                            externalEventHandler.handleEvent(null,
                                    new PluginOperationFailedException(((PluginOperationFailedException) e).getMessage()
                                    , PluginOperationFailureReason.CAPABILITY_NOT_SUPPORTED
                                    , ((PluginOperationFailedException) e).getOperationFailureCompletionCode()
                                    , ((PluginOperationFailedException) e).getOperationFailureCommandCode()));
                            return 0;
                        }
                    }
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException(
                            "Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }

                // Recorded only after both enable calls succeed, so a failure in phase 1 or 2
                // makes the next run repeat them.
                nm20Commands.setGlobalPolicyEverset();
                phaseIndex = 3; // set phaseIndex to be 3 due to used it in next operation for limit policy setting, as we have already set global enable
                nm20Commands.setAdvNodeManagerPolicy(policyId, controlPolicy.getLimit(),
                        Nm15IpmiPayloadRequest.noPolicyTrigger, minCorrectionMs, minAvgPeriodSecs, 0, true, domainId, this);
                break;

            case 3:

                if (e != null) {
                    if (e instanceof PluginOperationFailedException) {
                        byte completionCode = ((PluginOperationFailedException) e).getOperationFailureCompletionCode();
                        if (completionCode == 111) {
                            externalEventHandler.handleEvent(null,
                                    new PluginOperationFailedException(((PluginOperationFailedException) e).getMessage()
                                    , PluginOperationFailureReason.CAPABILITY_NOT_SUPPORTED
                                    , ((PluginOperationFailedException) e).getOperationFailureCompletionCode()
                                    , ((PluginOperationFailedException) e).getOperationFailureCommandCode()));
                            return 0;
                        }
                    }
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException(
                            "Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }

                // Caching the policy before signalling success lets the next start with the same
                // limit return without any device traffic.
                nm20Commands.setCurrentControlPolicy(domainId, controlPolicy);
                externalEventHandler.handleEvent(null, null);
                break;
        }
        return 0;

    }
}
