package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.awaitMail;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/**
 * An asset given to a user (added from just behind the licence check) hands AssetNotificationTask the owner's mail: it is sent, kept
 * as a Notification and stamped on the asset's open ownership record.
 */
class AssetNotificationTaskTest {

    @Test
    void assignMailIsSentAndLinkedToOwnershipHistory() throws Exception {
        int since = mails().size();
        JSONObject asset = new JSONObject().put("asset", new JSONObject().put("name", "assigned-laptop").put("product", new JSONObject().put("id", 1))
                .put("state", new JSONObject().put("id", 1)).put("user", new JSONObject().put("id", 1)));
        long assetId = Http.behind("POST", "assets", asset, 200).getJSONObject("asset").getLong("id");

        String stamped = "SELECT n.\"TOADDRESS\" FROM \"ResourceOwnerHistory\" h JOIN \"Notification\" n ON n.\"NOTIFICATIONID\" = h.\"ASSIGNNOTIFICATIONID\""
                + " WHERE h.\"RESOURCEID\" = ? AND n.\"NOTIFICATIONTYPE\" = 'AssignOwnerNotification'";
        assertTrue(await(() -> "administrator@localhost".equals(value(stamped, assetId))));
        assertTrue(awaitMail(since, "administrator@localhost", "Subject: Asset assigned"));
    }
}
