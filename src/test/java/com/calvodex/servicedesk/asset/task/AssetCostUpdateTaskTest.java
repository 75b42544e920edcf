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

    @Test
    void currentCostIsThisMonthsBookValue() throws Exception {
        int[] status = new int[1];
        long depreciation = Http.v3("POST", "asset_depreciations", new JSONObject().put("asset_depreciation", new JSONObject().put("depreciation_type", new JSONObject().put("id", 1))
                .put("useful_life", 5).put("salvage_value", 200)), status).getJSONObject("asset_depreciation").getLong("id");
        long assetId = Http.behind("POST", "assets", new JSONObject().put("asset", new JSONObject().put("name", "depreciated-laptop").put("product", new JSONObject().put("id", 1))
                .put("state", new JSONObject().put("id", 2))), status).getJSONObject("asset").getLong("id");
        Http.behind("PUT", "assets/" + assetId, new JSONObject().put("asset", new JSONObject().put("purchase_cost", 1200)
                .put("acquisition_date", new JSONObject().put("value", "1704067200000")).put("depreciation_detail", new JSONObject().put("id", depreciation))), status);
        assertEquals(200, status[0]);
        Calendar now = Calendar.getInstance();
        Http.v3("POST", "depreciation_values", new JSONObject().put("depreciation_values", new JSONObject().put("asset", new JSONObject().put("id", assetId))
                .put("year", now.get(Calendar.YEAR)).put("month", now.get(Calendar.MONTH)).put("remaining_life", 3).put("book_value", 812.345)), status);
        assertEquals(200, status[0]);

        Scheduler.getInstance().runNow("AssetCostUpdateTask");

        assertEquals(812.35, ((Number) value("SELECT \"CURRENTCOST\" FROM \"ResourceToCost\" WHERE \"RESOURCEID\" = ?", assetId)).doubleValue());
    }

    @Test
    void missingDepreciationValuesAreComputedMonthly() throws Exception {
        int[] status = new int[1];
        long depreciation = Http.v3("POST", "asset_depreciations", new JSONObject().put("asset_depreciation", new JSONObject().put("depreciation_type", new JSONObject().put("id", 1))
                .put("useful_life", 5).put("salvage_value", 200)), status).getJSONObject("asset_depreciation").getLong("id");
        long assetId = Http.behind("POST", "assets", new JSONObject().put("asset", new JSONObject().put("name", "straight-line-laptop").put("product", new JSONObject().put("id", 1))
                .put("state", new JSONObject().put("id", 2))), status).getJSONObject("asset").getLong("id");
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        Http.behind("PUT", "assets/" + assetId, "asset", new JSONObject().put("purchase_cost", 1200).put("acquisition_date", new JSONObject().put("value", String.valueOf(yearAgo.getTimeInMillis())))
                .put("depreciation_detail", new JSONObject().put("id", depreciation)).put("is_asset_depreciation", true), 200);

        Scheduler.getInstance().runNow("AssetCostUpdateTask");

        assertEquals(1000.0, ((Number) value("SELECT \"CURRENTCOST\" FROM \"ResourceToCost\" WHERE \"RESOURCEID\" = ?", assetId)).doubleValue()); // 1200 less 12 months of 1000 / 60
    }
}
