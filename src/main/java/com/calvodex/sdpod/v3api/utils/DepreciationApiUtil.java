package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Depreciation of assets: the book value of each month of an asset's useful life (ResourceDepreciationValue:
 * RESOURCEID, YEAR, MONTH, BOOKVALUE, DEPRECIATIONVALUE, TOTALDEPRECIATION, REMAININGLIFE in years), by the
 * depreciation type of its depreciation detail.
 */
public class DepreciationApiUtil {

    /**
     * Recomputes the book values of the assets: {"depreciation_details": [{asset_id, purchase_cost,
     * acquisition_date, depreciation_type, useful_life, salvage_value, depreciation_percent}], "assets": [ids]}.
     */
    public void depreciationCalculationForAssets(JSONObject operation) throws Exception {
        JSONArray details = operation.optJSONArray("depreciation_details");
        JSONArray assets = operation.optJSONArray("assets");
        if (assets != null && !assets.isEmpty()) {
            DataAccess.delete(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), assets.toList().toArray(), QueryConstants.IN));
        }
        if (details == null) {
            return;
        }
        DataObject dataObject = new WritableDataObject();
        for (int i = 0; i < details.length(); i++) {
            JSONObject detail = details.getJSONObject(i);
            Long assetId = detail.optLongObject("asset_id", null);
            double cost = detail.optDouble("purchase_cost", Double.NaN);
            Long acquired = detail.optLongObject("acquisition_date", null);
            long life = detail.optLong("useful_life", 0L);
            if (assetId == null || Double.isNaN(cost) || acquired == null || life <= 0) {
                continue;
            }
            double salvage = detail.optDouble("salvage_value", 0d);
            double percent = detail.optDouble("depreciation_percent", 0d);
            Object type = detail.opt("depreciation_type");
            String typeName = type instanceof JSONObject ? ((JSONObject) type).optString("name", "") : String.valueOf(type);
            LocalDate start = Instant.ofEpochMilli(acquired).atZone(ZoneId.systemDefault()).toLocalDate();
            double bookValue = cost;
            double total = 0d;
            long sumOfYears = life * (life + 1) / 2;
            for (int year = 1; year <= life; year++) {
                double depreciation;
                if ("Declining Balance".equalsIgnoreCase(typeName)) {
                    depreciation = bookValue * percent / 100d;
                } else if ("Double Declining Balance".equalsIgnoreCase(typeName)) {
                    depreciation = bookValue * 2d / life;
                } else if ("Sum Of The Years Digit".equalsIgnoreCase(typeName)) {
                    depreciation = (cost - salvage) * (life - year + 1) / sumOfYears;
                } else {
                    depreciation = (cost - salvage) / life;
                }
                // the year's depreciation spread over its twelve months, one row a month after the acquisition
                for (int month = 1; month <= 12; month++) {
                    double monthly = Math.max(0d, Math.min(depreciation / 12d, bookValue - salvage));
                    bookValue -= monthly;
                    total += monthly;
                    LocalDate date = start.plusMonths((year - 1) * 12L + month);
                    Row row = new Row("ResourceDepreciationValue");
                    row.set("RESOURCEID", assetId);
                    row.set("YEAR", date.getYear());
                    row.set("MONTH", date.getMonthValue() - 1); // months count from 0, as Calendar.MONTH
                    row.set("BOOKVALUE", Math.round(bookValue * 100d) / 100d);
                    row.set("DEPRECIATIONVALUE", Math.round(monthly * 100d) / 100d);
                    row.set("TOTALDEPRECIATION", Math.round(total * 100d) / 100d);
                    row.set("REMAININGLIFE", (int) (life - year));
                    dataObject.addRow(row);
                }
            }
        }
        DataAccess.add(dataObject);
    }

    /**
     * A remaining life in years as text for the user, e.g. "3 Years".
     */
    public String convertIntToDuration(Long userId, int years) {
        String unit;
        try {
            unit = new SDResourceBundle(userId).getString(years == 1 ? "sdp.common.year" : "sdp.common.years");
        } catch (Exception e) {
            unit = years == 1 ? "Year" : "Years";
        }
        return years + " " + unit;
    }
}
