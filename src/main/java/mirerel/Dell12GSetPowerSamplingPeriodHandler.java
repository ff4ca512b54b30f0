/*
 * Applies a new power-statistics sampling period through a chain of Node Manager commands, each
 * taking this object as the callback so responses re-enter handleEvent at the case named by
 * phaseIndex. When the commands object reports the global policy was never set, phases 0 and 1
 * enable it and record that; otherwise start goes straight to phase 2. Both routes stop statistics
 * and request capabilities first, then phase 2 checks the period against the reported range and
 * writes the statistics policy. Phase 3 confirms the write and reports success to
 * externalEventHandler.
 */
package mirerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

import nm15plugin.Nm15HandlerBase;

public class Dell12GSetPowerSamplingPeriodHandler extends Nm15HandlerBase {

    /**
     * Requested period in seconds, compared in phase 2 against the capability range and written
     * into the statistics policy.
     */
    private int samplingPeriod;
    /**
     * maxPowerLimit and maxCorrectionMs come from the capabilities response and are passed
     * unchanged into the statistics-policy write.
     */
    private int maxPowerLimit;
    private int maxCorrectionMs;

    public Dell12GSetPowerSamplingPeriodHandler(int period,
        NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
        samplingPeriod = period;
    }

    /**
     * Always returns 0; results arrive through externalEventHandler. Each branch sets phaseIndex
     * before issuing its command so the response reaches the matching case.
     */
    public int start() {
        if (nm15Commands.isGlobalPolicyEverSet() == false) {
            phaseIndex = 0;
            nm15Commands.enableDisableNodeMangerPolicy(true, (byte)0x00, (byte)0xFF, this);
        } else {
            phaseIndex = 2;
            // stop data statistics
            nm15Commands.setGlobalStatistics(false);
            // get Nm15 capabilities
            nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
        }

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
                // Phases 0 and 1 move on whenever the callback arrives; neither reads unknown or
                // e.
                phaseIndex++;
                // enable nm15 global policy
                nm15Commands.enableDisableNodeMangerPolicy(true, (byte)0x01, (byte)0xFF, this);
                break;

            case 1:
                // Records the enable so later runs sharing this commands object skip phases 0 and
                // 1.
                nm15Commands.setGlobalPolicyEverset();
                phaseIndex++;
                // stop data statistics
                nm15Commands.setGlobalStatistics(false);
                // get NM15 supported platform capabilities.
                nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
                break;

            case 2:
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
                // With N = ianaIdBytesLen, max power sits at N+1..N+2; adding 8 skips min power
                // and min correction time to reach max correction time at N+9..N+12, then the min
                // period at N+13..N+14 and the max period at N+15..N+16.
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

                // Both bounds are inclusive: with a range of 1 to 3600, periods 1 and 3600 pass
                // while 0 and 3601 fail.
                if(samplingPeriod < minAvgPeriodSecs
                    || samplingPeriod > maxAvgPeriodSecs) {
                    PluginOperationFailedException ex = new PluginOperationFailedException(
                        "The sampling period is out of range!");
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }

                // phaseIndex advances before the write so its response reaches case 3.
                phaseIndex++;
                nm15Commands.setNodeManagerPolicy(nm15Commands.getPowerStatisticsPolicyId(),
                    false, maxPowerLimit, Nm15IpmiPayloadRequest.noPolicyTrigger, maxCorrectionMs,
                    samplingPeriod, 0, this);

                break;

            case 3:

                if (e != null) {
                    debugPrint("Setting power sampling failed with exception: "
                        + e.getMessage());
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) unknown;

                // The write acknowledgement must be exactly the IANA id bytes.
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

            // Callbacks arriving in any other phase are ignored.
            default:
                break;
        }
        return 0;
    }
}
