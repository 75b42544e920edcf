/*
 * Deletes old ErrorLog rows and their attachments in batches, based on retention settings in
 * global config. The run is skipped when CLEANUP_ERROR_LOG_LIMIT is negative. Otherwise one
 * Criteria on ErrorLog columns is built and used twice, first to remove attachment files and rows,
 * then to remove log rows. Both passes fetch up to BATCH_SIZE rows from offset 0, delete them, and
 * query again until nothing is returned.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorlogCleanupScheduleTask implements Task{
	private Logger logger = Logger.getLogger(ErrorlogCleanupScheduleTask.class.getName());
	/**
	 * Global-config keys and categories read by this task.
	 */
	public static final String ERRORLOG_CLEANUP_TASK = "ERRORLOG_CLEANUP_TASK";
	public static final String CLEANUP_ERROR_LOG_LIMIT = "CLEANUP_ERROR_LOG_LIMIT";
	public static final String CLEANUP_TASK = "CLEANUP_TASK";
	public static final String ERROR_RETAIN_DAYS = "ERROR_RETAIN_DAYS";
	public static final String BATCH_SIZE = "BATCH_SIZE";
	public void executeTask(TaskContext tc) {
		logger.log(Level.INFO, "ErrorlogCleanupScheduleTask inside executeTask()...");
		try {
			if(!isErrorlogCleanupEnabled()){
				logger.log(Level.INFO, " Errorlog Cleaning is disabled.");
				return;
			}
			// Any exception from the cleanup is logged here, and the completion message below is
			// still written.
			cleanErrorLogs();
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while executing ErrorlogCleanupScheduleTask", e);
		}
		logger.log(Level.INFO, "ErrorlogCleanupScheduleTask execution completed...");
	}

	private void cleanErrorLogs() throws Exception {
		Criteria deleteCriteria = getErrorLogCleanupCriteria();
		int batchCount =0;
		// Attachments go first because their query takes its filter from the joined ErrorLog
		// columns. Once the log rows were deleted, those columns would be NULL and the attachments
		// would no longer match.
		cleanUpErrorLogAttachments(deleteCriteria);
		SelectQuery query = new SelectQueryImpl(Table.getTable("ErrorLog"));
		// A missing or non-numeric value makes parseInt throw, which aborts the run. Zero or a
		// negative value falls back to 10000.
		int batchSize = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(BATCH_SIZE, ERRORLOG_CLEANUP_TASK));
		if(batchSize<=0) {
			batchSize = 10000;
		}
		query.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
		query.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
		query.addSelectColumn(Column.getColumn("ErrorLog", "TYPE"));
		query.setCriteria(deleteCriteria);
		// The range always starts at 0 because each pass deletes the rows it fetched, so running
		// the same query again returns the next batch in ascending ERRORLOGID order.
		DataAccessUtil.setRangeWithSort(query,new Range(0,batchSize),new SortColumn[]{new SortColumn(Column.getColumn("ErrorLog","ERRORLOGID"),true)});
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		while (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("ErrorLog")) {
			// Null criteria marks every ErrorLog row in this DataObject, which is only the fetched
			// batch; update then applies the deletes to the database.
			dataObject.deleteRows("ErrorLog",(Criteria) null);
			DataAccessUtil.getInstance().update(dataObject);
			dataObject = DataAccessUtil.getInstance().get(query);
			logger.log(Level.INFO, "Completed Deletion of ErrorLogs batchCount : "+batchCount);
			batchCount++;
		}
	}

	private void cleanUpErrorLogAttachments(Criteria deleteCriteria) throws Exception {
		logger.log(Level.INFO, "Inside cleanUpErrorLogAttachments");
		SelectQuery query = new SelectQueryImpl(Table.getTable("ErrorLogAttachments"));
		// The left join brings in the ErrorLog columns that the shared delete criteria filters on.
		query.addJoin(new Join("ErrorLogAttachments","ErrorLog",new String[]{"ERRORLOGID"},new String[]{"ERRORLOGID"},Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ErrorLogAttachments", "*"));
		query.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
		query.addSelectColumn(Column.getColumn("ErrorLog", "TYPE"));
		query.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
		query.setCriteria(deleteCriteria);
		int batchSize = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(BATCH_SIZE, ERRORLOG_CLEANUP_TASK));
		if(batchSize<=0) {
			batchSize = 10000;
		}
		DataAccessUtil.setRangeWithSort(query,new Range(0,batchSize),new SortColumn[]{new SortColumn(Column.getColumn("ErrorLogAttachments","ATTACHMENTID"),true)});
		int batchCount =0;
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		while(dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("ErrorLogAttachments")){
			final Iterator rowIterator = dataObject.getRows("ErrorLogAttachments");
			while (rowIterator.hasNext()) {
				final Row row= (Row)rowIterator.next();
				// The stored attachment is removed through AttachmentUtil before its
				// ErrorLogAttachments row is deleted below.
				AttachmentUtil.getInstance().deleteAttachments(row.getLong("ATTACHMENTID"),true);
				logger.log(Level.FINE, "ATTACHMENT ID to be deleted is " + row.getLong("ATTACHMENTID"));
			}
			dataObject.deleteRows("ErrorLogAttachments",(Criteria) null);
			DataAccessUtil.getInstance().update(dataObject);
			dataObject = DataAccessUtil.getInstance().get(query);
			logger.log(Level.INFO, "Completed Deletion of ErrorgLog attachments batchCount : "+batchCount);
			batchCount++;
		}
		logger.log(Level.INFO, "Completed Deletion ErrorlogAttachments");
	}

	/**
	 * Matches two cases. The first is non-"Error" or NULL-type entries older than
	 * CLEANUP_ERROR_LOG_LIMIT days, capped at 365. The second, added only when ERROR_RETAIN_DAYS
	 * is zero or more, is "Error" entries older than that many days, capped at 1825. For example,
	 * 30 and 400 delete non-errors older than 30 days and errors older than 400 days. A value of
	 * 2000 for ERROR_RETAIN_DAYS is treated as 1825.
	 */
	private Criteria getErrorLogCleanupCriteria() throws Exception{
		int notErrorTimeLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(CLEANUP_ERROR_LOG_LIMIT,CLEANUP_TASK));
		notErrorTimeLimit = Math.min(notErrorTimeLimit,365);
		/*Limiting the time period to one year maximum*/
		Criteria timeCriteria = new Criteria(Column.getColumn("ErrorLog","OCCURREDTIME"), DateTime.getMillisBeforeDays(notErrorTimeLimit),QueryConstants.LESS_THAN);
		Criteria notErrorCriteria = new Criteria(Column.getColumn("ErrorLog","TYPE"),"Error",QueryConstants.NOT_EQUAL);
		// NOT_EQUAL on its own would skip rows whose TYPE is NULL, so those rows are added
		// explicitly.
		Criteria nullCriteria = new Criteria(Column.getColumn("ErrorLog","TYPE"),null,QueryConstants.EQUAL);
		Criteria criteria = timeCriteria.and(notErrorCriteria.or(nullCriteria));

		int errorTimeLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(ERROR_RETAIN_DAYS,ERRORLOG_CLEANUP_TASK));
		errorTimeLimit = Math.min(errorTimeLimit, 1825);
		/*Limiting the time period to 5 years maximum*/
		if(errorTimeLimit>=0){
			Criteria errorCriteria = new Criteria(Column.getColumn("ErrorLog","TYPE"),"Error",QueryConstants.EQUAL);
			errorCriteria = errorCriteria.and(new Criteria(Column.getColumn("ErrorLog","OCCURREDTIME"),DateTime.getMillisBeforeDays(errorTimeLimit),QueryConstants.LESS_THAN));
			criteria = criteria.or(errorCriteria);
		}
		logger.log(Level.FINE,"ErrorLog Cleanup Criteria is :: {0}", criteria);
		return criteria;
	}

	/**
	 * Only a negative CLEANUP_ERROR_LOG_LIMIT disables the cleanup. A value of zero is enabled and
	 * selects every non-error entry older than the current time.
	 */
	private boolean isErrorlogCleanupEnabled() throws Exception{
		int limit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(CLEANUP_ERROR_LOG_LIMIT,CLEANUP_TASK));
		if(limit<0)
			return false;
		else
			return true;
	}

	public void stopTask() throws TaskExecutionException {
		logger.log(Level.INFO, "ErrorlogCleanupScheduleTask inside stopTask()...");
	}

}
