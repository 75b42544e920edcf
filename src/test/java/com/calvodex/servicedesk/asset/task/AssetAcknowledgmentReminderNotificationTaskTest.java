/*
 * A pending acknowledgement of asset 1 for user 1 is created over the v3 API, with status captured
 * in an array and asserted. Its asset entry is then backdated directly in the database, and the
 * reminder task is run at once through the scheduler. The entry's reminder columns are read
 * straight after the run, without polling, while the mail is awaited.
 */
package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.awaitMail;
import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.server.Http;

/** The daily reminder mails the owner of an acknowledgement pending past the rule's days (never reminded) and records the reminder on it. */
class AssetAcknowledgmentReminderNotificationTaskTest {

    @Test
    void pendingAcknowledgementIsReminded() throws Exception {
        int since = mails().size();
        JSONObject pending = new JSONObject().put("internal_name", "pending");
        JSONObject owner = new JSONObject().put("id", 1);
        // Http.v3 writes the response status into this one-element array, and the next assertion
        // prints the body when it is not 200.
        int[] status = new int[1];
        JSONObject ack = Http.v3("POST", "acknowledgements", new JSONObject().put("acknowledgement", new JSONObject().put("status", pending).put("owned_by", owner)
                .put("assets", new JSONArray().put(new JSONObject().put("asset", new JSONObject().put("id", 1)).put("status", pending).put("owned_by", owner)))), status);
        assertEquals(200, status[0], ack.toString());
        long assetAck = ack.getJSONObject("acknowledgement").getJSONArray("assets").getJSONObject(0).getLong("id");
        // 10 × 86 400 000 ms is 864 000 000 ms, so the entry looks ten days old to the task's
        // pending-days check.
        exec("UPDATE \"AssetAcknowledgement\" SET \"CREATEDON\" = \"CREATEDON\" - ? WHERE \"ID\" = ?", 10L * 86400000L, assetAck); // made ten days ago

        Scheduler.getInstance().runNow("AssetAcknowledgmentReminderNotificationTask");

        assertNotNull(value("SELECT \"REMINDEDON\" FROM \"AssetAcknowledgement\" WHERE \"ID\" = ?", assetAck));
        // A single run on an entry that was never reminded must leave its reminder count at
        // exactly 1.
        assertEquals(1L, ((Number) value("SELECT \"FAILUREREMINDERCOUNT\" FROM \"AssetAcknowledgement\" WHERE \"ID\" = ?", assetAck)).longValue());
        assertTrue(awaitMail(since, "administrator@localhost", "Subject: Asset acknowledgement pending"));
    }
}
