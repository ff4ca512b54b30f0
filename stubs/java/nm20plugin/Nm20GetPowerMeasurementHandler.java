// Replacement for the NM 2.0 base plug-in's per-domain power reading (NM base plug-in, not served by
// any registry).
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15GetPowerMeasurementHandler;

/**
 * Reads the power statistics of one domain's statistics policy (CPU or memory).
 */
public class Nm20GetPowerMeasurementHandler extends Nm15GetPowerMeasurementHandler {

    private final byte domainId;
    private final Nm20Commands nm20Commands;

    public Nm20GetPowerMeasurementHandler(byte domainId, NodeCommEventHandler eventHandler, Nm20Commands commands) {
        super(eventHandler, commands);
        this.domainId = domainId;
        nm20Commands = commands;
    }

    @Override
    public int start() {
        phaseIndex = 0;
        nm20Commands.getNodeManagerStatistics(false, nm20Commands.getPowerStatisticsPolicyId(domainId), false,
                domainId, this);
        return 0;
    }
}
