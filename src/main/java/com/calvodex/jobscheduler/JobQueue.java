package com.calvodex.jobscheduler;

import com.adventnet.db.api.RelationalAPI;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The queue of jobs waiting for JobScheduler.
 */
public class JobQueue {

    private static final LinkedBlockingQueue<JobInfoObject> QUEUE = new LinkedBlockingQueue<>();
    private static final AtomicLong JOB_IDS = new AtomicLong(System.currentTimeMillis());

    /**
     * Queues a job that runs once under the executor of the given kind, once the caller's transaction commits when one runs
     * (a rollback drops it); returns its job id.
     */
    public static Long addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore jobInputObjectStore, JobExecutorEnum executor) {
        JobInfoObject job = new JobInfoObject(JOB_IDS.incrementAndGet(), executor.name(), jobInput, jobInputObjectStore);
        RelationalAPI.getInstance().afterCommit(() -> QUEUE.add(job));
        return job.getJobId();
    }

    static JobInfoObject take() throws InterruptedException {
        return QUEUE.take();
    }
}
