/*
 * Builds the capability set of a Dell 12G node through a chain of asynchronous requests, each of
 * which calls back into handleEvent. start() runs the NM 1.5 capability handler, whose result
 * arrives here as phase 0. Each phase sets phaseIndex before issuing its request with this object
 * as callback, so the reply lands in the next case. Blades query power consumption (phase 1),
 * other systems read PSU info (phase 2). Both then probe domain 1 through phase 3 to phase 9 or 4,
 * domain 2 through phase 5 to phase 10 or 6, then the power policy (7) and system health (8).
 * Capabilities gather in nodeCaps, which each exit path passes to externalEventHandler with a null
 * error.
 */
package mirerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracSystemType;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15GetNodeCapabilitiesHandler;
import nm15plugin.Nm15HandlerBase;

public class Dell12GGetNodeCapabilitiesHandler extends Nm15HandlerBase{
    /**
     * Built with this object as its event handler, so its capability result becomes the phase 0
     * call of handleEvent.
     */
    Nm15GetNodeCapabilitiesHandler nm15GetNodeCapabilityHandler = null;
    /**
     * Created or taken over in phase 0 and filled by later phases; it is the only result handed to
     * externalEventHandler.
     */
    NodeCapabilities nodeCaps;
    MireRelImpl pluginInstance;
    String ip;
    IdracCommandExecutor commandExecutor = null;
    Nm20Commands nm20Commands = null;

    public Dell12GGetNodeCapabilitiesHandler( MireRelImpl instance, NodeCommEventHandler eventHandler, IdracCommandExecutor commandExecutor,
    		Nm15Commands commands, String ip ) {
    	super( eventHandler, commands);

    	// Both casts assume the command objects are Nm20Commands; any other type throws
    	// ClassCastException while the handler is built.
    	nm15GetNodeCapabilityHandler = new Nm15GetNodeCapabilitiesHandler( instance, this, (Nm20Commands) commands );
    	this.ip = ip;
    	this.commandExecutor = commandExecutor;
    	pluginInstance = instance;
    	nm20Commands = (Nm20Commands) pluginInstance.nmCommands;

    }

    public int start() {
    	// Reset before delegating, so the NM 1.5 handler's callback is read as phase 0 even when
    	// this handler is reused.
    	phaseIndex = 0;
        nm15GetNodeCapabilityHandler.start();
        return 0;
    }

    @Override
    public int handleEvent(Object unknown, Throwable e) {
        switch ( phaseIndex ) {
        case 0:
            // A null result from the NM 1.5 handler starts an empty capability set rather than
            // failing.
            if ( unknown == null ) {
            	nodeCaps = new NodeCapabilities();
            }
            else {
            	nodeCaps = (NodeCapabilities) unknown;
            }
            // Power capabilities from the NM 1.5 result are dropped here; later phases add each
            // back only after their own query confirms it.
            nodeCaps.removeCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
            nodeCaps.removeCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            nodeCaps.removeCapability(NodeCapabilityType.POWER);
            nodeCaps.addCapability(NodeCapabilityType.IDRAC_SNMP_EVENT);
            // Inband capabilities are merged only when address, user, password and OS type are all
            // non-empty.
            if ( pluginInstance.inbandAddress.length() > 0 && pluginInstance.inbandUser.length() > 0 && pluginInstance.inbandPassword.length() > 0 && pluginInstance.inbandOsType.length() > 0 ) {
                nodeCaps.addCapabilities(pluginInstance.inbandCommand.getNodeCapabilities());
            }
            try {
                // Sensor configs are cached on the command executor, so the list is loaded only
                // when no earlier call has stored one.
                SensorConfig[] configList = commandExecutor.getSensorConfigs();
                if (configList == null) {
                	// The lookup name is built from the PluginMgmt class name by replacing its
                	// trailing package and class part.
                	configList = commandExecutor.ipmi.getSensorConfigList(PluginMgmt.class.getName().replace("intf.plugin.PluginMgmt", "plugin.dellIdrac7Plugin"), commandExecutor.getModel(), commandExecutor.ipmi.getManufacturerId(), commandExecutor.ipmi.getProductId());
                	commandExecutor.setSensorConfigs(configList);
                }
                if ( commandExecutor.ipmi.isSensorExisting(NodeCapabilityType.MONITORING_SENSOR, configList) ) {
                    nodeCaps.addCapability(NodeCapabilityType.MONITORING_SENSOR);
                }
                if ( commandExecutor.ipmi.initTempHealthMonitor() ) {
                    nodeCaps.addCapability(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR);
                }
                if ( commandExecutor.ipmi.initFanFailureMonitor() ) {
                    nodeCaps.addCapability(NodeCapabilityType.FAN_SPEED_MONITORING);
                }
                if ( commandExecutor.ipmi.initComponentHealthMonitor(commandExecutor.getModel()) ) {
                    nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
                }
            }
            catch ( Exception e1 ) {
                // Any sensor detection failure is only traced; capabilities added before the
                // failure stay and the chain goes on.
                PluginLogger.trace("Detect sensor failed with exception: " + e1.getMessage());
            }
            if ( commandExecutor.getSystemType() == IdracSystemType.DELL_12G_BLADE ) {
            	// Set before the request because its reply is handled in case 1.
            	phaseIndex = 1;
                try {
    				commandExecutor.getPowerConsumptionData(this);
    			} catch (PluginIllegalArgumentException e1) {
    	            PluginLogger.error( "fail to query power consumption data with exception: " + e1.getMessage() );
    	            // A request rejected at once ends the chain here, reporting what has been
    	            // gathered.
    	            externalEventHandler.handleEvent(nodeCaps, null);
    			}
                break;
            }
        	try {
        		phaseIndex = 2;
                commandExecutor.getPSUInfo(this);
    		} catch (PluginIllegalArgumentException e1) {
                PluginLogger.error( "This platform does not support power monitoring " + ip + " because fail to get PSU Info " + e1.getMessage());
    			externalEventHandler.handleEvent(nodeCaps, null);		}
            break;

        case 1:
            // Any error ends the chain without POWER; the completion code only selects which
            // warning is logged, and codes not listed log nothing extra.
            if ( e != null ) {
            	PluginLogger.error("[" + ip + "], fail to get power consumption data, exception: " + e.toString());
            	if ( e instanceof PluginOperationFailedException ) {

            	    byte errorCode = ((PluginOperationFailedException) e).getOperationFailureCompletionCode();
            	    switch (errorCode) {

            	    case -63:
            	        PluginLogger.warn("power monitoring capability is not available, error code:" + errorCode);
            	        break;
            	    case -53:
            	        PluginLogger.warn("invalid entity id and/or entity instance is provided, error code:" + errorCode);
            	        break;
            	    case 111:
                        PluginLogger.warn("power monitoring capability is available but not licensed, error code:" + errorCode);
                        break;
            	    case -1:
                        PluginLogger.warn("internal error for retrieve power consumption, error code:" + errorCode);
                        break;
            	    default:
            	        break;
                    }
            	}

            	externalEventHandler.handleEvent(nodeCaps, null);
                return 0;
            }
            else
            {
                nodeCaps.addCapability(NodeCapabilityType.POWER);
            }
            // The blade path and the PSU path both continue with the domain 1 capability query.
            phaseIndex = 3;
            nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 1, this);
            break;

        case 2:
            if ( e != null ) {
                PluginLogger.error("[" + ip + "], exception: " + e.toString());
                externalEventHandler.handleEvent(nodeCaps, null);
                return 0;
            }
            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) unknown;
            byte[] data = ipmiPayloadRes.getAddData();
            // At least 11 bytes are needed because bytes 0 and 7 are read; a shorter or missing
            // payload reports the current capabilities and stops.
            if ( data == null || data.length < 11 ) {
                PluginLogger.error("the data length is not expected, expected length 11, , gotten length:" + (data == null ? 0 : data.length) + " " + ip);
    		    externalEventHandler.handleEvent(nodeCaps, null);
                break;
            }
            if ( 5 != data[0] ) {
                PluginLogger.error("the selector is not expected, expected selector:5, gotten selector:" + data[0] + " " + ip);
    		    externalEventHandler.handleEvent(nodeCaps, null);
                break;
            }

            // Bit 0x10 of byte 7 decides power support: 0x30 has it set and adds POWER, while 0x20
            // does not and ends the chain.
            if ( (data[7] & 0x10) == 0 ) {
                debugPrint( "This platform does not support power monitoring " + ip);
                externalEventHandler.handleEvent(nodeCaps, null);
                break;
            }
            else {
                nodeCaps.addCapability(NodeCapabilityType.POWER);
            }
            phaseIndex = 3;
            nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 1, this);
            break;

        case 3:
            // An error or a reply of unexpected length falls back to a CPU power measurement in
            // phase 4; a reply of the expected length goes on to the policy query in phase 9.
            if ( e != null ) {
            	phaseIndex = 4;
    			try {
    	        	commandExecutor.getCPUPowerMeasurement(this, -1);
				} catch (PluginIllegalArgumentException e1) {
	                // If the measurement request is rejected, the chain stops and the capabilities
	                // gathered so far are reported.
	                externalEventHandler.handleEvent( nodeCaps, null );
				}
                break;
            }

            ipmiPayloadRes = (IpmiPayloadResponse)unknown;
            if ( (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) ) {
                phaseIndex = 4;
    			try {
    	        	commandExecutor.getCPUPowerMeasurement(this, -1);
				} catch (PluginIllegalArgumentException e1) {
	                externalEventHandler.handleEvent( nodeCaps, null );
				}
                break;
            }
            phaseIndex = 9;
            nm20Commands.getNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId((byte) 1), (byte) 1, this);
            break;

        case 4:
            // CPU_POWER is added only when the first data byte is 0x0f; whatever the outcome, the
            // chain moves on to domain 2.
            if ( e == null && unknown != null ) {
            	ipmiPayloadRes = (IpmiPayloadResponse)unknown;
            	data = ipmiPayloadRes.getAddData();
                if ( data != null ) {
                	if ( (byte) 0x0f == data[0] ) {
                		nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
                	}
                }
            }
            phaseIndex = 5;
            nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);
            break;

        case 5:
            // Mirrors case 3 for domain 2: an error or unexpected length falls back to a memory
            // power measurement (phase 6), and otherwise the policy query runs (phase 10).
            if ( e != null ) {
            	phaseIndex = 6;
    			try {
    	        	commandExecutor.getMemoryPowerMeasurement(this, -1);
				} catch (PluginIllegalArgumentException e1) {
	                externalEventHandler.handleEvent( nodeCaps, null );
				}
                break;
            }

            ipmiPayloadRes = (IpmiPayloadResponse)unknown;
            if ( (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) ) {
                phaseIndex = 6;
    			try {
    	        	commandExecutor.getMemoryPowerMeasurement(this, -1);
				} catch (PluginIllegalArgumentException e1) {
	                externalEventHandler.handleEvent( nodeCaps, null );
				}
                break;
            }
            phaseIndex = 10;
            nm20Commands.getNodeManagerPolicy(nm20Commands.getPowerStatisticsPolicyId((byte) 2), (byte) 2, this);
            break;

        case 6:
            // Mirrors case 4 with MEM_POWER, then reads the first power policy id in phase 7.
            if ( e == null && unknown != null ) {
            	ipmiPayloadRes = (IpmiPayloadResponse)unknown;
            	data = ipmiPayloadRes.getAddData();
                if ( data != null ) {
                	if ( (byte) 0x0f == data[0] ) {
                		nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                	}
                }
            }
            phaseIndex = 7;
            nm15Commands.getNodeManagerPolicy(nm15Commands.powerPolicyIds[0], this);
            break;

        case 7:
            // Policy control is granted on success or on a PluginOperationFailedException whose
            // code differs from 111; any other exception type adds nothing.
            if ( e != null ) {
                if ( e instanceof PluginOperationFailedException ) {
                    byte completionCode = ((PluginOperationFailedException) e).getOperationFailureCompletionCode();
                    // 111: capability present but not licensed
                    if ( completionCode != (byte) 111 ) {
                        nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
                        nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
                    }
                }
            }
            else {
                nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
                nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            }
            // Set before the health request, whose reply is handled in case 8; a rejected request
            // reports at once.
            phaseIndex = 8;
           try {
        	   commandExecutor.getSystemHealth(this);
			} catch (PluginIllegalArgumentException e1) {
            	externalEventHandler.handleEvent( nodeCaps, null );
			}
            return 0;

        case 8:
            if ( e != null ) {
                PluginLogger.debug("query system health data failed with exception: " + e.toString());
                externalEventHandler.handleEvent( nodeCaps, null );
                break;
            }

            // MONITORING_HEALTH_CAPABILITY is added only when the reply passes the completion
            // check; either way this is the normal end of the chain.
            ipmiPayloadRes = (IpmiPayloadResponse)unknown;
            try {
                ipmiPayloadRes.verifySuccessfulCompletion();
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
            }
            catch ( PluginOperationFailedException ex ) {
                PluginLogger.debug("query system health data failed with exception: " + ex.toString());
            }

            externalEventHandler.handleEvent( nodeCaps, null );
            break;

        case 9:
            // A successful reply adds CPU_POWER only when its length is ianaIdBytesLen + 13; a
            // failure still adds it when the exception is exactly PluginOperationFailedException
            // with a code other than 111. Subclasses are ignored because of the getClass
            // comparison.
            if ( (e == null) && (unknown != null) ) {
            	ipmiPayloadRes = (IpmiPayloadResponse)unknown;
                data = ipmiPayloadRes.getAddData();
                if ( ipmiPayloadRes.getAddDataLength() == ianaIdBytesLen + 13 ) {
                	nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
                }
            }
            else {
                if ( (e != null) && (e.getClass() == PluginOperationFailedException.class) ) {
                    byte completionCode = ((PluginOperationFailedException) e).getOperationFailureCompletionCode();
                    if ( completionCode != (byte) 111 ) {
                    	nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
                    }
                }
            }
            // Rejoins the path taken after case 4, so both domain 1 branches reach the domain 2
            // query.
            phaseIndex = 5;
            nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);
            break;

        case 10:
            // Same checks as case 9, applied to MEM_POWER.
            if ( (e == null && unknown != null) ) {
            	ipmiPayloadRes = (IpmiPayloadResponse)unknown;
                data = ipmiPayloadRes.getAddData();
                if ( ipmiPayloadRes.getAddDataLength() == ianaIdBytesLen + 13 ) {
                	nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                }
            }
            else {
               if( (e != null) && (e.getClass() == PluginOperationFailedException.class) ) {
                    byte completionCode = ((PluginOperationFailedException) e).getOperationFailureCompletionCode();
                    if ( completionCode != (byte) 111) {
                    	nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                    }
                }
            }
            // Rejoins the path taken after case 6, so both domain 2 branches reach the power
            // policy read.
            phaseIndex = 7;
            nm15Commands.getNodeManagerPolicy(nm15Commands.powerPolicyIds[0], this);
            break;

        default:
            // Any phase without a case is a programming error, so it throws instead of silently
            // ending the chain.
            throw(new RuntimeException("Error. Should not reach here."));
        }
        return 0;
    }


}
