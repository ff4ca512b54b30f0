// Replacement for the iDRAC library's handler base (iDRAC library, not served by any registry).
package ni.idraclib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/**
 * Base of the handlers that chain iDRAC commands and answer the user's callback.
 */
public abstract class IdracHandlerBase implements NodeCommEventHandler {

    protected NodeCommEventHandler userCallback;
    protected IdracCommandExecutor commandExecutor;

    protected IdracHandlerBase(NodeCommEventHandler userCallback, IdracCommandExecutor commandExecutor) {
        this.userCallback = userCallback;
        this.commandExecutor = commandExecutor;
    }

    /** Hands the result or the error to the callback. */
    protected void scheduleUserCallback(NodeCommEventHandler callback, Object result, Throwable e) {
        callback.handleEvent(result, e);
    }

    /** A reply as text for the log: its length and its bytes in hex. */
    protected String dumpPacket(byte[] data) {
        StringBuilder sb = new StringBuilder("Unexpected reply of " + data.length + " bytes:");
        for (byte b : data) {
            sb.append(String.format(" %02X", b));
        }
        return sb.toString();
    }
}
