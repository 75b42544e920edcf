/*
 * Runs one chunk of a sync rule's run-through-filter processing as a scheduled one-time job. The
 * job input JSON supplies the rule ID, initiating user, start index and job ID, which are passed
 * to DataSyncUtil.handleRunThroughFilter, and the elapsed time is logged. Failures are logged
 * rather than rethrown, and the job's SyncRunThroughJobDetails row is deleted in the finally block
 * on success and on failure.
 */
package com.calvodex.sdpod.v3api.jobs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.jobexecutors.BaseJobExecutorImpl;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataSyncOneTimeJob extends BaseJobExecutorImpl {

     /**
      * Logs under the shared "SyncRule" logger name, not this class's name.
      */
     Logger logger = Logger.getLogger("SyncRule");
     public DataSyncOneTimeJob(JobInfoObject jobInfoObject) {
          super(jobInfoObject);
     }

     public void execute()  throws Exception {
          Long jobID = null;
          try{
               JobInput jobInput = this.jobInfoObject.getJobInput();
               this.jobInfoObject.getJobInputObjectStore();
               JSONObject jobInputJSONObject = jobInput.toJSONObject();
               // getLong and getInt throw when a key is absent or not numeric; that exception is
               // caught below.
               Long ruleID = jobInputJSONObject.getLong("rule_id");
               Long userID = jobInputJSONObject.getLong("initated_user");
               logger.log(Level.INFO, "Started processing job: " + jobInfoObject.getJobId() + "; Sync Rule ID : " + ruleID); //No I18N
               int startIndex = jobInputJSONObject.getInt("start_index");
               jobID = jobInputJSONObject.getLong("job_id");
               Long currentTime = System.currentTimeMillis();
               // Timing covers only this call, so the logged duration excludes input parsing.
               DataSyncUtil.getInstance().handleRunThroughFilter(userID, ruleID, startIndex, jobID);
               logger.log(Level.INFO, "Time taken to complete job in ms for onetime jobs"+(System.currentTimeMillis() - currentTime));
          } catch (Exception e) {
               // The exception is not rethrown, so execute returns normally to the scheduler even
               // when the sync fails.
               logger.log(Level.SEVERE, "Error while run through filter: " + e.getMessage()); //No I18N
               StackTraceElement[] traceElements =  e.getStackTrace();
               // Each stack frame is logged as its own INFO record after the SEVERE message.
               Arrays.stream(traceElements).forEach(traceElement -> logger.log(Level.INFO," at " + traceElement.toString())); //No I18N
          } finally {
               // 0 is the equality comparator
               ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SyncRunThroughJobDetails","JOBID"), jobID, QueryConstants.EQUAL));
          }
     }


}
