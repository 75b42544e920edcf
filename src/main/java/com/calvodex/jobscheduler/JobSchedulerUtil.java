package com.calvodex.jobscheduler;

/**
 * Time limits of the job executors.
 */
public class JobSchedulerUtil {

    /**
     * The longest a job may run. Callers compare and pass it as milliseconds, so the setting
     * sdp.jobscheduler.executor.timeout is read in milliseconds (default 30 minutes).
     */
    public static long getSDPExecutorThreadTimeoutInSeconds() {
        return Long.getLong("sdp.jobscheduler.executor.timeout", 1800000L);
    }

    public static long getJobModuleExecutorTimeOutInMilliSeconds(JobExecutorEnum executor) {
        return executor.getTimeOutInMilliSeconds();
    }
}
