/*
 * Lists each kind of background job with the fully qualified class that JobScheduler loads by
 * reflection and a default time limit. JobQueue stores the constant's name() on each job, and
 * JobScheduler resolves it back with valueOf, so renaming a constant breaks jobs already queued
 * under the old name.
 */
package com.calvodex.jobscheduler;

/**
 * The kinds of background job, each with the executor class that runs it and its time limit in
 * milliseconds (a setting sdp.jobscheduler.timeout.NAME overrides the limit).
 */
public enum JobExecutorEnum {
    COMMON_MAIL_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.CommonMailNotificationJobExecutor", 300000L),
    AUDIT_LOG_EXPORT_JOB("com.calvodex.servicedesk.jobexecutors.AuditLogExportJobExecutor", 1800000L),
    INTEGRATION_SYNC_ONE_TIME_JOB("com.calvodex.sdpod.v3api.jobs.IntegrationSyncOneTimeJob", 1800000L),
    DATA_SYNC_ONE_TIME_JOB("com.calvodex.sdpod.v3api.jobs.DataSyncOneTimeJob", 1800000L),
    APPROVAL_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.ApprovalNotificationJobExecutor", 300000L),
    COMMENT_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.CommentNotificationJobExecutor", 300000L),
    COMMON_ACTIONS_JOB("com.calvodex.servicedesk.jobexecutors.CommonActionsJobExecutor", 1800000L);

    private final String executorClassName;
    private final long timeOutInMilliSeconds;

    JobExecutorEnum(String executorClassName, long timeOutInMilliSeconds) {
        this.executorClassName = executorClassName;
        this.timeOutInMilliSeconds = timeOutInMilliSeconds;
    }

    public String getExecutorClassName() {
        return executorClassName;
    }

    public long getTimeOutInMilliSeconds() {
        // Long.getLong reads a system property and falls back to the default when the property is
        // absent or not a number; 300000 ms is 5 minutes and 1800000 ms is 30.
        return Long.getLong("sdp.jobscheduler.timeout." + name(), timeOutInMilliSeconds);
    }
}
