package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.awaitMail;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.startMail;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/**
 * A technician's reminder of a pending acknowledgement (remind_acknowledgement) reaches AssetAcknowledgmentNotificationTask: the
 * owner gets the mail and it is kept as a Notification of the reminder's name; a reminder of an acknowledgement no longer pending is refused.
 */
class AssetAcknowledgmentNotificationTaskTest {

    private static long assetAcknowledgement(String status) throws Exception {
        JSONObject state = new JSONObject().put("internal_name", status);
        JSONObject owner = new JSONObject().put("id", 1);
        int[] code = new int[1];
        return Http.v3("POST", "acknowledgements", new JSONObject().put("acknowledgement", new JSONObject().put("status", state).put("owned_by", owner)
                .put("assets", new JSONArray().put(new JSONObject().put("asset", new JSONObject().put("id", 1)).put("status", state).put("owned_by", owner)))), code)
                .getJSONObject("acknowledgement").getJSONArray("assets").getJSONObject(0).getLong("id");
    }

    @Test
    void reminderIsMailedAndKept() throws Exception {
        startMail();
        int since = mails().size();
        long pending = assetAcknowledgement("pending"), received = assetAcknowledgement("received");
        String reminded = "SELECT COUNT(*) FROM \"Notification\" WHERE \"NOTIFICATIONTYPE\" = 'AcknowledgementPendingReminder' AND \"TOADDRESS\" = 'administrator@localhost'";
        long before = ((Number) value(reminded)).longValue();

        String[] refused = Http.call("PUT", "/api/v3/asset_acknowledgements/remind_acknowledgement", "ids", String.valueOf(received));
        assertEquals("sdp.asset.Acknowledgment.pending.state.message", new JSONObject(refused[1]).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
        assertEquals("200", Http.call("PUT", "/api/v3/asset_acknowledgements/remind_acknowledgement", "ids", String.valueOf(pending))[0]);

        assertTrue(await(() -> ((Number) value(reminded)).longValue() > before));
        assertTrue(awaitMail(since, "administrator@localhost", "Subject: Asset acknowledgement pending"));
    }
}
