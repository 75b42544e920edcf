package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.awaitMail;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/**
 * A technician's reminder of a pending acknowledgement, of the acknowledgement (acknowledgements/{id}/remind_acknowledgement)
 * or of an asset's in it (asset_acknowledgements/remind_acknowledgement), reaches AssetAcknowledgmentNotificationTask: the
 * owner gets the mail and it is kept as a Notification of the reminder's name; a reminder of one no longer pending is refused.
 */
class AssetAcknowledgmentNotificationTaskTest {

    /** An acknowledgement of asset 1 by its owner, the administrator, in that status. */
    private static JSONObject acknowledgement(String status) throws Exception {
        JSONObject state = new JSONObject().put("internal_name", status);
        JSONObject owner = Http.ref(1);
        return Http.v3("POST", "acknowledgements", new JSONObject().put("acknowledgement", new JSONObject().put("status", state).put("owned_by", owner)
                .put("assets", new JSONArray().put(new JSONObject().put("asset", Http.ref(1)).put("status", state).put("owned_by", owner)))), 200).getJSONObject("acknowledgement");
    }

    private static String assetAcknowledgement(JSONObject acknowledgement) {
        return acknowledgement.getJSONArray("assets").getJSONObject(0).getString("id");
    }

    @Test
    void remindersAreMailedAndKept() throws Exception {
        JSONObject pending = acknowledgement("pending"), received = acknowledgement("received");
        String reminded = "SELECT COUNT(*) FROM \"Notification\" WHERE \"NOTIFICATIONTYPE\" = 'AcknowledgementPendingReminder' AND \"TOADDRESS\" = 'administrator@localhost'";
        long before = ((Number) value(reminded)).longValue();
        String remind = "asset_acknowledgements/remind_acknowledgement?ids=";
        assertEquals("sdp.asset.Acknowledgment.pending.state.message", Http.message(Http.v3("PUT", remind + assetAcknowledgement(received), null, 400)));
        assertEquals("sdp.asset.Acknowledgment.pending.state.message", Http.message(Http.v3("PUT", "acknowledgements/" + received.getString("id") + "/remind_acknowledgement",
                new JSONObject().put("acknowledgement", new JSONObject()), 400)));

        int since = mails().size();
        Http.v3("PUT", remind + assetAcknowledgement(pending), null, 200);
        assertTrue(await(() -> ((Number) value(reminded)).longValue() > before));
        assertTrue(awaitMail(since, "administrator@localhost", "Subject: Asset acknowledgement pending"));

        since = mails().size();
        Http.v3("PUT", "acknowledgements/" + pending.getString("id") + "/remind_acknowledgement", new JSONObject().put("acknowledgement", new JSONObject()), 200);
        assertTrue(awaitMail(since, "administrator@localhost", "Subject: Asset acknowledgement pending"));
    }
}
