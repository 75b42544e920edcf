package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the approval work queued by the backup approver code: BackUp_Approving mails the approver
 * (email, subject, description); BackUp_Approver_Config moves the pending approvals to the backup
 * approver (operation add: configId, userId, from) or back to the approver (operation _cancel:
 * backupUserId, userId).
 */
public class ApprovalNotificationJobExecutor extends BaseJobExecutorImpl {

    private static final Logger LOGGER = Logger.getLogger(ApprovalNotificationJobExecutor.class.getName());

    public ApprovalNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    /** A value of the job's object store, or of its copy in the job input when the store lacks it. */
    private Object value(String key) {
        JobInputObjectStore store = jobInfoObject.getJobInputObjectStore();
        Object value = store == null ? null : store.getObject(key);
        JSONObject persisted = jobInfoObject.getJobInput().toJSONObject().optJSONObject("JOB_INPUT_OBJECT_STORE");
        return value != null ? value : persisted == null ? null : persisted.opt(key);
    }

    private Long longValue(String key) {
        Object value = value(key);
        return value == null ? null : Long.valueOf(value.toString());
    }

    public void execute() throws Exception {
        String entityName = jobInfoObject.getJobInput().toJSONObject().optString("ENTITY_NAME");
        if ("BackUp_Approving".equals(entityName)) {
            NotificationFactory.getInstance().sendMailNotification((String) value("email"), (String) value("subject"), (String) value("description"), null, "text/html");
        } else if ("BackUp_Approver_Config".equals(entityName)) {
            if ("_cancel".equals(value("operation"))) {
                BackupApproverUtil.getInstance().movePendingApprovalsToAppropriateApprover(longValue("backupUserId"), longValue("userId"));
            } else {
                BackupApproverUtil.getInstance().movePendingIfRequired(longValue("configId"), longValue("userId"), longValue("from"));
            }
        } else {
            throw new IllegalArgumentException("Unknown approval job " + entityName);
        }
        LOGGER.log(Level.INFO, "Approval job {0} done: {1}", new Object[]{jobInfoObject.getJobId(), entityName});
    }
}
