/*
 * Connects over IPMI and identifies the node as a Dell 12G monolithic or blade system through a
 * chain of callbacks into handleEvent, with phaseIndex choosing each step. The chain connects,
 * stores the IPMI node capabilities, and reads two system-info blocks whose fixed bytes must
 * match. It then records the system type on the command executor and reports true. Failures after
 * connecting go through onRecvException, which marks the link down and disconnects. The disconnect
 * callback lands in phase 4 and reports false with the saved exception.
 */
package mirerel;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracSystemType;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * connect handler to verify the connection.
 */
public class Dell12GMonolithicConnectHandler extends Nm15HandlerBase{
    private Throwable failedException;
    private IdracCommandExecutor commandExecutor;

    public Dell12GMonolithicConnectHandler(NodeCommEventHandler eventHandler, IdracCommandExecutor commandExecutor, Nm15Commands commands) {
        super(eventHandler, commands);
        // Set only here and not in start(), so a second start() on the same instance resumes from
        // the current phase.
        phaseIndex = 0;
        this.commandExecutor = commandExecutor;
    }

    public int start() {
        ipmiInterface.connect(this);
        return 0;
    }

    @Override
    public int handleEvent(Object unknown, Throwable e) {
        byte[] data = null;

        switch (phaseIndex) {
        case 0:
            // verify the connection
            if (e != null) {
                // A failed connect is reported straight away; there is no connection to tear down.
                this.externalEventHandler.handleEvent( false, e);
                return 0;
            }

            // The link is marked connected with NM version 2.0 before identification, so every
            // later failure has to undo this through onRecvException.
            nm15Commands.setNmVersion("2.0");
            nm15Commands.setConnectionState(true);
            phaseIndex++;
            nm15Commands.getIpmiInstance().getNodeCapabilities(this);
            break;
        case 1:
            if (e != null) {
                onRecvException(new PluginOperationFailedException(
                        "Get IPMI Capabilities failed with error: " + e.getMessage()));
                break;
            }
            NodeCapabilities ipmiNodeCapabilities = (NodeCapabilities) unknown;
            nm15Commands.setIpmiNodeCapabilities(ipmiNodeCapabilities);
            phaseIndex++;
            nm15Commands.getIpmiInstance().getSystemInfo((byte) -35, (byte) 0, (byte) 0, this);
            break;

        case 2:
            if ( e != null ) {
                onRecvException( new PluginOperationFailedException( e.getMessage() + ", This might not be a Dell 12G Monolithic Platform."));
                break;            }

            data = (byte[]) unknown;
            // Exactly 18 bytes are required, and bytes 0, 1 and 3 must match fixed values before
            // the second block is read.
            if ( data.length != 18 ) {
                onRecvException( new PluginIllegalArgumentException("Invalid response message length") );
                break;
            }

            if (data[0] == 0x11 &&
                    data[1] == 0x00 &&
                    data[3] == 0x27 ) {
                phaseIndex++;
                nm15Commands.getIpmiInstance().getSystemInfo((byte) -35, (byte) 2, (byte) 0, this);
            } else {
                onRecvException( new PluginIllegalArgumentException("Invalid response message content"));
            }
            break;

        case 3:
            if ( e != null ) {
                onRecvException( e );
                break;
            }

            data = (byte[]) unknown;
            // At least 11 bytes are required because byte 10 holds the platform code.
            if ( data.length < 11 ) {
                onRecvException( new PluginIllegalArgumentException("Invalid response message length") );
                break;
            }
            if (data[0] != 0x11) {
                onRecvException( new PluginIllegalArgumentException("Invalid response message content") );
                break;
            }
            // Byte 10 chooses the type: 0x10 is monolithic, 0x11 is blade, and any other value
            // fails the connection.
            if ( data[10] == 0x10) {
            	commandExecutor.setSystemType(IdracSystemType.DELL_12G_MONOLITHIC);
                externalEventHandler.handleEvent(true, null);
                break;
            } else if ( data[10] == 0x11) {
            	commandExecutor.setSystemType(IdracSystemType.DELL_12G_BLADE);
	            externalEventHandler.handleEvent(true, null);
	            break;
            }else {
                onRecvException( new PluginOperationFailedException("This is not a Dell 12G Platform.") );
                break;
             }

        case 4:
            // Reached through the disconnect callback that onRecvException triggers; it reports
            // false with the stored exception whatever the disconnect returned.
            externalEventHandler.handleEvent(false, failedException);
            break;

        default:
            break;
        }
        return 0;
    }

    void onRecvException(Throwable t) {
        // The phase and exception are stored before disconnecting because the disconnect calls
        // back into handleEvent, which must find phase 4.
        phaseIndex = 4;
        failedException = t;
        nm15Commands.setConnectionState(false);
        nm15Commands.getIpmiInstance().disconnect(this);
    }
}
