/*
 * Requests the node's power budget through the iDRAC command executor and turns the 13-byte reply
 * into a PowerDrawRange for the caller. issueCommand sends the request, and handleEvent receives
 * the reply and passes the result or an error to userCallback.
 */
package mirerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracHandlerBase;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class Dell12GMonolithicGetNodePowerDrawRangeHandler extends IdracHandlerBase {

	MireRelImpl pluginInstance;
	PowerDrawRange powerDrawRange;


	public Dell12GMonolithicGetNodePowerDrawRangeHandler(NodeCommEventHandler userCallback, IdracCommandExecutor commandExecutor, MireRelImpl pluginImpl) {
		super(userCallback, commandExecutor);
		this.pluginInstance = pluginImpl;

		// One range object per handler, filled in and handed to the callback on success.
		this.powerDrawRange = new PowerDrawRange();
	}

	public void issueCommand() throws PluginIllegalArgumentException{
		commandExecutor.getPowerBudget(this);
	}

	@Override
    public int handleEvent(Object unknown, Throwable e) {
        if ( e != null ) {
            PluginLogger.error( "[" + pluginInstance.bmcIp + "], exception: " + e.toString() );
            // Failures are passed through unchanged with a null result.
            userCallback.handleEvent(null, e);
            return 0;
        }
        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)unknown;
        byte[] data = ipmiPayloadRes.getAddData();
        // Any length other than 13 is treated as failure, and the packet dump becomes both the log
        // line and the exception message.
        if ( data.length != 13 ) {
            String exceptionStr = this.dumpPacket(data);
            PluginLogger.error(exceptionStr);
        	userCallback.handleEvent(null, new PluginOperationFailedException(exceptionStr));
            return 0;
        }
        // Bytes 4 and 5 form a little-endian value, and masking stops sign extension: 0x2C and
        // 0x01 give 44 + 256 = 300, while 0xF0 in byte 4 counts as 240, not -16.
        this.powerDrawRange.maxPowerDraw = (data[4] & 0xff) + ((data[5] << 8) & 0xff00);
        this.powerDrawRange.minPowerDraw = 0;

        userCallback.handleEvent(this.powerDrawRange, null);
        return 0;
    }




}
