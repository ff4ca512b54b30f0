/*
 * Extends the NM 1.5 power measurement handler and sets a shutdown power threshold from the iDRAC
 * system type before starting the inherited statistics query.
 */
package mirerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.idraclib.IdracSystemType;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15GetPowerMeasurementHandler;

public class Dell12GGetPowerMeasurementHandler extends Nm15GetPowerMeasurementHandler {
	protected IdracSystemType systemType;

	public Dell12GGetPowerMeasurementHandler(NodeCommEventHandler eventHandler, Nm15Commands commands, IdracSystemType systemType) {
        super(eventHandler, commands);
        this.systemType = systemType;
    }

    public int start() {
    	// Blades use 5 and all other system types use 10; phaseIndex is reset so the statistics
    	// reply enters the inherited first phase.
    	if (systemType == IdracSystemType.DELL_12G_BLADE) {
    		nodeShutdownPower = 5;
    	} else {
    		nodeShutdownPower = 10;
    	}
        PluginLogger.trace( nm15Commands.getBmcIp() + "start get power data" );
        phaseIndex = 0;
        nm15Commands.getNodeManagerStatistics(false, nm15Commands.getPowerStatisticsPolicyId(), false, this);
        return 0;
    }
}
