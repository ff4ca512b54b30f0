// Replacement for the NM base plug-in's power reading (NM base plug-in, not served by any registry).
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

/**
 * Reads the power statistics of the platform's statistics policy as PowerMeasurementData. A reading
 * under nodeShutdownPower watts is that of a powered-off node and is reported as 0.
 */
public class Nm15GetPowerMeasurementHandler extends Nm15HandlerBase {

    protected int nodeShutdownPower;

    public Nm15GetPowerMeasurementHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }

    public int start() {
        phaseIndex = 0;
        nm15Commands.getNodeManagerStatistics(false, nm15Commands.getPowerStatisticsPolicyId(), false, this);
        return 0;
    }

    /** The statistics reply: IANA id, then current, min, max and average power (2 bytes each). */
    @Override
    public int handleEvent(Object unknown, Throwable e) {
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) unknown;
        if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 17) {
            debugPrint(ipmiPayloadRes.toString());
            externalEventHandler.handleEvent(null,
                    new PluginOperationFailedException("Additional data result unexpected!"));
            return 0;
        }
        byte[] data = ipmiPayloadRes.getAddData();
        PowerMeasurementData measurement = new PowerMeasurementData();
        measurement.currentValue = reading(data, ianaIdBytesLen);
        measurement.minValue = reading(data, ianaIdBytesLen + 2);
        measurement.maxValue = reading(data, ianaIdBytesLen + 4);
        measurement.avgValue = reading(data, ianaIdBytesLen + 6);
        externalEventHandler.handleEvent(measurement, null);
        return 0;
    }

    private int reading(byte[] data, int offset) {
        int watts = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
        return watts < nodeShutdownPower ? 0 : watts;
    }
}
