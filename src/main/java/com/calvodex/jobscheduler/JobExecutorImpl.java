package com.calvodex.jobscheduler;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of every job executor. JobScheduler runs, on one pool thread:
 * loadJobInputObjectStore, then (unless the job is skipped) preExecute and execute, then
 * onJobExecutionFailure on an exception, and deleteJobOnComplete at the end. A job that outlives
 * its time limit is interrupted and onJobExecutionTimeOut is called.
 */
public abstract class JobExecutorImpl {

    private static final Logger LOGGER = Logger.getLogger(JobExecutorImpl.class.getName());

    protected JobInfoObject jobInfoObject;
    private long timeOutInMilliSeconds = JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds();
    private volatile boolean jobFailed;

    public JobExecutorImpl(JobInfoObject jobInfoObject) {
        this.jobInfoObject = jobInfoObject;
    }

    public abstract void execute() throws Exception;

    public JobInfoObject loadJobInputObjectStore(JobInfoObject jobInfoObject) throws Exception {
        this.jobInfoObject = jobInfoObject;
        return jobInfoObject;
    }

    public void preExecute() throws Exception {
        LOGGER.log(Level.FINE, "Executing job {0}", jobInfoObject);
    }

    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        LOGGER.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " timed out after " + timeOutInMilliSeconds + " ms", toe);
    }

    public void onJobExecutionFailure(Exception e) throws Exception {
        jobFailed = true;
        LOGGER.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " failed", e);
    }

    public boolean isJobFailed() {
        return jobFailed;
    }

    public long getTimeOutInMilliSeconds() {
        return timeOutInMilliSeconds;
    }

    public void setTimeOutInMilliSeconds(long timeOutInMilliSeconds) {
        this.timeOutInMilliSeconds = timeOutInMilliSeconds;
    }

    protected void deleteJobOnComplete() throws Exception {
        JobScheduler.jobCompleted(jobInfoObject.getJobId());
    }
}
