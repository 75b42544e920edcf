package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.startMail;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** With the reminder rule's fields chosen, an acknowledgement pending past the rule's days is reminded to its owner by mail and its reminder count goes up. */
class AssetAcknowledgmentReminderNotificationTaskTest {

    @Test
    void overdueAcknowledgementIsReminded() throws Exception {
        startMail();
        Long templateId = exec("INSERT INTO \"NotificationTemplate\" (\"NOTIFICATIONCONTENTID\", \"VARIABLENAME\") SELECT \"NOTIFICATIONCONTENTID\", '$AssetDetails'"
                + " FROM \"NotificationContent\" WHERE \"NOTIFICATIONTYPE\" = 'AcknowledgementPendingReminder'");
        exec("INSERT INTO \"NotificationTemplateFields\" (\"TEMPLATEID\", \"FIELDNAME\", \"COLUMNNAME\", \"DISPLAYNAME\", \"ISSELECTED\") VALUES (?, 'name', 'RESOURCENAME', 'Asset Name', TRUE)", templateId);
        Long assetId = exec("INSERT INTO \"Resources\" (\"RESOURCENAME\") VALUES ('unacknowledged-laptop')");
        Object pending = value("SELECT \"ID\" FROM \"AcknowledgementStatus\" WHERE \"INTERNALNAME\" = 'pending'");
        Long ackId = exec("INSERT INTO \"AssetAcknowledgement\" (\"ASSETID\", \"STATUSID\", \"OWNEDBY\", \"REMINDEDON\", \"FAILUREREMINDERCOUNT\") VALUES (?, ?, 1, ?, 0)",
                assetId, pending, System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);

        Scheduler.getInstance().runNow("AssetAcknowledgmentReminderNotificationTask");

        assertEquals(1L, value("SELECT \"FAILUREREMINDERCOUNT\" FROM \"AssetAcknowledgement\" WHERE \"ID\" = ?", ackId));
        assertTrue(mails().stream().anyMatch(m -> m.contains("X-Envelope-To: administrator@localhost") && m.contains("Subject: Asset acknowledgement pending")));
    }
}
