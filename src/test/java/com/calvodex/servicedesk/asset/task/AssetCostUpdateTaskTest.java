package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.server.Http;

/**
 * An asset given a purchase cost, an acquisition date and a depreciation from just behind the licence check is depreciated; with
 * this month's book value among its depreciation values, the cost task sets its current cost to that value (two decimals).
 * An asset with its own depreciation and no values yet has them computed, a book value a month, and takes this month's.
 */
class AssetCostUpdateTaskTest {

    /** An asset (from just behind the licence check) bought for 1200, given a straight-line depreciation (5 years, 200 left) and the fields. */
    private static long depreciatedAsset(String name, long acquired, JSONObject fields) throws Exception {
        long depreciation = Long.parseLong(Http.add("asset_depreciations", "asset_depreciation", new JSONObject().put("depreciation_type", new JSONObject().put("id", 1))
                .put("useful_life", 5).put("salvage_value", 200)));
        long assetId = Http.behind("POST", "assets", "asset", new JSONObject().put("name", name).put("product", new JSONObject().put("id", 1))
                .put("state", new JSONObject().put("id", 2)), 200).getJSONObject("asset").getLong("id");
        Http.behind("PUT", "assets/" + assetId, "asset", fields.put("purchase_cost", 1200).put("acquisition_date", new JSONObject().put("value", String.valueOf(acquired)))
                .put("depreciation_detail", new JSONObject().put("id", depreciation)), 200);
        return assetId;
    }

    private static double currentCost(long assetId) {
        return ((Number) value("SELECT \"CURRENTCOST\" FROM \"ResourceToCost\" WHERE \"RESOURCEID\" = ?", assetId)).doubleValue();
    }

    @Test
    void currentCostIsThisMonthsBookValue() throws Exception {
        long assetId = depreciatedAsset("depreciated-laptop", 1704067200000L, new JSONObject());
        Calendar now = Calendar.getInstance();
        int[] status = new int[1];
        Http.v3("POST", "depreciation_values", new JSONObject().put("depreciation_values", new JSONObject().put("asset", new JSONObject().put("id", assetId))
                .put("year", now.get(Calendar.YEAR)).put("month", now.get(Calendar.MONTH)).put("remaining_life", 3).put("book_value", 812.345)), status);
        assertEquals(200, status[0]);

        Scheduler.getInstance().runNow("AssetCostUpdateTask");

        assertEquals(812.35, currentCost(assetId));
    }

    @Test
    void missingDepreciationValuesAreComputedMonthly() throws Exception {
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        long assetId = depreciatedAsset("straight-line-laptop", yearAgo.getTimeInMillis(), new JSONObject().put("is_asset_depreciation", true));

        Scheduler.getInstance().runNow("AssetCostUpdateTask");

        assertEquals(1000.0, currentCost(assetId)); // 1200 less 12 months of 1000 / 60
    }
}
