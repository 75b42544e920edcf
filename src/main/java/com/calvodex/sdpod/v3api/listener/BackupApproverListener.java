/*
 * Runs after a backup-approver configuration is added or updated: it notifies users, then moves
 * pending approvals. If the config has just been cancelled, approvals go back to the original
 * user; if moving was requested and has not been done yet, they go to the backup. The thread-local
 * helpdesk and user context is set from the request when the request carries a helpdesk id, and
 * the helpdesk is then read back for the job input. When the job scheduler is running, the move is
 * queued as a one-time approval notification job; otherwise it runs inline. Every exception is
 * logged and none escapes afterDBEvent.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackupApproverListener implements EntityListener {
	private static Logger logger = Logger.getLogger(BackupApproverListener.class.getName());
	
	/**
	 * Nothing is done before the write; all handling needs the stored entity and its diff.
	 */
	public void beforeDBEvent(EntityEvent event) throws Exception {}
	
	public void afterDBEvent(EntityEvent event) throws Exception {
		if(event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
			APIRequest apiRequest = event.request;
			// With a helpdesk id on the request, the thread context is set from it, with the
			// requesting user and validation not skipped; without one, whatever context the thread
			// already holds is used.
			if(apiRequest.getTransientValue("current_helpdesk_id") != null){
				MDHThreadLocal.setHelpdeskId((Long) apiRequest.getTransientValue("current_helpdesk_id"));
				MDHThreadLocal.setUserId(apiRequest.userId);
				MDHThreadLocal.setUserSkipValidation(false);
			}
			// Read after the optional set above, so the queued job gets the helpdesk of the
			// context now in force.
			Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
			MDHThreadLocal.getUserId();
			try {
				EntityBeanObject entityBean = event.new_beanobj;
				// Notification failures are caught on their own so they cannot stop the approval
				// move below.
				try {
					BackupApproverUtil.getInstance().notifyUsersForBackupConfig(entityBean);
				}
				catch(Exception ex){
					logger.log(Level.SEVERE, "Exception while notifying users for backupconfig", ex);
				}
				// A change to is_cancelled takes precedence: when that field is in the diff, the
				// move-to-backup branch is skipped even if the new value is false.
				if(event.differingValues != null && event.differingValues.containsKey("is_cancelled")) {
					FieldDiff fieldDiff = event.differingValues.get("is_cancelled");
					// Only a change to true reverses the move; a null new value counts as not
					// true.
					if(Boolean.TRUE.equals(fieldDiff.getNewValue())) {
						logger.log(Level.INFO,"Moving pending approvals back to original approver");
						// With the scheduler up, the reversal is deferred to a job whose input
						// records the helpdesk, both user ids and the operation "_cancel".
						if(JobScheduler.isJobSchedulerRunning()) {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("ENTITY_NAME", "BackUp_Approver_Config");
							JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
							jobInputObjectStore.addObject("helpdeskId", currHelpdeskId);
							jobInputObjectStore.addObject("userId", entityBean.getEntityBeanObject("user").getId());
							jobInputObjectStore.addObject("backupUserId", entityBean.getEntityBeanObject("backup_user").getId());
							jobInputObjectStore.addObject("operation", "_cancel");
							MultiLevelApprovalUtil.getInstance().persistJobInputObjectStore(jsonObject, jobInputObjectStore);
							JobInput jobInput = new JobInput(jsonObject);
							JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
						}
						else {
							// Inline fallback passes the backup user first and the original user
							// second, the reverse of the config's direction.
							BackupApproverUtil.getInstance().movePendingApprovalsToAppropriateApprover(entityBean.getEntityBeanObject("backup_user").getId(), entityBean.getEntityBeanObject("user").getId());
						}
					}
				}
				else if(!(entityBean.getBoolean("is_pending_approvals_moved")) && entityBean.getBoolean("move_pending_approvals")){
					// Reached only when is_cancelled did not change; approvals move once, while
					// is_pending_approvals_moved is still false and move_pending_approvals is set.
					logger.log(Level.INFO,"Moving pending approvals to backup approver...");
					if(JobScheduler.isJobSchedulerRunning()) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("ENTITY_NAME", "BackUp_Approver_Config");
						JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
						jobInputObjectStore.addObject("helpdeskId", currHelpdeskId);
						jobInputObjectStore.addObject("userId", entityBean.getEntityBeanObject("user").getId());
						// The add job carries the config id and its from time in place of the
						// backup user id.
						jobInputObjectStore.addObject("configId", entityBean.getId());
						jobInputObjectStore.addObject("from", entityBean.getDateTimeValue("from"));
						jobInputObjectStore.addObject("operation", "add");
						MultiLevelApprovalUtil.getInstance().persistJobInputObjectStore(jsonObject, jobInputObjectStore);
						JobInput jobInput = new JobInput(jsonObject);
						JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
					}
					else {
						// Inline fallback with the same config id, user and from time the job
						// would get.
						BackupApproverUtil.getInstance().movePendingIfRequired(entityBean.getId(), entityBean.getEntityBeanObject("user").getId(), entityBean.getDateTimeValue("from"));
					}
				}
			}
			catch(Exception ex) {
				// A failure while moving or queuing is logged only; the entity change is not
				// reported as failed from here.
				logger.log(Level.SEVERE,"Moving pending approvals failed!", ex);
			}
		}
	}
	
	/**
	 * No notification is asked for when deleting this entity fails.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
