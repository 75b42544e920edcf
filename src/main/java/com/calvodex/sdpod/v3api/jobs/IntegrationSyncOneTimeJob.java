/*
 * Runs a one-time resync of integration devices for a service, either by rule or by an explicit
 * list of ids. It switches the thread's helpdesk to the one named in the job input, marks the
 * service's sync as in progress and sends a started bell notification. It then calls resyncDevices
 * and sends a completed or failed notification. The finally block clears the in-progress flag with
 * an end time and restores the helpdesk that was on the thread before the job.
 */
package com.calvodex.sdpod.v3api.jobs;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.jobexecutors.BaseJobExecutorImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationSyncOneTimeJob extends BaseJobExecutorImpl {

    Logger logger = Logger.getLogger("IntegrationDataSync");
    public IntegrationSyncOneTimeJob(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    public void execute()  throws Exception {
        Long jobID = null;
        Long serviceId = null;
        Long configedBy = null;
        // Saved so the finally block can put the caller's helpdesk back after the job switches it.
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        Long syncStartTime = System.currentTimeMillis();
        try{
            JobInput jobInput = this.jobInfoObject.getJobInput();
            JSONObject jobInputJSONObject = jobInput.toJSONObject();
            JSONArray idsArray = jobInputJSONObject.optJSONArray("ids");
            // optLong yields 0 for a missing key, so an absent rule_id selects the id-list branch
            // below.
            Long ruleId = jobInputJSONObject.optLong("rule_id");
            configedBy = jobInputJSONObject.optLong("user_id");
            Long helpdeskId = jobInputJSONObject.optLong("helpdeskid");
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            serviceId = jobInputJSONObject.optLong("service");
            IntegrationDataSyncUtil.getInstance().sendBellNotification(serviceId, "integration-resync-started", configedBy);
            IntegrationDataSyncUtil.getInstance().updateSyncInProgress(serviceId, true, syncStartTime, null, configedBy);
            Long[] ids = null;
            if(idsArray != null){
                // At most the first 100 ids are used; for example, an array of 250 ids yields a
                // 100-element array, and one of 3 yields 3.
                int maxLength = Math.min(jobInputJSONObject.optJSONArray("ids").length(),100);
                ids = new Long[maxLength];
                for(int i = 0;i<maxLength;i++){
                    ids[i] = jobInputJSONObject.optJSONArray("ids").getLong(i);
                }
            }
            logger.log(Level.INFO, "Started processing job: {0};", new Object[]{jobInputJSONObject.toString()}); //No I18N
            Long currentTime = System.currentTimeMillis();
            // A nonzero rule id takes priority; otherwise the id array is used, which stays null
            // when the input has no ids array.
            if(ruleId != 0){
                IntegrationDataSyncUtil.getInstance().resyncDevices(ruleId, serviceId);
            }else{
                IntegrationDataSyncUtil.getInstance().resyncDevices(ids, serviceId);
            }
            logger.log(Level.INFO, "Time taken to complete job in ms for onetime jobs {0}",new Object[]{(System.currentTimeMillis() - currentTime)});
            if(serviceId != null && configedBy != null) {
                IntegrationDataSyncUtil.getInstance().sendBellNotification(serviceId, "integration-resync-completed", configedBy);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while executing integration sync job", e); //No I18N
            // serviceId and configedBy are null only if the failure came before they were read, so
            // this check skips the notification in that case.
            if(serviceId != null && configedBy != null) {
                IntegrationDataSyncUtil.getInstance().sendBellNotification(serviceId, "integration-resync-failed", configedBy);
            }
            StringBuilder stackTrace = new StringBuilder();
            StackTraceElement[] traceElements =  e.getStackTrace();
            for (StackTraceElement traceElement : traceElements) {
                stackTrace.append(traceElement.toString()).append("\n"); //No I18N;
            }
            logger.log(Level.SEVERE, "Stack trace: {0}", stackTrace.toString()); //No I18N
        } finally {
            // Runs only when the service id was read, so a job that failed before that point
            // leaves the in-progress flag untouched.
            if (serviceId != null) {
                IntegrationDataSyncUtil.getInstance().updateSyncInProgress(serviceId, false, syncStartTime, System.currentTimeMillis(), configedBy);
            }
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
    }
}
