/*
 * Sets a node's location on an iDRAC as a chain of asynchronous executor calls, one field per
 * call, where each call names this handler as its callback. issueCommand starts the chain, and
 * every later step runs from handleEvent, which reads the shared phase field to tell which write
 * just finished and then issues the next one. The order is data center, room, aisle, rack name and
 * slot, then chassis name only on a 12G blade system. The user callback is scheduled once the
 * chain ends, with the first failure or with null for success.
 */
package mirerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracHandlerBase;
import ni.idraclib.IdracSystemType;

public class Dell12GMonolithicSetLocationInfoHandler extends IdracHandlerBase{

    /**
     * Used only for its bmcIp when logging a failed step.
     */
    MireRelImpl pluginInstance;
    /**
     * Names the step whose reply is awaited; it is written just before each command so that the
     * next handleEvent sees the step that call started.
     */
    SetLocationInfoPhase phase;
    LocationInfo locationInfo;
    
    public Dell12GMonolithicSetLocationInfoHandler(LocationInfo info,
                                                   NodeCommEventHandler userCallback,
                                                   IdracCommandExecutor commandExecutor,
                                                   MireRelImpl pluginImpl) {
        super(userCallback, commandExecutor);
        pluginInstance = pluginImpl;
        locationInfo = info;
    }
    
    /**
     * Must run before any handleEvent call, since phase stays null until here and a switch on a
     * null enum throws NullPointerException.
     */
    public void issueCommand() throws PluginIllegalArgumentException {
        // Start the sequence here by setting data center name.
        phase = SetLocationInfoPhase.SET_DATACENTER_NAME;
        commandExecutor.setDataCenterName(locationInfo.dataCenterName, this);        
    }

    public int handleEvent(Object unknown, Throwable e) {
        // On exception schedule user callback and exit.
        if (e != null) {
            PluginLogger.error("[" + pluginInstance.bmcIp + "], exception: " + e.toString());
            scheduleUserCallback(userCallback, null, e);
            return 0;
        }
        
        switch (phase) {
            case SET_DATACENTER_NAME:
                // The catch covers a command that fails before any reply can arrive; the error
                // goes to the user callback and the chain stops at this step.
                try {
                    phase = SetLocationInfoPhase.SET_ROOM_NAME;
                    commandExecutor.setRoomName(locationInfo.roomName, this);
                } catch (Exception e1) {
                    PluginLogger.error("Set room name failed with exception: " + e1.getClass().getName() + ":" + e1.getMessage());
                    scheduleUserCallback(userCallback, null, e1);
                }
                break;
            case SET_ROOM_NAME:
                try {
                    phase = SetLocationInfoPhase.SET_AISLE_NAME;
                    commandExecutor.setAisleName(locationInfo.aisleName, this);
                } catch (Exception e1) {
                    PluginLogger.error("Set aisle name failed with exception: " + e1.getClass().getName() + ":" + e1.getMessage());
                    scheduleUserCallback(userCallback, null, e1);
                }
                break;
            case SET_AISLE_NAME:
                try {
                    phase = SetLocationInfoPhase.SET_RACK_INFO;
                    commandExecutor.setRackInfo(locationInfo.rackName, locationInfo.rackSlot, this);
                } catch (Exception e2) {
                    PluginLogger.error("Set rack info failed with exception: " + e2.getClass().getName() + ":" + e2.getMessage());
                    scheduleUserCallback(userCallback, null, e2);
                }
                break;
            case SET_RACK_INFO:                
                // Only blades get a chassis name, sent together with rackSlot; any other system
                // type finishes here, with a null error meaning success.
                if (commandExecutor.getSystemType() == IdracSystemType.DELL_12G_BLADE) {
                    try {
                        phase = SetLocationInfoPhase.SET_CHASSIS_NAME;
                        commandExecutor.setChassisName(locationInfo.chassisName, locationInfo.rackSlot, this);
                    } catch (Exception e2) {
                        PluginLogger.error("Set chassis name failed with exception: " + e2.getClass().getName() + ":" + e2.getMessage());
                        scheduleUserCallback(userCallback, null, e2);
                    }
                } else {
                    scheduleUserCallback(userCallback, null, null);
                }
                break;
            // The chassis write has finished, so the blade chain reports success.
            case SET_CHASSIS_NAME:
                scheduleUserCallback(userCallback, null, null);
                break;
            default:
                break;
        }
        
        // Always 0; the outcome reaches the caller only through the user callback.
        return 0;
    }



}
