/*
 * On a remote installation, pulls SNMP configuration from the central server for every IT helpdesk
 * on a schedule. executeTask loads each helpdesk into MDHThreadLocal and runs syncSNMPCentralData
 * for it. Afterwards it resets the SNMP_SYNC_SCHEDULE flag and clears the thread local.
 * syncSNMPCentralData raises that flag, syncs unknown OIDs on every run, and syncs models and
 * fields only when the central timestamp differs from the stored remote one.
 * getNextScheduleForSNMPSync reads the next run time of the SnmpDataSyncSchedule schedule and
 * formats it for the current user.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.setup.util.SnmpConfigurationUtil;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SnmpDataSyncTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(SnmpDataSyncTask.class.getName());
	public void executeTask(TaskContext arg0) throws TaskExecutionException {
		// Installations that are not remote only log and do no syncing.
		if (AssetUtil.isRemote) {
			LOGGER.log(Level.SEVERE, "|----------------|\tGoing to start SNMP data sync from central\t|----------------|");
			Map helpdeskDetails = null;
			try {
				helpdeskDetails = MDHSettings.getInstance().getITPortals();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to fetch IT portals {0}", new Object[]{e});
			}
			// A failed getITPortals call leaves the map null, so the task ends without syncing any
			// helpdesk.
			if(helpdeskDetails == null) {
				LOGGER.log(Level.SEVERE, "|----------------|\tFailed to fetch IT helpdesks\t|----------------|");
				return;
			}
			Iterator keyObj = helpdeskDetails.keySet().iterator();
			while(keyObj.hasNext()) {
				// Each helpdesk has its own try, so a failure in one does not stop the rest.
				try {
					// Keys are cast to Long helpdesk IDs, and the later getHelpdesk() calls read
					// the helpdesk loaded here.
					MDHThreadLocal.loadHelpdeskDetails((Long)keyObj.next());
					SnmpDataSyncTask syncTask = new SnmpDataSyncTask();
					ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SNMP data sync","SNMP data sync from central server triggered via scheduler", "",2,4);
					syncTask.syncSNMPCentralData();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "FAILED TO RUN THE SYNC SCHEDULER PROPERLY {0}", new Object[]{e});
				} finally {
					try {
						// The flag is reset to "0" even when the sync threw, because
						// syncSNMPCentralData sets it to "1" first. Removing the thread local
						// afterwards stops the next helpdesk from inheriting this one.
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("SNMP_SYNC_SCHEDULE", "SNMP_SYNC", "0", MDHThreadLocal.getHelpdesk());
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception while marking SNMP sync scheduler status {0}", new Object[]{e});
					}
					MDHThreadLocal.remove();
				}
			}
		}else {
			LOGGER.log(Level.SEVERE, "|----------------|\tNo need to start SNMP data sync from central\t|----------------|");
		}
	}

	public void syncSNMPCentralData() throws Exception{
		
		// Marks a sync as running; executeTask's finally block clears the mark.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("SNMP_SYNC_SCHEDULE", "SNMP_SYNC", "1", MDHThreadLocal.getHelpdesk());
		
		// A stored value that is not numeric makes Long.valueOf throw, which ends the whole sync
		// before anything else runs.
		Long rModel = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOTE_SNMP_MODEL", "SNMP_SYNC"));
		Long rField = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOTE_SNMP_FIELD", "SNMP_SYNC"));
		JSONObject cSync = ExportImportUtil.getInstance().getSNMPCentralSyncData();
		// optLong gives 0 for an absent key, so a missing central value matches only a stored 0.
		Long cModel = cSync.optLong("CENTRAL_SNMP_MODEL");
		Long cField = cSync.optLong("CENTRAL_SNMP_FIELD");
		
		SnmpConfigurationUtil.getInstance().syncSNMPUnknownOIDs(); //synced without a model or field timestamp check
		boolean syncFailed = false;
		// Example: stored 1700 and central 1800 run syncSNMPModels and then store 1800. If
		// syncSNMPModels throws, 1700 stays, so the next run tries again.
		if(!cModel.equals(rModel)) {
			try {
				SnmpConfigurationUtil.getInstance().syncSNMPModels();
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("REMOTE_SNMP_MODEL", "SNMP_SYNC", cModel.toString(), MDHThreadLocal.getHelpdesk());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "FAILED TO RUN THE SYNC MODEL SCHEDULER PROPERLY {0}", new Object[]{e});
				syncFailed = true;
			}
		}else {
			LOGGER.log(Level.SEVERE, "CENTRAL-REMOTE SNMP_MODEL IN SYNC");
		}if(!cField.equals(rField)) {
			try {
				SnmpConfigurationUtil.getInstance().syncSNMPFields();
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("REMOTE_SNMP_FIELD", "SNMP_SYNC", cField.toString(), MDHThreadLocal.getHelpdesk());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception during a field sync {0}", new Object[]{e});
				syncFailed = true;
			}
		}else {
			LOGGER.log(Level.SEVERE, "CENTRAL-REMOTE SNMP_FIELD IN SYNC");
		}
		
		// The last sync time is written even after a failed model or field sync; syncFailed only
		// picks the log message.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("Last_SNMP_SYNC", "SNMP_SYNC", Long.toString(System.currentTimeMillis()), MDHThreadLocal.getHelpdesk());
		ServiceDeskUtil.getInstance().populateSystemLog("Scan", "SNMP data sync", syncFailed ? "SNMP data sync from central server completed with errors" : "SNMP data sync from central server completed successfully", "",2,4);
	}
	
	public static JSONObject getNextScheduleForSNMPSync() throws Exception {
		JSONObject responseJSON = new JSONObject();
		SelectQuery snmpDataSyncScheduleSq = new SelectQueryImpl(Table.getTable("Schedule"));
		String[] scheduleIdCol = {"SCHEDULE_ID"};
		// The left join keeps the schedule row even when it has no Task_Input row.
		snmpDataSyncScheduleSq.addJoin(new Join("Schedule", "Task_Input", scheduleIdCol, scheduleIdCol, Join.LEFT_JOIN));
		snmpDataSyncScheduleSq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "SnmpDataSyncSchedule", QueryConstants.EQUAL));
		snmpDataSyncScheduleSq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
		snmpDataSyncScheduleSq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
		snmpDataSyncScheduleSq.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
		snmpDataSyncScheduleSq.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));
		DataObject snmpDataSyncScheduleDO = DataAccessUtil.getInstance().get(snmpDataSyncScheduleSq);
		Long nextScheduleTime = snmpDataSyncScheduleDO.getFirstRow("Task_Input").getTimestamp("SCHEDULE_TIME").getTime();
		// A schedule time of 0 epoch milliseconds counts as no next run, so null is returned.
		if(nextScheduleTime == 0) {
			return null;
		}
		// The pattern comes from the date format set for the current user.
		SimpleDateFormat userDateFormat = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
		String nextSchedule = userDateFormat.format(nextScheduleTime);
		responseJSON.put("next_schedule_time", nextSchedule);
		return responseJSON;
	}
	
	/**
	 * Nothing to stop, because executeTask holds no resources between calls.
	 */
	public void stopTask() throws TaskExecutionException {

	}

}
