/*
 * Queues a one-time integration sync job directly on JobQueue for service 8101 and polls the
 * database for its effects. The test first waits for the end time. It then checks that the
 * in-progress flag is cleared and the start time set. Last it waits for the completion
 * notification to user 1.
 */
package com.calvodex.sdpod.v3api.jobs;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;

/** An integration resync job brackets the run: bell notifications to the user, the service's sync flag set and cleared with its times. */
class IntegrationSyncOneTimeJobTest {

    @Test
    void resyncIsBracketedByNotificationsAndTheInProgressFlag() throws Exception {
        exec("INSERT INTO \"IntegrationServiceConf\" (\"SERVICEID\") VALUES (8101)");
        // The job input names service 8101, user 1 and helpdesk 1, with an empty ids array.
        JSONObject input = new JSONObject().put("service", 8101L).put("user_id", 1L).put("helpdeskid", 1L).put("ids", new JSONArray());

        JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.INTEGRATION_SYNC_ONE_TIME_JOB);

        // LAST_SYNC_END being set marks the end of the run, and the checks after it depend on
        // that.
        assertTrue(await(() -> value("SELECT \"LAST_SYNC_END\" FROM \"IntegrationServiceConf\" WHERE \"SERVICEID\" = 8101") != null));
        // Compared as upper-case text, so both a Boolean false and the string "false" pass.
        assertEquals("FALSE", String.valueOf(value("SELECT \"SYNC_IN_PROGRESS\" FROM \"IntegrationServiceConf\" WHERE \"SERVICEID\" = 8101")).toUpperCase());
        assertNotNull(value("SELECT \"LAST_SYNC_START\" FROM \"IntegrationServiceConf\" WHERE \"SERVICEID\" = 8101"));
        // The completion notification must be a DynamicNotifications row for module 8101 of type
        // integration-resync-completed, joined to a UserNotifications row for user 1.
        assertTrue(await(() -> value("SELECT n.\"DYNAMICNOTIFICATIONID\" FROM \"DynamicNotifications\" n JOIN \"UserNotifications\" u ON u.\"DYNAMICNOTIFICATIONID\" = n.\"DYNAMICNOTIFICATIONID\""
                + " WHERE n.\"MODULEID\" = 8101 AND n.\"NOTIFY_TYPE\" = 'integration-resync-completed' AND u.\"USERID\" = 1") != null));
    }
}
