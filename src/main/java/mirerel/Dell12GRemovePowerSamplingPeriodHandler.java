/*
 * Removes the Node Manager power statistics policy and reports the result to the wrapped handler.
 * start sends the removal with this as callback, and handleEvent checks the reply before passing
 * on success or an error.
 */
package mirerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

public class Dell12GRemovePowerSamplingPeriodHandler extends Nm15HandlerBase {
        
    public Dell12GRemovePowerSamplingPeriodHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }
    
    public int start() {
        // Returns 0 at once; the outcome arrives later through handleEvent.
        nm15Commands.removeNodeManagerPolicy(nm15Commands.getPowerStatisticsPolicyId(), this);
        return 0;
    }
    
    @Override
    public int handleEvent(Object unknown, Throwable e) {
        
        if(e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }

        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)unknown;
        // A reply whose additional data length differs from ianaIdBytesLen counts as a failure,
        // and the handler gets a PluginOperationFailedException.
        if(ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
            debugPrint(ipmiPayloadRes.toString());
            debugPrint("Additional data result unexpected!");
            PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
            externalEventHandler.handleEvent(null, ex);
            return 0;
        }
        
        // finally notify the async handler
        externalEventHandler.handleEvent(null, null);
        
        return 0;
    }
}
