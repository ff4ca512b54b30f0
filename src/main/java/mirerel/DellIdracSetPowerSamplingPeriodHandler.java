/*
 * Sets the power-statistics sampling period for one chosen domain through a chain of Nm20Commands
 * calls, each passing this object as the callback so responses re-enter handleEvent at the case
 * named by phaseIndex. start stops statistics and requests capabilities; phase 0 validates the
 * period against the reported range and reads the current statistics policy. Phase 1 inspects that
 * policy and, when its flag bit 0x10 is set, phase 2 disables it before the write; phase 3
 * confirms the write and reports success. Every completed or failed path makes one call to
 * externalEventHandler.
 */
package mirerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class DellIdracSetPowerSamplingPeriodHandler extends Nm15HandlerBase {

    private Nm20Commands nm20Commands;
    private int samplingPeriod;
    private int maxPowerLimit;
    private int maxCorrectionMs;
    /**
     * Chosen by the caller and passed to every command; domains 1 and 2 also select a different
     * setNodeManagerPolicy overload.
     */
    private byte domainId;

    public DellIdracSetPowerSamplingPeriodHandler(int period, byte domainId, NodeCommEventHandler eventHandler,
            Nm20Commands commands) {
        super(eventHandler, commands);
        this.nm20Commands = commands;
        samplingPeriod = period;
        this.domainId = domainId;
    }

    /**
     * Always returns 0; phaseIndex is reset to 0 so the capabilities response lands in case 0.
     */
    public int start() {
        phaseIndex = 0;
        nm20Commands.setGlobalStatistics(domainId, false);
        // get NM15 supported platform capabilities.
        nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
        return 0;
    }

    /*
     * Advances through the sampling-period phases as each command response
     * arrives; the final result goes to the external event handler.
     */
    @Override
    public int handleEvent(Object unknown, Throwable e) {
        IpmiPayloadResponse ipmiPayloadRes;
        switch (phaseIndex) {
            case 0:
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }
                
                // check return data
                ipmiPayloadRes = (IpmiPayloadResponse) unknown;
                byte[] data = ipmiPayloadRes.getAddData();

                /**
                 * 1 byte for power domain number. 2 bytes for max power in
                 * watts. 2 bytes for min power in watts. 4 bytes for min and
                 * 4 bytes for max correction time in milliseconds. 2 bytes for
                 * min and 2 bytes for max statistics reporting period in
                 * seconds.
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
                // Same layout as the capability comment: with N = ianaIdBytesLen, max power at
                // N+1..N+2, max correction time at N+9..N+12 after the 8-byte jump, min period at
                // N+13..N+14 and max period at N+15..N+16.
                int offset = ianaIdBytesLen + 1;

                maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(
                    data, offset);

                offset += 8;
                maxCorrectionMs = (int) ByteArrayUtil.intFromByteArrayLsbFirst(
                    data, offset);
                offset += 4;
                int minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(
                    data, offset);

                offset += 2;

                int maxAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(
                    data, offset);

                // Inclusive range: a period equal to either bound is accepted.
                if(samplingPeriod < minAvgPeriodSecs
                    || samplingPeriod > maxAvgPeriodSecs) {
                    PluginOperationFailedException ex = new PluginOperationFailedException(
                        "The sampling period is out of range!");
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }

                // read power statistics policy
                phaseIndex = 1;
                nm20Commands.getNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), domainId, this);
                break;

            case 1:
                if (e != null) {
                    // Only an exception whose class is exactly PluginOperationFailedException, not
                    // a subclass, leads straight to the policy write; any other failure ends the
                    // sequence.
                    if (e.getClass() == PluginOperationFailedException.class) {
                        phaseIndex = 3;
                        // domains 1 and 2 use the overload with the extra flag
                        if (domainId == 1 || domainId == 2) {
                            nm20Commands.setNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), false, maxPowerLimit,
                                Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, domainId,
                                this);
                        } else {
                            nm20Commands.setNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), maxPowerLimit,
                                Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, domainId,
                                this);
                        }
                        break;
                    }
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) unknown;
                data = ipmiPayloadRes.getAddData();

                // A policy read must return exactly N + 13 bytes, N being ianaIdBytesLen.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 13) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }
             
                // The first byte after the IANA id is sign-extended into an int, which leaves bit
                // 0x10 unchanged: 0x90 becomes -112, and -112 & 0x10 is 0x10, so that policy is
                // disabled first.
                int flags = data[ianaIdBytesLen];
                if ((flags & 0x0010) == 0) {
                    phaseIndex = 3;
                    if (domainId == 1 || domainId == 2) {
                        nm20Commands.setNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), false, maxPowerLimit,
                            Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, domainId, this);
                    } else {
                        nm20Commands.setNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), maxPowerLimit,
                            Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, domainId, this);
                    }
                } else {
                    // Disables the statistics policy before rewriting it; the disable response
                    // arrives in case 2.
                    phaseIndex = 2;
                    nm20Commands.enableDisableNodeMangerPolicy(false, (byte) 0x02,
                        nm20Commands.getPowerStatisticsPolicyId(domainId), domainId,
                        this);
                }
                break;

            case 2:
                // A null response skips the length check, and this phase does not read e, so it
                // still moves on to the write.
                if (unknown != null) {
                    ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                    if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                        e = new PluginOperationFailedException(
                            "Additional data result unexpected!");
                        externalEventHandler.handleEvent(null, e);
                        return 0;
                    }
                }

                phaseIndex = 3;
                // Mirrors the overload choice made in phase 1.
                if (domainId == 1 || domainId == 2) {
                    nm20Commands.setNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), false, maxPowerLimit,
                            Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, domainId,
                            this);
                } else {
                    nm20Commands.setNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId(domainId), maxPowerLimit,
                            Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs, samplingPeriod, 0, domainId,
                            this);
                }
                break;

            case 3:

                if (e != null) {
                    debugPrint("Setting power sampling failed with exception: "
                        + e.getMessage());
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                // The final acknowledgement must be exactly the IANA id bytes before success is
                // reported.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException(
                        "Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }

                externalEventHandler.handleEvent(null, null);
                break;

            // Callbacks arriving in other phases are ignored.
            default:
                break;
        }
        return 0;
    }
}
