package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;

/** The cost task sets each depreciated asset's current cost to this month's book value (two decimals). */
class AssetCostUpdateTaskTest {

    @Test
    void currentCostIsThisMonthsBookValue() throws Exception {
        Long resourceId = exec("INSERT INTO \"Resources\" (\"RESOURCENAME\", \"ISDEPRECIATIONCALCULATED\") VALUES ('cost-task-laptop', TRUE)");
        Calendar now = Calendar.getInstance();
        exec("INSERT INTO \"ResourceDepreciationValue\" (\"RESOURCEID\", \"MONTH\", \"YEAR\", \"BOOKVALUE\", \"REMAININGLIFE\") VALUES (?, ?, ?, 812.345, 20)",
                resourceId, now.get(Calendar.MONTH), now.get(Calendar.YEAR));
        exec("INSERT INTO \"ResourceToCost\" (\"RESOURCEID\", \"CURRENTCOST\", \"PURCHASECOST\") VALUES (?, 1000, 1000)", resourceId);

        Scheduler.getInstance().runNow("AssetCostUpdateTask");

        assertEquals(812.35, ((Number) value("SELECT \"CURRENTCOST\" FROM \"ResourceToCost\" WHERE \"RESOURCEID\" = ?", resourceId)).doubleValue());
    }
}
