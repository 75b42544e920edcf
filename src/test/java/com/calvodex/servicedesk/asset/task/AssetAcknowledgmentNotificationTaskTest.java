package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.startMail;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** The acknowledgement mail of the user object is sent and kept as a Notification of its name. */
class AssetAcknowledgmentNotificationTaskTest {

    @Test
    void acknowledgementMailIsSentAndKept() throws Exception {
        startMail();
        JSONObject mail = new JSONObject().put("to", "acknowledger@localhost").put("cc", "").put("subject", "Please acknowledge your assets")
                .put("message", "Two assets wait for your acknowledgement").put("notification_name", "AssetAcknowledgementNotification").put("PORTALID", 1L);

        Scheduler.getInstance().runOnce("AssetAcknowledgmentNotificationTask", mail);

        assertEquals("acknowledger@localhost", value("SELECT \"TOADDRESS\" FROM \"Notification\" WHERE \"NOTIFICATIONTYPE\" = 'AssetAcknowledgementNotification'"));
        assertTrue(mails().stream().anyMatch(m -> m.contains("X-Envelope-To: acknowledger@localhost")));
    }
}
