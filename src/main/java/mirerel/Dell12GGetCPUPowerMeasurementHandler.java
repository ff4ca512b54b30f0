/*
 * Reads power values through getCPUPowerMeasurement in two round trips and reports their sum.
 * issueCommand sends the request with datalen still -1. handleEvent stores the length from the
 * first reply and asks again with it. On the second reply it adds up the 16-bit values and hands
 * one PowerMeasurementData to the user callback. An error, a null reply or an unexpected first
 * byte passes an exception to the callback instead.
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

public class Dell12GGetCPUPowerMeasurementHandler extends IdracHandlerBase {

	MireRelImpl pluginImpl;
	/**
	 * -1 marks that the length is not known yet; handleEvent uses it to tell the first reply from
	 * the second, and nothing here sets it back to -1.
	 */
	int datalen = -1;

	public Dell12GGetCPUPowerMeasurementHandler(NodeCommEventHandler eventHandler, IdracCommandExecutor commandExecutor, MireRelImpl pluginImpl) {
		super(eventHandler, commandExecutor);
		this.pluginImpl = pluginImpl;
	}

	public void issueCommand() throws PluginIllegalArgumentException {
		PluginLogger.trace(pluginImpl.bmcIp + "start get cpu power data");
		commandExecutor.getCPUPowerMeasurement(this, datalen);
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
		// Only a reply with data whose first byte is 0x0F is parsed; the length is read as two
		// bytes, low byte first, at offset 5.
		if (data != null && data[0] == (byte)0x0F) {
			try {
				if ( datalen == -1) {
					datalen = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
					commandExecutor.getCPUPowerMeasurement(this, datalen);
				}else{
					datalen = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
					offset = offset + 2;
					int power = 0;
					// Values are summed two bytes at a time from offset 7 until datalen bytes are
					// covered: with datalen 4 it reads offsets 7 and 9, so two values add into
					// power.
					for (; offset-7 < datalen; offset = offset + 2) {
						power = power + ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
					}
					PowerMeasurementData nodeData = new PowerMeasurementData();
					// There is only one summed reading, so minimum, maximum, average and current
					// all get the same number.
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
