/*
 * Collects health entries for a node in two phases and delivers them as one EntityHealthData
 * array. issueCommand resets phaseIndex to 0 and requests the health measurement. Phase 0 stores
 * each returned component entry and derives a SYSTEM entry that turns to ERROR if any component
 * reports ERROR, then calls getSystemHealth. Phase 1 decodes the status byte of that reply,
 * falling back to the derived entry, and fires the callback. The callback never receives an error;
 * failures only shorten the list.
 */
package mirerel;

import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper.HEALTHSTATUS;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracHandlerBase;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class Dell12GGetHealthDataHandler extends IdracHandlerBase {

	private ArrayList<EntityHealthData> entityHealthDatas = new ArrayList<EntityHealthData>();
	private int phaseIndex;
	/**
	 * Stays null when phase 0 failed or returned no components, and then phase 1 has no fallback
	 * SYSTEM entry to add.
	 */
	private EntityHealthData inferredHealth = null;

	public Dell12GGetHealthDataHandler(NodeCommEventHandler eventHandler, IdracCommandExecutor commandExecutor) {
		super(eventHandler, commandExecutor);
	}

	@Override
	public int handleEvent(Object unknown, Throwable e) {
		switch (phaseIndex) {
		case 0: {
			if (e != null) {
				// A failed first phase is skipped rather than reported, so the system health query
				// still runs.
				phaseIndex++;
				try {
					commandExecutor.getSystemHealth(this);
				} catch (PluginIllegalArgumentException ex) {
					// If the second request cannot be sent, the callback gets the collected list
					// at once, without the inferred entry.
					scheduleUserCallback(userCallback, entityHealthDatas.toArray(new EntityHealthData[0]), null);
				}
				return 0;
			}

			EntityHealthData[] componentHealth = (EntityHealthData[])unknown;
			if ( componentHealth.length > 0 ) {
				inferredHealth = new EntityHealthData(Component.SYSTEM.name(), HEALTHSTATUS.NORMAL.name(), "OK");
				for (EntityHealthData data:componentHealth) {
					entityHealthDatas.add(data);
					if ( data.getStatus().equals(HEALTHSTATUS.ERROR.name()) ) {
						inferredHealth.setStatus(HEALTHSTATUS.ERROR.name());
						inferredHealth.setDesc("Not OK");
					}
				}
			}
			phaseIndex++;
			try {
				commandExecutor.getSystemHealth(this);
			} catch (PluginIllegalArgumentException ex) {
				scheduleUserCallback(userCallback, entityHealthDatas.toArray(new EntityHealthData[0]), null);
			}
			break;
		}
		case 1: {
			if (e != null) {
				if ( inferredHealth != null )
					entityHealthDatas.add(inferredHealth);
				scheduleUserCallback(userCallback, entityHealthDatas.toArray(new EntityHealthData[0]), null);
				return 0;
			}

			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) unknown;

			try { // Check health from health subsystem
				ipmiPayloadRes.verifySuccessfulCompletion();

				// An empty successful reply ends here without adding the inferred entry.
				if (ipmiPayloadRes.getAddDataLength() < 1) {
					scheduleUserCallback(userCallback, entityHealthDatas.toArray(new EntityHealthData[0]), null);
					return 0;
				}

				byte[] data = ipmiPayloadRes.getAddData();
				// Bit 0 wins over bit 1, so a status byte of 0x03 yields NORMAL. The inferred
				// entry is used only when neither bit is set.
				if ((data[0] & 0x1) == 0x1) {
					entityHealthDatas.add(new EntityHealthData(Component.SYSTEM.name(),
							HEALTHSTATUS.NORMAL.name(), HEALTHSTATUS.NORMAL.name()));
				} else if ((data[0] & 0x2) == 0x2) {
					entityHealthDatas.add(new EntityHealthData(Component.SYSTEM.name(),
							HEALTHSTATUS.ERROR.name(), HEALTHSTATUS.ERROR.name()));
				} else if ( inferredHealth != null )
					entityHealthDatas.add(inferredHealth);
			} catch (PluginOperationFailedException ex) {
				// A non-successful completion is handled like an unknown status, so the inferred
				// entry is used in its place.
				if ( inferredHealth != null )
					entityHealthDatas.add(inferredHealth);
			}

			scheduleUserCallback(userCallback, entityHealthDatas.toArray(new EntityHealthData[0]), null);
			break;
		}
		// Any event that arrives after phase 1 is ignored.
		default:
			break;
		}
		return 0;
	}

	public void issueCommand() throws PluginIllegalArgumentException {
		phaseIndex = 0;
		commandExecutor.ipmi.getMeasurement(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY, this);
	}
}
