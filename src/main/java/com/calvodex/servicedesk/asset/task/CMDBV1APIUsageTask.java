/*
 * Checks whether any endpoint matching the CMDB v1 URL patterns in ExternalAPIUsage was used in
 * the last 14 days and stores the answer as the CMDB_V1_API_USAGE global config value. The check
 * runs in the constructor, so it happens each time an instance is created; executeTask and
 * stopTask do nothing. When a recent use is found, matching UserPersonalize rows are also deleted.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMDBV1APIUsageTask implements Task {
	Logger logger = Logger.getLogger(CMDBV1APIUsageTask.class.getName());

	public CMDBV1APIUsageTask() {
		// Any exception is logged and the task ends. One raised before an update leaves the stored
		// value as it was.
		try {
			logger.log(Level.INFO, "CMDBV1APIUsageTask's executeTask invoked");

			Date date = new Date();
			// 14 days is 1,209,600,000 ms, which still fits in an int before it is subtracted from
			// the long time.
			long time = date.getTime() - 14*24*60*60*1000;

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExternalAPIUsage"));

			// A row is checked if its URL matches any one of the five patterns.
			Criteria criteria = new Criteria(Column.getColumn("ExternalAPIUsage", "URL"), "/api/cmdb/*", QueryConstants.LIKE);
			criteria = criteria.or(new Criteria(Column.getColumn("ExternalAPIUsage", "URL"), "*assetci*", QueryConstants.LIKE));
			criteria = criteria.or(new Criteria(Column.getColumn("ExternalAPIUsage", "URL"), "*workstationci*", QueryConstants.LIKE));
			criteria = criteria.or(new Criteria(Column.getColumn("ExternalAPIUsage", "URL"), "*virtual_host*", QueryConstants.LIKE));
			criteria = criteria.or(new Criteria(Column.getColumn("ExternalAPIUsage", "URL"), "*virtual_machine*", QueryConstants.LIKE));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("ExternalAPIUsage", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("ExternalAPIUsage", "LAST_USED_TIME"));
			selectQuery.addSelectColumn(Column.getColumn("ExternalAPIUsage", "URL"));
			
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		
			Iterator iterator = dataObject.getRows("ExternalAPIUsage");
			Boolean isCMDBV1APIUsed = false;
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				String stringDate = row.getString("LAST_USED_TIME");
				// LAST_USED_TIME is read as text in the form java.util.Date.toString produces,
				// parsed with an English locale so day and month names match whatever the server
				// locale is.
				SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
				Date lastUsedDate = f.parse(stringDate);
			
			    // The first recently used row decides the outcome, and break stops the scan, so
			    // later rows are not parsed.
			    if(lastUsedDate.getTime() > time) {
					logger.log(Level.INFO, "CMDBV1 API is used");
					isCMDBV1APIUsed = true;
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_V1_API_USAGE", "CMDB", "true");
					Criteria deleteCriteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "CMDB_V1_API_USAGE*", QueryConstants.LIKE);
					// Removes user personalization rows whose key matches CMDB_V1_API_USAGE*, only
					// when recent usage is found.
					DataAccessUtil.getInstance().delete(deleteCriteria);
					break;
				}
			}
			// Reached with false when no rows match or none is recent, so an empty table also
			// stores false.
			if(!isCMDBV1APIUsed) {
				logger.log(Level.INFO, "CMDBV1 API is not used");
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_V1_API_USAGE", "CMDB", "false");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in CMDBV1APIUsageTask", e);
		}
	}
	
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
}
