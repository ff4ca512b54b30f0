/*
 * Fetches power values through getMemoryPowerMeasurement and reports their sum. The first request
 * goes out with datalen at -1. handleEvent saves the length from that reply and repeats the
 * request with it. The second reply is summed as 16-bit values into one PowerMeasurementData for
 * the user callback. An error, a null reply or a first byte other than 0x0F passes an exception to
 * the callback instead.
 */
package mirerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracHandlerBase;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class Dell12GGetMemoryPowerMeasurementHandler extends IdracHandlerBase {

	MireRelImpl pluginImpl;
	/**
	 * Holds -1 until the first reply is parsed; handleEvent checks it to decide whether a reply
	 * gives the length or the values, and it is not reset afterwards.
	 */
	int datalen = -1;

	public Dell12GGetMemoryPowerMeasurementHandler(NodeCommEventHandler eventHandler, IdracCommandExecutor commandExecutor, MireRelImpl pluginImpl) {
		super(eventHandler, commandExecutor);
		this.pluginImpl = pluginImpl;
	}

	public void issueCommand() throws PluginIllegalArgumentException {
		PluginLogger.trace(pluginImpl.bmcIp + "start get cpu power data");
		commandExecutor.getMemoryPowerMeasurement(this, datalen);
	}


	@Override
	public int handleEvent(Object unknown, Throwable e) {
		// ********* Verify there is no error ***************
		if (e != null) {
			PluginLogger.error("[" + pluginImpl.bmcIp + "], exception: " + e.toString());
			scheduleUserCallback(userCallback, null, e);
			return 0;
		}
		if (unknown == null) {
			PluginOperationFailedException pe = new PluginOperationFailedException("Invalid response data for idrac command");
			PluginLogger.error("[" + pluginImpl.bmcIp + "], exception: " + pe.toString());
			scheduleUserCallback(userCallback, null, pe);
			return 0;
		}
		IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) unknown;
		byte[] data = ipmiPayloadRes.getAddData();
		int offset = 5;
		// Parsing requires data with first byte 0x0F; the length sits at offset 5 as a two-byte
		// value, low byte first.
		if (data != null && data[0] == (byte)0x0F) {
			try {
				if ( datalen == -1) {
					datalen = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
					commandExecutor.getMemoryPowerMeasurement(this, datalen);
				}else{
					datalen = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
					offset = offset + 2;
					int power = 0;
					// Each step adds the two-byte value at offset and moves on by 2, starting at
					// 7: with datalen 6 it reads offsets 7, 9 and 11, summing three values.
					for (; offset-7 < datalen; offset = offset + 2) {
						power = power + ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
					}
					PowerMeasurementData nodeData = new PowerMeasurementData();
					// All four fields get the one summed value, because a single reading has no
					// spread.
					nodeData.avgValue = power;
					nodeData.maxValue = power;
					nodeData.minValue = power;
					nodeData.currentValue = power;
					scheduleUserCallback(userCallback, nodeData, null);
				}
			} catch (Exception e1) {
				PluginLogger.error("[" + pluginImpl.bmcIp + "], exception: " + e1.toString());
				scheduleUserCallback(userCallback, null, e1);
			}
		}else{
			PluginOperationFailedException ex = new PluginOperationFailedException("Invalid response data for service tag command");
			PluginLogger.error("[" + pluginImpl.bmcIp + "], excetion: " + ex.toString());
			scheduleUserCallback(userCallback, null, ex);
		}
		
  		return 0;
  	}
}
