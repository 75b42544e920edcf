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
 * The owner's receipt of the asset (save_acknowledgement) makes the acknowledgement acknowledged, and is mailed to him.
 */
class AssetAcknowledgmentNotificationTaskTest {

    /** An acknowledgement of asset 1 by its owner, the administrator, in that status, the asset's in its own. */
    private static JSONObject acknowledgement(String status, String assetStatus) throws Exception {
        JSONObject owner = Http.ref(1);
        return Http.v3("POST", "acknowledgements", new JSONObject().put("acknowledgement", new JSONObject().put("status", new JSONObject().put("internal_name", status))
                .put("owned_by", owner).put("assets", new JSONArray().put(new JSONObject().put("asset", Http.ref(1))
                .put("status", new JSONObject().put("internal_name", assetStatus)).put("owned_by", owner)))), 200).getJSONObject("acknowledgement");
    }

    private static String assetAcknowledgement(JSONObject acknowledgement) {
        return acknowledgement.getJSONArray("assets").getJSONObject(0).getString("id");
    }

    @Test
    void remindersAreMailedAndKept() throws Exception {
        JSONObject pending = acknowledgement("pending", "pending"), received = acknowledgement("acknowledged", "received");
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

    @Test
    void ownerSavesReceiptAndTheAcknowledgementIsAcknowledged() throws Exception {
        JSONObject pending = acknowledgement("pending", "pending");
        assertEquals("api.invalid.value", Http.message(Http.v3("POST", "acknowledgements", new JSONObject().put("acknowledgement", new JSONObject()
                .put("status", new JSONObject().put("internal_name", "received")).put("assets", new JSONArray())), 400))); // an asset's status, not an acknowledgement's
        String own = "asset_acknowledgements/" + assetAcknowledgement(pending);
        JSONObject filter = new JSONObject().put("list_info", new JSONObject().put("filter_by", new JSONObject().put("name", "pending_asset_acknowledgements")));
        assertTrue(Http.v3("GET", "asset_acknowledgements", filter, 200).toString().contains("\"id\":\"" + assetAcknowledgement(pending) + "\""));
        assertEquals("_remind_acknowledgement", Http.v3("GET", own + "/metadata", null, 200).getJSONObject("metadata").getJSONArray("links").getJSONObject(0).getString("name"));
        JSONObject received = new JSONObject().put("asset_acknowledgement", new JSONObject().put("status", new JSONObject().put("internal_name", "received")));
        int since = mails().size();
        Http.v3("PUT", own + "/save_acknowledgement", received, 200);
        assertTrue(awaitMail(since, "administrator@localhost", "Subject: Asset acknowledgement received")); // the owner is told of his receipt
        assertEquals("acknowledged", Http.v3("GET", "acknowledgements/" + pending.getString("id"), null, 200).getJSONObject("acknowledgement").getJSONObject("status").getString("internal_name"));
        Http.v3("PUT", own + "/save_acknowledgement", received, 400); // no longer pending
    }
}
