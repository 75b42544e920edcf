package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/**
 * A record merge run, handed the user object as RecordMergeUtil queues it, logs its start for the requesting user and tells
 * him by a bell notification. (Merging CIs needs the CMDB modules as v3 entities, which the entity registry does not hold yet.)
 */
class RecordMergeTaskTest {

    @Test
    void mergeStartIsLoggedAndNotified() throws Exception {
        HashMap<String, Object> schedule = new HashMap<>();
        schedule.put("helpdesk_id", 1L);
        schedule.put("user_id", 1L);
        schedule.put("record_merge_bean", new JSONObject().put("parent_record", new JSONObject().put("id", 9601L))
                .put("parent_entity", new JSONObject().put("id", 9602L)).put("child_records", new JSONArray()));

        Scheduler.getInstance().runOnce("RecordMergeTemplate", schedule);

        Object logId = value("SELECT MAX(\"ERRORLOGID\") FROM \"ErrorLog\" WHERE \"MESSAGE\" = 'CI Merge schedule is initiated' AND \"USERID\" = 1");
        assertNotNull(logId);
        assertEquals(1L, value("SELECT u.\"USERID\" FROM \"DynamicNotifications\" n JOIN \"UserNotifications\" u ON u.\"DYNAMICNOTIFICATIONID\" = n.\"DYNAMICNOTIFICATIONID\""
                + " WHERE n.\"NOTIFY_TYPE\" = 'cmdb-merge-started' AND n.\"MODULEID\" = ?", logId));
    }
}
