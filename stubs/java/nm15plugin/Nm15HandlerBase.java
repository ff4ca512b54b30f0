// Replacement for the NM base plug-in's handler base (NM base plug-in, not served by any registry).
package nm15plugin;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.Ipmi;
import ni.nmlib.Nm15Commands;

/**
 * Base of the handlers that chain Node Manager commands: phaseIndex tells which reply comes next,
 * externalEventHandler gets the final result.
 */
public abstract class Nm15HandlerBase implements NodeCommEventHandler {

    /** Length of the IANA id that starts every Node Manager reply. */
    protected final int ianaIdBytesLen = 3;
    protected int phaseIndex;
    protected NodeCommEventHandler externalEventHandler;
    protected Nm15Commands nm15Commands;
    protected Ipmi ipmiInterface;

    protected Nm15HandlerBase(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        externalEventHandler = eventHandler;
        nm15Commands = commands;
        ipmiInterface = commands.getIpmiInstance();
    }

    protected void debugPrint(String msg) {
        PluginLogger.debug(msg);
    }
}
