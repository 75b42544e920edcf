/*
 * A replenishment rule with threshold 3 for product 1 at site 1 is posted, and the task is run at
 * once through the scheduler. The rule's sent flag, the kept Notification and the outbox are then
 * checked.
 */
package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.awaitMail;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.server.Http;

/** A replenishment rule whose product has fewer assets in store than its threshold is mailed (with its product) to the site's technicians, once. */
class AssetReplenishmentNotificationTaskTest {

    @Test
    void lowStockIsMailedAndTheRuleMarkedSent() throws Exception {
        int since = mails().size();
        int[] status = new int[1];
        // The product and site ids refer to seeded rows. The threshold of 3 is what puts the
        // product's store count below the rule.
        JSONObject rule = Http.v3("POST", "asset_replenishments", new JSONObject().put("asset_replenishment", new JSONObject().put("asset_module", new JSONObject().put("id", 1))
                .put("product", new JSONObject().put("id", 1)).put("site", new JSONObject().put("id", 1)).put("threshold_count", 3)), status);
        assertEquals(200, status[0], rule.toString());
        long ruleId = rule.getJSONObject("asset_replenishment").getLong("id");

        Scheduler.getInstance().runNow("AssetReplenishmentNotificationTask");

        // The task sets this flag on the rule once it has mailed it.
        assertEquals(Boolean.TRUE, value("SELECT \"ISNOTIFICATIONSENT\" FROM \"AssetReplenishments\" WHERE \"ASSETREPLENISHMENTID\" = ?", ruleId));
        // MAX collapses every Notification of this type into one address, and it is polled until
        // the task has stored one.
        assertTrue(await(() -> "administrator@localhost".equals(value("SELECT MAX(\"TOADDRESS\") FROM \"Notification\" WHERE \"NOTIFICATIONTYPE\" = 'notifyThresholdCountCrossover'"))));
        // The mail body must carry the product's name inside a table cell.
        assertTrue(awaitMail(since, "administrator@localhost", "Subject: Asset count below threshold", "Latitude 5440</td>"));
    }
}
