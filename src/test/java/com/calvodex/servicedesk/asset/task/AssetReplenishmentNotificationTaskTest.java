package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.mails;
import static com.calvodex.servicedesk.TestDb.startMail;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** A product whose in-store count fell below its replenishment threshold is mailed to the site's technicians, once. */
class AssetReplenishmentNotificationTaskTest {

    @Test
    void lowStockIsMailedAndTheRuleMarkedSent() throws Exception {
        startMail();
        exec("INSERT INTO \"ComponentType\" (\"COMPONENTTYPEID\", \"COMPONENTTYPENAME\", \"RESOURCETYPEID\", \"RESOURCECATEGORYID\") VALUES (9301, 'Replenished Monitor', 1, 1)");
        Long productId = exec("INSERT INTO \"ComponentDefinition\" (\"COMPONENTNAME\", \"COMPONENTTYPEID\") VALUES ('Monitor 24in', 9301)");
        exec("MERGE INTO \"AssetReplenishmentStates\" (\"RESOURCESTATEID\") KEY (\"RESOURCESTATEID\") VALUES (2)");
        exec("INSERT INTO \"Resources\" (\"RESOURCENAME\", \"COMPONENTID\", \"RESOURCESTATEID\", \"SITEID\") VALUES ('monitor-in-store', ?, 2, 1)", productId);
        Long ruleId = exec("INSERT INTO \"AssetReplenishments\" (\"HELPDESKID\", \"SITEID\", \"PRODUCTTYPEID\", \"PRODUCTID\", \"THRESHOLDCOUNT\", \"ISNOTIFICATIONSENT\") VALUES (1, 1, 9301, ?, 3, FALSE)", productId);

        Scheduler.getInstance().runNow("AssetReplenishmentNotificationTask");

        assertEquals(Boolean.TRUE, value("SELECT \"ISNOTIFICATIONSENT\" FROM \"AssetReplenishments\" WHERE \"ASSETREPLENISHMENTID\" = ?", ruleId));
        assertEquals("administrator@localhost", value("SELECT \"TOADDRESS\" FROM \"Notification\" WHERE \"NOTIFICATIONTYPE\" = 'notifyThresholdCountCrossover'"));
        assertTrue(mails().stream().anyMatch(m -> m.contains("X-Envelope-To: administrator@localhost")));
    }
}
