package mirerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.infrastructure.security.Base64Utils;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.Date;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracSystemType;
import ni.inband.InbandCommandInstance;
import ni.nmlib.Nm20Commands;
import ni.snmplib.DellSNMPEventFilter;
import ni.snmplib.SnmpTrapParser;

import nm20plugin.Nm20GetPowerMeasurementHandler;
import nm20plugin.PluginNm20Impl;

/**
 * This plugin is designed for Dell 12G systems that have Monolithic iDRAC. 
 * The interfaces exposed by this plugin are almost same as PluginNm20, except the following interfaces.
 * <ul><li><code>setNodePowerControlPolicy(NodeCommEventHandler,ControlPolicy)</code>
 * <li><code>setNodePowerControlPolicyEx(NodeCommEventHandler,ControlPolicy,StatisticsDomainId)</code>
 * <li><code>removeNodePowerControlPolicyEx(NodeCommEventHandler,StatisticsDomainId)</code>
 * <li><code>getNodeCPUPowerMeasurement(NodeCommEventHandler)</code>
 * <li><code>getNodeMemoryPowerMeasurement(NodeCommEventHandler)</code>
 * <li><code>getNodePowerMeasurementEx(NodeCommEventHandler,StatisticsDomainId)</code>
 * <li><code>setPowerSamplingPeriodEx(NodeCommEventHandler,int,StatisticsDomainId)</code>
 * <li><code>getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler,StatisticsDomainId)</code>
 * </ul>
 * besides, we add the interfaces as following:
 * <ul><li><code>setNodeLocationInfo(NodeCommEventHandler,LocationInfo)</code>
 * <li><code>getNodePowerDrawRange(NodeCommEventHandler,StatisticsDomainId)</code></ul>
 *
 */
public class MireRelImpl extends PluginNm20Impl {
    
    /**
     * Created in the constructor over the same IPMI session that nmCommands uses, so every iDRAC
     * command shares that session's connection and authentication.
     */
    public IdracCommandExecutor idracCommand;
    
    public MireRelImpl() {
        super();
        // The system type passed here is reported back by getSystemType(), which the power
        // measurement handler and the location sequence use to choose their behaviour.
        idracCommand = new IdracCommandExecutor(nmCommands.getIpmiInstance(), IdracSystemType.DELL_12G_MONOLITHIC);
    }

        
    /**
     * Opens the IPMI session only if one is not already open, then sets credentials and the Node
     * Manager policy ids, optionally opens the in-band SSH channel, and finally starts the
     * asynchronous connect sequence.
     */
    public void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException,
            PluginInitializationException {
        // check the passed callback
        if(nceh == null) {
            // A null callback is reported as an unsupported operation here, not as an illegal
            // argument, even though only PluginIllegalArgumentException is declared.
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
        
        // Skipping init when already connected means a repeated connect reuses the existing
        // session instead of binding a second one.
        if(nmCommands.getConnectionState() == false) {
            try {
                nmCommands.getIpmiInstance().init(super.bmcIp, RMCP_PORT);
                nmCommands.getIpmiInstance().setTimeout(timeout);
            } catch (PluginInitializationException e) {
                throw e;
            }
        }

        try{
            // AUTO lets the IPMI layer pick the cipher suite; otherwise only suites 0, 1, 2, 3 and
            // 17 are accepted and passed on as an integer, and any other text fails before
            // anything is sent.
            if(ipmiCipherSuite.equalsIgnoreCase("AUTO")){
                nmCommands.getIpmiInstance().setAuthenticationParams(bmcIp, userName, password, bmcKey);
            } else if(ipmiCipherSuite.equalsIgnoreCase("0") || ipmiCipherSuite.equalsIgnoreCase("1") ||
                    ipmiCipherSuite.equalsIgnoreCase("2") || ipmiCipherSuite.equalsIgnoreCase("3") || 
                    ipmiCipherSuite.equalsIgnoreCase("17") ){
                nmCommands.getIpmiInstance().setAuthenticationParams(bmcIp, userName, password, bmcKey, Integer.parseInt(ipmiCipherSuite));
            } else {
                throw new PluginIllegalArgumentException("Invalid ipmi sipher suite :" + ipmiCipherSuite);
            }
        }catch (PluginIllegalArgumentException e){
            throw e;
        }

        // These policy ids must be set before the connect handler starts, because the later
        // statistics, sampling and removal handlers read them from nmCommands.
        nmCommands.powerPolicyIds[0] = 1; 
        nmCommands.powerPolicyIds[1] = 1;
        nmCommands.powerStatisticsPolicyId = 2;
        // The cast keeps the value in one byte: 129 becomes -127 as a signed byte, which is 0x81
        // on the wire.
        nmCommands.thermalPolicyId = (byte)129; 

        ((Nm20Commands)nmCommands).cpuPowerStatisticsPolicyId = 10;
        ((Nm20Commands)nmCommands).memoryPowerStatisticsPolicyId = 0xB;
        
        // The in-band channel is only attempted when all four settings are non-empty; if any one
        // is empty, in-band setup is skipped without any error.
        if ((inbandAddress.length() > 0)&&(inbandUser.length() > 0)&&(inbandPassword.length() > 0)&&(inbandOsType.length() > 0))
        {
            // An OS type string that matches none of the four known values stays UNKNOW and is
            // still passed to createInstance.
            InbandOSType osType = InbandOSType.UNKNOW;
            
            if (inbandOsType.equalsIgnoreCase(InbandOSType.WINDOWS.value())){
                osType = InbandOSType.WINDOWS;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.LINUX.value())) {
                osType = InbandOSType.LINUX;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.XEN.value())) {
                osType = InbandOSType.XEN;
            } else if (inbandOsType.equalsIgnoreCase(InbandOSType.ESX.value())) {
                osType = InbandOSType.ESX;
            }
            
            inbandCommand = InbandCommandInstance.createInstance(osType, 
                                                                 inbandAddress,
                                                                 inbandUser, 
                                                                 inbandPassword);
            inbandCommand.setPort(inbandSshPort);
            inbandCommand.connect(nceh, false);
        }
        
        // This is started last so that it runs with the cipher suite, policy ids and in-band
        // channel already in place; results arrive through nceh.
        Dell12GMonolithicConnectHandler dell12GMonolithicConnectHandler =
                new Dell12GMonolithicConnectHandler(nceh, idracCommand, nmCommands);
        dell12GMonolithicConnectHandler.start();
        
    }

    public void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        (new Dell12GMonolithicGetSysInfoHandler(nceh, idracCommand, this)).issueCommand();
    }

    public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info)
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        if (info == null) {
            throw new PluginIllegalArgumentException("Location info is null");
        }
        
        // Each location name may be null; only non-null names are limited to 128 characters. The
        // room name is not checked here, although the set sequence still sends it.
        if ( (info.dataCenterName != null && info.dataCenterName.length() > 128)
             || (info.aisleName != null && info.aisleName.length() > 128)
             || (info.rackName != null && info.rackName.length() > 128)
             || (info.chassisName != null && info.chassisName.length() > 128)) {
            throw new PluginIllegalArgumentException("The Location name string exceeds 128 characters!");
        }
        
        if (info.rackSlot < 0) {
            throw new PluginIllegalArgumentException("Rack Slot number should not be negative!");
        }
             
        (new Dell12GMonolithicSetLocationInfoHandler(info, nceh, idracCommand, this)).issueCommand();
    }

    public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId) 
            throws PluginIllegalArgumentException {
        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        // Only the entire-platform domain is supported; for any other domain the callback receives
        // an unsupported-operation exception and this method returns normally.
        if (domainId != StatisticsDomainId.ENTIRE_PLATFORM) {
            unSupportFunction(nceh);
            return;
        }
        
        (new Dell12GMonolithicGetNodePowerDrawRangeHandler(nceh, idracCommand, this)).issueCommand();
    }

    /**
     * Sets the sampling period of the entire platform power statistics.
     * @param nceh  Reference to callback
     * @param samplingPeriod   Sampling period of power statistics
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void setPowerSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod)
            throws PluginIllegalArgumentException {
        
        if(nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        Dell12GSetPowerSamplingPeriodHandler dell12GSetPowerSamplingPeriodHandler = 
                new Dell12GSetPowerSamplingPeriodHandler(samplingPeriod, nceh, nmCommands);
        dell12GSetPowerSamplingPeriodHandler.start();
    }

    /**
     * Get power reading data.
     * <p>Block/NonBlock Mode: NonBlock
     * @param nceh  Reference to callback
     * @throws PluginUnsupportedOperationException is thrown if null event handler passed
     */
    public void getNodePowerMeasurement(NodeCommEventHandler nceh) 
            throws PluginIllegalArgumentException {
        if(nceh == null) {
            throw new PluginUnsupportedOperationException("event handler is null");
        }

        Dell12GGetPowerMeasurementHandler dell12GGetPowerMeasurementHandler = 
                new Dell12GGetPowerMeasurementHandler(nceh, nmCommands, idracCommand.getSystemType());
        dell12GGetPowerMeasurementHandler.start();
    }

    /**
     * This method requests the CPU Power Statistics through Node Manager. If that fails,
     * the data is requested with an iDRAC command instead.
     * @param   nceh       Reference to callback
     * @throws PluginUnsupportedOperationException is thrown if null handler is passed
     */
    public void getNodeCPUPowerMeasurement(NodeCommEventHandler nceh) 
            throws PluginIllegalArgumentException {
        if(nceh == null) {
            throw new PluginUnsupportedOperationException("event handler is null");
        }        

        // First asks Node Manager for the CPU domain statistics; a success is passed straight
        // through, and any failure starts the iDRAC CPU command instead, so the caller never sees
        // the Node Manager error.
        class WrapperHandler implements NodeCommEventHandler {
            NodeCommEventHandler handler;
            MireRelImpl node;
            WrapperHandler(NodeCommEventHandler nceh, MireRelImpl node) {
                handler = nceh;
                this.node = node;
            }
            public int handleEvent(Object unknown, Throwable e) {
                if(e == null) {
                    handler.handleEvent(unknown, e);
                } else {
                    PluginLogger.trace(bmcIp + "start get cpu power data with Idrac command");
                    // This uses the caller's handler, not this wrapper, so a failure of the iDRAC
                    // fallback reaches the caller and cannot start another fallback.
                    Dell12GGetCPUPowerMeasurementHandler dell12GGetCPUPowerMeasurementHandler = 
                            new Dell12GGetCPUPowerMeasurementHandler(handler, idracCommand, node);
                    try {
                        dell12GGetCPUPowerMeasurementHandler.issueCommand();
                    } catch (PluginIllegalArgumentException e1) {
                        handler.handleEvent(null, e1);
                    }
                }
                return 0;
            }
        };
        
        WrapperHandler wrapper = new WrapperHandler(nceh, this);
        Nm20GetPowerMeasurementHandler nm20Handler = new Nm20GetPowerMeasurementHandler(domainId_1, wrapper, (Nm20Commands)nmCommands);
        nm20Handler.start();

    }
    
    /**
     * This method requests the Memory Power Statistics through Node Manager. If that fails,
     * the data is requested with an iDRAC command instead.
     * @param   nceh  Reference to callback
     * @throws PluginUnsupportedOperationException is thrown if null handler is passed
     */
    public void getNodeMemoryPowerMeasurement(NodeCommEventHandler nceh) 
            throws PluginIllegalArgumentException {
        if(nceh == null) {
            throw new PluginUnsupportedOperationException("event handler is null");
        }
        // Same fallback as the CPU case, but for the memory domain: a Node Manager failure is
        // replaced by the iDRAC memory command.
        class WrapperHandler implements NodeCommEventHandler {
            NodeCommEventHandler handler;
            MireRelImpl node;
            WrapperHandler(NodeCommEventHandler nceh, MireRelImpl node) {
                handler = nceh;
                this.node = node;
            }
            public int handleEvent(Object unknown, Throwable e) {
                if(e == null) {
                    handler.handleEvent(unknown, e);
                } else {
                    PluginLogger.trace(bmcIp + "start get memory power data with Idrac command");
                    Dell12GGetMemoryPowerMeasurementHandler dell12GGetMemoryPowerMeasurementHandler = 
                            new Dell12GGetMemoryPowerMeasurementHandler(handler, idracCommand, node);
                    try {
                        dell12GGetMemoryPowerMeasurementHandler.issueCommand();
                    } catch (PluginIllegalArgumentException e1) {
                        handler.handleEvent(null, e1);
                    }
                }
                return 0;
            }
        };
        
        WrapperHandler wrapper = new WrapperHandler(nceh, this);
        Nm20GetPowerMeasurementHandler nm20Handler = new Nm20GetPowerMeasurementHandler(domainId_2, wrapper, (Nm20Commands)nmCommands);
        nm20Handler.start();
    }
    
    /**
     * This interface will set the node power control policy.
     * @param nceh  Reference to callback
     * @param cp   specifies the control policy 
     * @throws PluginUnsupportedOperationException is thrown if null handler is passed
     */
    public void setNodePowerControlPolicy(NodeCommEventHandler nceh, ControlPolicy cp) 
            throws PluginIllegalArgumentException {
        if(nceh == null) {
            throw new PluginUnsupportedOperationException("event handler is null");
        }
        
        Dell12GSetNodePowerControlPolicyHandler dell12GSetNodeControlPolicyHandler = 
                new Dell12GSetNodePowerControlPolicyHandler(cp, nceh, nmCommands);
        dell12GSetNodeControlPolicyHandler.start();
    }
 
    /**
     * This interface will request node's capabilities.
     * @param nceh  Reference to callback
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void getNodeCapabilities(NodeCommEventHandler nceh) 
            throws PluginIllegalArgumentException {
        if(nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        Dell12GGetNodeCapabilitiesHandler dell12GGetNodeCapabilitiesHandler =
                new Dell12GGetNodeCapabilitiesHandler(this, nceh, idracCommand, nmCommands, bmcIp);
        dell12GGetNodeCapabilitiesHandler.start();
    }
    
    /**
     * This method reports an unsupported operation exception to the callback.
     * @param nceh  Reference to callback
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    private void unSupportFunction(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

        if(nceh == null) {
            throw new PluginIllegalArgumentException();
        }
        nceh.handleEvent(null, new PluginUnsupportedOperationException());
    }

    /**
    * This is get node power reading function. Depends on different domain, we expose different
    * statistics data. This method returns asynchronously.
     * @param nceh  Reference to callback
     * @param   domainId                    Domain id of the node
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
    */
    public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) 
            throws PluginIllegalArgumentException {
        // take different actions based on the domain ID
        if(domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            getNodePowerMeasurement(nceh);
        } else if (domainId == StatisticsDomainId.CPU) {
            getNodeCPUPowerMeasurement(nceh);
        } else if (domainId == StatisticsDomainId.MEMORY) {
            getNodeMemoryPowerMeasurement(nceh);
        } else {
            unSupportFunction(nceh);
        }
    }

    /**
     * This interface will returns a range of sampling values.
     * @param nceh  Reference to callback
     * @param domainId specifies the domain the client will interact with
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) 
            throws PluginIllegalArgumentException {
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            super.getAvailablePowerSamplingPeriodsEx(nceh, domainId);
        } else if (domainId == StatisticsDomainId.CPU || domainId == StatisticsDomainId.MEMORY) {
            
            // When Node Manager cannot report the periods for CPU or memory, the caller is given a
            // fixed range of 1 to 3600 instead of the error. A null nceh is passed to the parent,
            // and this wrapper then never calls back.
            class WrapperHandler implements NodeCommEventHandler {
                NodeCommEventHandler handler;
                
                WrapperHandler(NodeCommEventHandler nceh)
                {
                    this.handler = nceh;
                }
                
                public int handleEvent(Object unknown, Throwable e) {
                    
                    if (handler != null)
                    {
                        if(e == null)
                        {
                            handler.handleEvent(unknown, null);
                        } else {
                            SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
                            samplingPeriods[0] = new SamplingPeriod();
                            samplingPeriods[0].minVal = 1;
                            samplingPeriods[0].maxVal = 3600;
                            handler.handleEvent(samplingPeriods, null);
                        }
                    }
                    
                    return 0;
                }
            };
            
            WrapperHandler wrapper = new WrapperHandler(nceh);
            super.getAvailablePowerSamplingPeriodsEx(wrapper, domainId);
        } else if (domainId == StatisticsDomainId.INBAND) {
            // The in-band domain always reports the fixed 1 to 3600 range. There is no null check
            // on nceh before this call.
            SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
            samplingPeriods[0] = new SamplingPeriod();
            samplingPeriods[0].minVal = 1;
            samplingPeriods[0].maxVal = 3600;
            nceh.handleEvent(samplingPeriods, null);
        } else {
            unSupportFunction(nceh);
        }
    }

    /**
     * Sets the power sampling period of the given domain.
     * @param nceh  Reference to callback
     * @param samplingPeriod specifies the power sampling period
     * @param domainId specifies the domain the client will interact
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        
        // take different actions based on the domain ID
        if(domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            setPowerSamplingPeriod(nceh, samplingPeriod);
        } else if (StatisticsDomainId.CPU == domainId || StatisticsDomainId.MEMORY == domainId) {  
            
            byte domain;
            if (StatisticsDomainId.CPU == domainId)                
            {
                // CPU maps to domainId_1 and memory to domainId_2, matching the domains used by
                // the CPU and memory measurement requests.
                domain = domainId_1;
            } else {
                domain = domainId_2;
            }
            
            DellIdracSetPowerSamplingPeriodHandler dellIdracSetPowerSamplingPeriodHandler = 
                    new DellIdracSetPowerSamplingPeriodHandler(samplingPeriod, domain, nceh, (Nm20Commands)nmCommands);
            dellIdracSetPowerSamplingPeriodHandler.start();
            
        } else if (domainId == StatisticsDomainId.INBAND) {
            // For the in-band domain nothing is sent to the node; the callback is told true
            // straight away.
            nceh.handleEvent(true, null);
        } else {
            unSupportFunction(nceh);
        }
    }

    /**
     * Used for removing sampling period/stop power collection for NM policies
     * @param nceh  Reference to callback
     * @param domainId specifies the domain the client will interact with
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) 
            throws PluginIllegalArgumentException {  
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            removePowerSamplingPeriod(nceh);
        } else if (domainId == StatisticsDomainId.CPU || domainId == StatisticsDomainId.MEMORY) {
            super.removePowerSamplingPeriodEx(nceh, domainId);
        } else {
            unSupportFunction(nceh);
        }
    }

    /**
     * This interface will remove node Manager power statistics
     * @param nceh  Reference to callback
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void removePowerSamplingPeriod(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
        if(nceh == null)
        {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        Dell12GRemovePowerSamplingPeriodHandler dell12GRemovePowerSamplingPeriodHandler =
                new Dell12GRemovePowerSamplingPeriodHandler(nceh, nmCommands);
        dell12GRemovePowerSamplingPeriodHandler.start();
    }
    
    /**
     * This interface will set the node power control policy.
     * @param nceh  Reference to callback
     * @param cp  specifies the control policy
     * @param domainId specifies the domain the client will interact with
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        if(domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            setNodePowerControlPolicy(nceh, cp);
        } else {
            unSupportFunction(nceh);
        }
    }

    /**
     * This interface is used to remove any power limiting policy.
     * @param nceh  Reference to callback
     * @param domainId specifies the domain the client will interact with
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) 
            throws PluginIllegalArgumentException {
        
        if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
            // Only platform-wide power limiting policies can be removed; the parent class does the
            // removal.
            super.removeNodePowerControlPolicyEx(nceh, domainId);
        } else {
            unSupportFunction(nceh);
        }
    }

    /**
     * This function implements the platform event parsing for iDRAC system. Dell SNMP Traps
     * are parsed here; other events are passed to the IPMI parser.
     */
    public PlatformEventData parsePlatformEvent(byte[] rawEvent) throws PluginIllegalArgumentException {

        if (rawEvent == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        try {            
            // Every raw event is first tried as an SNMP trap. Any exception during parsing or
            // address lookup makes the method return null, so it does not fall through to the IPMI
            // parser.
            SnmpTrapParser parse = new SnmpTrapParser(rawEvent);
            
            // Dell traps selected by the filter are dropped.
            if (DellSNMPEventFilter.isDellSNMPTrap(parse.getEnterpriseID()))
            {
                if (DellSNMPEventFilter.dropTheTrap(parse.getEnterpriseID(), parse.getSpecificTrap()))
                {
                    // Returning null means no event is raised for this trap.
                    return null;
                }

                // Kept Dell traps get the current time and CUSTOM severity, and carry the whole
                // raw trap as Base64 so it can be decoded later.
                return new PlatformEventData(NodeCapabilityType.IDRAC_SNMP_EVENT, 
                                             new Date(), 
                                             SeverityLevel.CUSTOM,
                                             InetAddress.getByName(parse.getAgentAddr()),
                                             Base64Utils.base64Encode(rawEvent));
            }

        } catch (Exception e) {
            return null;
        }

        // Only reached when the data parsed as a trap but its enterprise id is not a Dell one.
        return nmCommands.getIpmiInstance().parsePlatformEvent(rawEvent);
    }
    
    /**
     * This is not supported in iDRAC system.
     * @param nceh  Reference to callback
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        // unSupportFunction throws if nceh is null and otherwise reports the error through the
        // callback.
        unSupportFunction(nceh);
    }
    
    /**
     * This is not supported in iDRAC system.
     * @param nceh  Reference to callback
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        unSupportFunction(nceh);
    }

    /**
     * Get all sensor data via SDR repository.
     * @param nceh  Reference to callback
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void getAllSensorData(NodeCommEventHandler nceh) 
            throws PluginIllegalArgumentException {

        if (nceh == null) {
            throw new PluginIllegalArgumentException("event handler is null");
        }

        nmCommands.getIpmiInstance().getSDRData(nceh);
    }
    
    /**
     * This API requests health data with an iDRAC command.
     * @param nceh  Reference to callback
     * @throws PluginIllegalArgumentException is thrown if null handler is passed
     */
    public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        
        if(nceh == null)
        {
            throw new PluginIllegalArgumentException("event handler is null");
        }        
        (new Dell12GGetHealthDataHandler(nceh, idracCommand)).issueCommand();
    }
}
