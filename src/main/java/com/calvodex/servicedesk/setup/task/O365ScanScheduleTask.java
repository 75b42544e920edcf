/*
 * Runs a scheduled O365 discovery scan for the account tied to the firing schedule, then stores
 * the outcome and sync times on that account. The schedule id from the task input is mapped to an
 * account id, and a nonzero id starts a sync whose returned JSON becomes the audit record. The
 * finally block runs after success or failure: it adds the last and next sync times from the
 * schedule data and saves the record with an UPDATE.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.servicedesk.setup.util.O365Util;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class O365ScanScheduleTask implements Task {
	
	static Logger logger = Logger.getLogger(O365ScanScheduleTask.class.getName());
	
	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO, "O365ScanScheduleTask Executed.");
		// Zero means no linked account; it stays zero if the lookup throws, and the finally block
		// still passes it to the save.
		long accountId = 0;
		long currScheduleId = 0;
		JSONObject auditJSON = new JSONObject();
		try {
			DataObject customScheduleDO = context.getTaskInputDO();
			// The cast expects SCHEDULE_ID in the Task_Input table to hold a Long.
			currScheduleId = (Long) customScheduleDO.getFirstValue("Task_Input","SCHEDULE_ID");
			accountId = O365Util.getInstance().getO365ConfigId(currScheduleId);
			if(accountId != 0){
				auditJSON = O365Util.getInstance().syncNowOperation(accountId);
			} else {
				logger.log(Level.INFO, "EXCEPTION : O365 discovery Scan has been scheduled without any O365 account.");
			}
		}catch (Exception e) {
			e.printStackTrace();
			// The failure status and message go into whatever audit JSON exists at that point, so
			// the save in the finally block records the failed run.
			auditJSON.put("status",new JSONObject().put("name","Failed"));
			auditJSON.put("scan_comments","O365 discovery failed : "+e.getMessage());
		}finally{
			try {
				DataObject dataObj = O365Util.getInstance().getO365ScheduleFullData(currScheduleId);
				// Parses stored schedule times into epoch milliseconds for the audit fields.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
				String previoursScanTime = null;
				if(dataObj != null && !dataObj.isEmpty() && dataObj.containsTable("Task_Input")){
					previoursScanTime = dataObj.getFirstValue("Task_Input", "SCHEDULE_TIME").toString();
					auditJSON.put("last_sync_time", sdf.parse(previoursScanTime).getTime());
				}
				if(dataObj != null && !dataObj.isEmpty() && dataObj.containsTable("Periodic")){
					// The next run is worked out from the Periodic settings, starting from the
					// previous schedule time.
					long nextScanTime = ScheduleUtil.calculateNextScheduleTime(dataObj, sdf.parse(previoursScanTime).getTime(), Boolean.FALSE);
					auditJSON.put("next_sync_time", nextScanTime);
				}
				O365Util.getInstance().saveO365Details("o365_account",auditJSON,"UPDATE",accountId);
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception occured while updating the O365 scanned data.");
				e.printStackTrace();
			}
		}
	}
	
	

	@Override
	public void stopTask() {
		logger.log(Level.INFO, "O365ScanScheduleTask Stopped");
	}

}
