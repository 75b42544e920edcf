/*
 * Carries one queued job from JobQueue to its executor: the id, the enum constant name used as the
 * executor key, the JSON input and the side objects. Only skipThisJob can change; JobScheduler
 * reads it after loadJobInputObjectStore to decide whether to run the job.
 */
package com.calvodex.jobscheduler;

/**
 * One queued job: its id, the executor it runs under, its input and its object store.
 */
public class JobInfoObject {

    private final Long jobId;
    private final String moduleName;
    private final JobInput jobInput;
    private final JobInputObjectStore jobInputObjectStore;
    private boolean skipThisJob;

    public JobInfoObject(Long jobId, String moduleName, JobInput jobInput, JobInputObjectStore jobInputObjectStore) {
        this.jobId = jobId;
        this.moduleName = moduleName;
        this.jobInput = jobInput;
        // A null store is replaced by an empty one, so getJobInputObjectStore never returns null.
        this.jobInputObjectStore = jobInputObjectStore == null ? new JobInputObjectStore() : jobInputObjectStore;
    }

    public Long getJobId() {
        return jobId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public JobInput getJobInput() {
        return jobInput;
    }

    public JobInputObjectStore getJobInputObjectStore() {
        return jobInputObjectStore;
    }

    public boolean isSkipThisJob() {
        return skipThisJob;
    }

    public void setSkipThisJob(boolean skipThisJob) {
        this.skipThisJob = skipThisJob;
    }

    @Override
    public String toString() {
        return "JobInfoObject[jobId=" + jobId + ", module=" + moduleName + ", input=" + jobInput + ", store=" + jobInputObjectStore + "]";
    }
}
