package com.calvodex.jobscheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Queues a sync rule's one-time job (DataSyncOneTimeJob) through the job scheduler and checks what
 * it does whatever the run's outcome: it removes its SyncRunThroughJobDetails row.
 */
class JobSchedulerTest {

    @BeforeAll
    static void start() {
        JobScheduler.start();
    }

    @AfterAll
    static void stop() {
        JobScheduler.stop();
    }

    private static boolean jobRowExists(long jobId) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT JOBID FROM SyncRunThroughJobDetails WHERE JOBID = ?")) {
            ps.setLong(1, jobId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Test
    void dataSyncJobRemovesItsRunThroughRow() throws Exception {
        long jobId = 4242L;
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("INSERT INTO SyncRunThroughJobDetails (JOBID) VALUES (?)")) {
            ps.setLong(1, jobId);
            ps.executeUpdate();
        }
        assertTrue(jobRowExists(jobId));
        assertTrue(JobScheduler.isJobSchedulerRunning());

        JSONObject input = new JSONObject().put("rule_id", 1L).put("initated_user", 1L).put("start_index", 1).put("job_id", jobId);
        JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.DATA_SYNC_ONE_TIME_JOB);

        long deadline = System.currentTimeMillis() + 20000;
        while (jobRowExists(jobId) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(jobRowExists(jobId), "the job removes its run-through row");
    }
}
