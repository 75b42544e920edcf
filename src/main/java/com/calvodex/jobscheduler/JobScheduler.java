/*
 * One daemon dispatcher thread takes jobs from JobQueue, builds each job's executor by reflection
 * from its JobExecutorEnum name, and hands it to a fixed pool. For every submitted job, a
 * single-thread watchdog is scheduled at the executor's time limit. If the job is still running
 * then, it is cancelled with interruption and its executor is told of the timeout. RUNNING_JOBS
 * holds each job from submission until deleteJobOnComplete removes it. start must run before any
 * job is taken; stop interrupts the dispatcher and shuts both executors down at once.
 */
package com.calvodex.jobscheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes the jobs of JobQueue and runs each under its executor on a pool of threads
 * (setting sdp.jobscheduler.threads, default 4). The start calls start().
 */
public class JobScheduler {

    private static final Logger LOGGER = Logger.getLogger(JobScheduler.class.getName());
    private static final Map<Long, JobInfoObject> RUNNING_JOBS = new ConcurrentHashMap<>();
    private static volatile boolean running;
    private static ExecutorService pool;
    private static ScheduledExecutorService watchdog;
    private static Thread dispatcher;

    public static synchronized void start() {
        if (running) {
            return;
        }
        pool = Executors.newFixedThreadPool(Integer.getInteger("sdp.jobscheduler.threads", 4));
        watchdog = Executors.newSingleThreadScheduledExecutor();
        dispatcher = new Thread(JobScheduler::dispatch, "JobScheduler");
        dispatcher.setDaemon(true);
        // The flag is set before the thread starts, so the dispatch loop's first check of running
        // sees true.
        running = true;
        dispatcher.start();
        LOGGER.log(Level.INFO, "Job scheduler started");
    }

    public static synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        dispatcher.interrupt();
        pool.shutdownNow();
        watchdog.shutdownNow();
    }

    public static boolean isJobSchedulerRunning() {
        return running;
    }

    static void jobCompleted(Long jobId) {
        RUNNING_JOBS.remove(jobId);
    }

    private static void dispatch() {
        while (running) {
            try {
                submit(JobQueue.take());
            } catch (InterruptedException e) {
                // An interrupt, such as the one stop sends, ends the loop; any other failure only
                // skips that job and keeps the loop going.
                return;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not start a job", e);
            }
        }
    }

    private static void submit(JobInfoObject job) throws Exception {
        // A module name that is not an enum constant throws IllegalArgumentException here, and a
        // missing class or constructor fails on the next line. Either way, dispatch logs the error
        // and the job is dropped before it is recorded as running.
        String className = JobExecutorEnum.valueOf(job.getModuleName()).getExecutorClassName();
        JobExecutorImpl executor = (JobExecutorImpl) Class.forName(className).getConstructor(JobInfoObject.class).newInstance(job);
        RUNNING_JOBS.put(job.getJobId(), job);
        Future<?> future = pool.submit(() -> run(executor, job));
        watchdog.schedule(() -> {
            if (!future.isDone()) {
                // cancel(true) interrupts the pool thread, which stops the job only if its code
                // responds to interruption. If run has already started, its finally block still
                // calls deleteJobOnComplete.
                future.cancel(true);
                try {
                    executor.onJobExecutionTimeOut(new TimeoutException("Job " + job.getJobId() + " timed out"));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Timeout handling failed for job " + job.getJobId(), e);
                }
            }
        }, executor.getTimeOutInMilliSeconds(), TimeUnit.MILLISECONDS);
    }

    private static void run(JobExecutorImpl executor, JobInfoObject job) {
        try {
            JobInfoObject loaded = executor.loadJobInputObjectStore(job);
            // A job flagged to skip, or one already marked failed by an onJobExecutionFailure call
            // during loading, goes straight to completion.
            if (!loaded.isSkipThisJob() && !executor.isJobFailed()) {
                executor.preExecute();
                executor.execute();
            }
        } catch (Exception e) {
            try {
                executor.onJobExecutionFailure(e);
            } catch (Exception e1) {
                LOGGER.log(Level.SEVERE, "Failure handling failed for job " + job.getJobId(), e1);
            }
        } finally {
            try {
                executor.deleteJobOnComplete();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Could not complete job " + job.getJobId(), e);
            }
        }
    }
}
