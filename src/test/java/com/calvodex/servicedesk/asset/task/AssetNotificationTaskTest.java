package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.startMail;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** An owner-assignment mail is sent, kept as a Notification and stamped on the open ownership record. */
class AssetNotificationTaskTest {

    @Test
    void assignMailIsSentAndLinkedToOwnershipHistory() throws Exception {
        startMail();
        Long resourceId = exec("INSERT INTO \"Resources\" (\"RESOURCENAME\") VALUES ('assigned-laptop')");
        exec("INSERT INTO \"ResourceOwnerHistory\" (\"RESOURCEID\", \"USERID\", \"TASKUSERID\", \"STARTTIME\") VALUES (?, 1, 2, 1)", resourceId);
        JSONObject mail = new JSONObject().put("to", "owner@localhost").put("subject", "Asset assigned to you").put("message", "assigned-laptop is yours")
                .put("notification_name", "AssignOwnerNotification").put("PORTALID", 1L).put("USERID", 1L).put("TASKUSERID", 2L)
                .put("ASSETID", new JSONArray().put(resourceId));

        Scheduler.getInstance().runOnce("AssetNotificationTask", mail);

        Object notificationId = value("SELECT \"NOTIFICATIONID\" FROM \"Notification\" WHERE \"SUBJECT\" = 'Asset assigned to you' AND \"TOADDRESS\" = 'owner@localhost'");
        assertEquals(notificationId, value("SELECT \"ASSIGNNOTIFICATIONID\" FROM \"ResourceOwnerHistory\" WHERE \"RESOURCEID\" = ?", resourceId));
        assertTrue(notificationId != null && mails().stream().anyMatch(m -> m.contains("X-Envelope-To: owner@localhost")));
    }
}
