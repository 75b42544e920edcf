/*
 * Runs scheduled jobs under the helpdesk, user and login credential recorded in each job's JSON
 * input. The constructor picks a per-module timeout, which the overridden setter keeps within a
 * range. preExecute and loadJobInputObjectStore read CURRENT_HELPDESKID and
 * LOGGED_IN_USER_CREDENTIAL_JSON from the input and place them in MDHThreadLocal and AuthUtil,
 * thread state shared with the rest of the job run. The overload taking a JobInfoObject loads a
 * job inside a snapshot of that thread state and restores it afterwards. A failure there sets a
 * flag that decides how much thread state deleteJobOnComplete clears.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobExecutorImpl;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobSchedulerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class BaseJobExecutorImpl extends JobExecutorImpl {

    /**
     * Set to TRUE only when loadJobInputObjectStore(JobInfoObject) catches an exception;
     * deleteJobOnComplete reads it to choose between clearing all of MDHThreadLocal and clearing
     * only the helpdesk.
     */
    private Boolean isJobExecutionFailed = Boolean.FALSE;

    public BaseJobExecutorImpl (JobInfoObject jobInfoObject) {
        super (jobInfoObject);
        LOGGER.log(Level.INFO,"Constructor called for job Id: {0}", this.jobInfoObject.getJobId());
        // JobExecutorEnum.valueOf throws IllegalArgumentException for a module name outside the
        // enum. The fallback then calls the superclass setter directly, which skips this class's
        // range check.
        try{
            setTimeOutInMilliSeconds(JobSchedulerUtil.getJobModuleExecutorTimeOutInMilliSeconds(JobExecutorEnum.valueOf(jobInfoObject.getModuleName())));
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error while setting timeout for the job",e);
            super.setTimeOutInMilliSeconds(JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds());
        }
    }

    @Override
    public void preExecute()throws Exception{
        // The superclass runs first, then the helpdesk is put on the thread, then the credential;
        // the credential step reads the same input JSON but does not depend on the helpdesk having
        // loaded.
        super.preExecute();
        setCurrentHelpDeskIdInThread(jobInfoObject);
        JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
        setUserCredential(jobInputJSONObject);
    }

    private static final Logger LOGGER = Logger.getLogger(BaseJobExecutorImpl.class.getName());

    public void loadJobInputObjectStore() throws Exception{
        JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
        jobInfoObject.getJobInputObjectStore();
        // The context is filled from the input only when it is missing, so a helpdesk and user
        // already on the thread are kept as they are.
        if(MDHThreadLocal.getHelpdesk()==null || MDHThreadLocal.getUserId()==null){
            setCurrentHelpDeskIdInThread(jobInfoObject);
        }
        // With a helpdesk and user on the thread, the job is marked skipped and returns early
        // unless org-admin operation is on or the user is a portal user. In that case no
        // credential is set and loadEntityObjectStore is not reached.
        if (MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getUserId() != null && !MDHThreadLocal.isOrgAdminOperationEnabled() && !MDHUsers.getInstance().isPortalUser(MDHThreadLocal.getUserId())) {
            LOGGER.log(Level.INFO, "JobExecutor: The logged in user :: {0} doesn't have access to the helpdesk :: {1}", new Object[]{MDHThreadLocal.getUserId(), MDHThreadLocal.getHelpdesk()});
            LOGGER.log(Level.INFO, "JobExecutor: Hence, not going to proceed with this job with jobId: {0}", jobInfoObject.getJobId());
            jobInfoObject.setSkipThisJob(true);
            return;
        }
        // A credential already on the thread is left in place; one is built from the input only
        // when none is set.
        if(AuthUtil.getUserCredential()==null){
            setUserCredential(jobInputJSONObject);
        }
        loadEntityObjectStore();
    }

    /**
     * Empty hook for subclasses, called only after the access check passes and a credential is on
     * the thread.
     */
    public void loadEntityObjectStore() throws Exception{ }

    /**
     * Swaps in the given job, loads it, and returns that job, which may now carry the skip flag.
     * Exceptions from loading are not rethrown: they mark this executor failed and go through
     * onJobExecutionFailure.
     */
    public JobInfoObject loadJobInputObjectStore(JobInfoObject JobInfoObject) throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        Long userId = MDHThreadLocal.getUserId();
        Credential previousCredential = AuthUtil.getUserCredential();
        boolean previousOrgAdminOperation = MDHThreadLocal.isOrgAdminOperationEnabled();
        this.jobInfoObject = JobInfoObject;
        try {
            loadJobInputObjectStore();
        } catch (Exception e) {
            isJobExecutionFailed = Boolean.TRUE;
            LOGGER.log(Level.SEVERE, e.getMessage(),e);
            LOGGER.log(Level.SEVERE,"loadJobInputObjectStore failed for jobId: {0}. Hence will be deleting the same from DB", this.jobInfoObject.getJobId());
            onJobExecutionFailure(e);
        } finally {
            // Restores the caller's helpdesk, user id, credential and org-admin flag, even when they
            // were null, so loading this job's context does not leak into the calling thread.
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            MDHThreadLocal.setUserId(userId);
            MDHThreadLocal.setOrgAdminOperation(previousOrgAdminOperation);
            AuthUtil.setUserCredential(previousCredential);
        }

        return this.jobInfoObject;
    }

    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception{
        LOGGER.log(Level.SEVERE,"onJobExecutionTimeOut handling for the jobId: {0}", jobInfoObject.getJobId());
        super.onJobExecutionTimeOut(toe);
    }

    @Override
    public void onJobExecutionFailure(Exception e)throws Exception {
        LOGGER.log(Level.SEVERE,"onJobExecutionFailure handling - deleting the job Id: {0}", jobInfoObject.getJobId());
        StringBuilder logMessage = new StringBuilder();
        Long jobId = null;
        try {
            // An exception from the superclass handler is caught here and not rethrown, so the
            // caller sees this method complete normally.
            super.onJobExecutionFailure(e);
            logMessage.append("JobExecutionFailure: jobId:").append(jobInfoObject.getJobId()).append("; ErrorMessage: ").append(e).append("; JobInfoObject: ").append(jobInfoObject);
        } catch (Exception ex1) {
            LOGGER.log(Level.SEVERE, ex1.getMessage(), ex1);
            try {
                logMessage.append("jobId:").append(jobId).append("; ErrorMessage:" + ex1);
            } catch (Exception ex2) {
                logMessage.append("Error occured in constructing JobExecutionFailure error message for jobId: ").append(jobId);
            }
        } finally {
            // Runs whether or not the superclass handler failed, so a system log entry is written
            // for every failure handled here.
            ServiceDeskUtil.getInstance().populateSystemLog("JOB_SCHEDULER", this.getClass().getSimpleName(), logMessage.toString(), "Exeception: " + e, 1, 4);
        }
    }

    @Override
    public void setTimeOutInMilliSeconds(long timeOutInMilliSeconds) {
       // Values below 5 or above the executor thread limit are replaced by that limit. With a
       // limit L, an input of 3 or of L + 1 becomes L, while 5 and L are kept.
       if(timeOutInMilliSeconds <5L || timeOutInMilliSeconds>JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds()){
          LOGGER.log(Level.WARNING,"timeOutInMilliSeconds={0} should be between 5 seconds to {1} seconds.", new Object[]{timeOutInMilliSeconds, JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds()});
          timeOutInMilliSeconds= JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds();
           LOGGER.log(Level.WARNING,"So setting SDPExecutorThreadTimeoutInSeconds: {0}", timeOutInMilliSeconds);
       }
       super.setTimeOutInMilliSeconds(timeOutInMilliSeconds);
    }

    @Override
    protected void deleteJobOnComplete() throws Exception {
        super.deleteJobOnComplete();
        try {
            // After a normal run all thread-local state is cleared. After a failed load only the
            // helpdesk is removed.
            if(!isJobExecutionFailed){
                MDHThreadLocal.remove();
            }else{
                MDHThreadLocal.removeHelpdesk();
            }
        } catch (Exception e) {
            // Errors while clearing are logged and swallowed, so they never fail job deletion.
            LOGGER.log(Level.INFO, "Error while remove helpdeskid from MDHThreadLocal.");
        }
    }

    private void setCurrentHelpDeskIdInThread(JobInfoObject jobInfoObject) {
        try {
            JSONObject jobInputJSON = jobInfoObject.getJobInput().toJSONObject();
            // Without CURRENT_HELPDESKID nothing on the thread changes. The user id is left null
            // when the credential JSON or its LOGIN_USERID is absent.
            if (jobInputJSON.has("CURRENT_HELPDESKID")) {
                Long helpdeskID = jobInputJSON.getLong("CURRENT_HELPDESKID");
                Long userID = null;
                if (jobInputJSON.has("LOGGED_IN_USER_CREDENTIAL_JSON")) {
                    JSONObject userObj = jobInputJSON.getJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON");
                    if (userObj.has("LOGIN_USERID")) {
                        userID = userObj.getLong("LOGIN_USERID");
                    }
                }
                // optBoolean gives false when IS_ORG_ADMIN_OPERATION is absent.
                MDHThreadLocal.setOrgAdminOperation(jobInputJSON.optBoolean("IS_ORG_ADMIN_OPERATION"));
                MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
                MDHThreadLocal.setUserId(userID);
            }
        } catch (Exception e) {
            // Errors are swallowed, so the thread can end up partly set, for example with the
            // org-admin flag stored but the helpdesk details not loaded.
            LOGGER.log(Level.INFO, "Error while set current helpdeskid in MDHThreadLocal.");
        }
    }

    private void setUserCredential(JSONObject jobInputJSONObject) throws Exception {
        // isNull is true both when the key is absent and when it holds JSON null, and in either
        // case no credential is set.
        if (!jobInputJSONObject.isNull("LOGGED_IN_USER_CREDENTIAL_JSON")) {
            JSONObject credentialJSON = jobInputJSONObject.optJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON");
            // LOGIN_DOMAIN defaults to "-" when absent. Roles are added to the writable credential
            // before it is transformed and stored on the thread.
            WritableCredential wcr = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(credentialJSON.optString("LOGIN_NAME"), "AdventNetServiceDesk", credentialJSON.optString("LOGIN_DOMAIN", "-")));
            MDHUsers.getInstance().addRolesForUser(wcr);
            Credential credential = AuthUtil.transform(wcr);
            LOGGER.log(Level.FINE, "preExecute-credential::::{0}", credential);
            AuthUtil.setUserCredential(credential);
        }
    }
}
