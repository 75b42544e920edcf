package com.calvodex.servicedesk.asset.loan.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Loans of assets: Loan (LOANID, USERID, SITEID, STATUS On Loan/Extended/Closed, STARTTIME, ENDTIME,
 * EXTENDEDTO, CREATEDBY, COMMENTS), LoanResources (LOANRESOURCEID, LOANID, RESOURCEID, STARTTIME, ENDTIME,
 * ISRETURNED), how often an asset was loaned (LoanFrequency: RESOURCEID, LOANCOUNT, LOANEDDAYS)
 * and the notifications sent about a loan (LoanNotificationHistory: LOANID, RESOURCEID,
 * NOTIFICATIONNAME, NOTIFICATIONID, ISESCALATED, SENTTIME).
 */
public class AssetLoanUtil {

    private static final AssetLoanUtil INSTANCE = new AssetLoanUtil();

    public static AssetLoanUtil getInstance() {
        return INSTANCE;
    }

    /** Records a loan of the assets to the user (from the asset's own loan fields). */
    public void addLoan(JSONArray resourceIds, Long resourceStateId, Long start, Long end, Long userId, Long siteId, String comments) throws Exception {
        DataObject loan = new WritableDataObject();
        Row row = new Row("Loan");
        row.set("USERID", userId);
        row.set("SITEID", siteId);
        row.set("STATUS", "On Loan");
        row.set("STARTTIME", start);
        row.set("ENDTIME", end);
        row.set("EXTENDEDTO", end);
        row.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
        row.set("CREATEDTIME", System.currentTimeMillis());
        row.set("COMMENTS", comments);
        loan.addRow(row);
        DataAccess.add(loan);
        Long loanId = ((Number) loan.getFirstValue("Loan", "LOANID")).longValue();
        DataObject resources = new WritableDataObject();
        for (int i = 0; i < resourceIds.length(); i++) {
            Row resource = new Row("LoanResources");
            resource.set("LOANID", loanId);
            resource.set("RESOURCEID", resourceIds.getLong(i));
            resource.set("ISRETURNED", Boolean.FALSE);
            resource.set("STARTTIME", start);
            resource.set("ENDTIME", end);
            resources.addRow(resource);
        }
        DataAccess.add(resources);
    }

    /** The open loan of the asset, or null. */
    public Long getActiveLoanId(Long resourceId) throws Exception {
        Row loaned = getActiveLoanResource(resourceId);
        return loaned == null ? null : loaned.getLong("LOANID");
    }

    /** The asset's row of its open loan (LoanResources), or null. */
    private Row getActiveLoanResource(Long resourceId) throws Exception {
        Iterator<Row> rows = DataAccess.get("LoanResources", eq("LoanResources", "RESOURCEID", resourceId).and(eq("LoanResources", "ISRETURNED", Boolean.FALSE))).getRows("LoanResources");
        while (rows.hasNext()) {
            Row loaned = rows.next();
            DataObject loan = DataAccess.get("Loan", eq("Loan", "LOANID", loaned.getLong("LOANID")));
            if (!loan.isEmpty() && !"Closed".equals(loan.getFirstValue("Loan", "STATUS"))) {
                return loaned;
            }
        }
        return null;
    }

    private void setStatus(Long loanId, String status) throws Exception {
        DataObject loan = DataAccess.get("Loan", eq("Loan", "LOANID", loanId));
        if (loan.isEmpty()) {
            throw new Exception("No loan " + loanId);
        }
        Row row = loan.getFirstRow("Loan");
        row.set("STATUS", status);
        loan.updateRow(row);
        DataAccess.update(loan);
    }

    /** Closes the loan once all of its assets are returned. */
    public void checkAndCloseLoan(Long loanId) throws Exception {
        if (DataAccess.get("LoanResources", eq("LoanResources", "LOANID", loanId).and(eq("LoanResources", "ISRETURNED", Boolean.FALSE))).isEmpty()) {
            setStatus(loanId, "Closed");
        }
    }

    /** Marks the loan extended once it is extended past its end. */
    public void checkAndExtendLoan(Long loanId) throws Exception {
        DataObject loan = DataAccess.get("Loan", eq("Loan", "LOANID", loanId));
        if (loan.isEmpty()) {
            throw new Exception("No loan " + loanId);
        }
        Row row = loan.getFirstRow("Loan");
        Object extendedTo = row.get("EXTENDEDTO");
        Object end = row.get("ENDTIME");
        if (extendedTo != null && (end == null || ((Number) extendedTo).longValue() > ((Number) end).longValue())) {
            setStatus(loanId, "Extended");
        }
    }

    /** Counts one more loan of the asset, for that many days. */
    public void addLoanFrequency(Long resourceId, int loanedDays) throws Exception {
        DataObject frequency = DataAccess.get("LoanFrequency", eq("LoanFrequency", "RESOURCEID", resourceId));
        if (frequency.isEmpty()) {
            frequency = new WritableDataObject();
            Row row = new Row("LoanFrequency");
            row.set("RESOURCEID", resourceId);
            row.set("LOANCOUNT", 1L);
            row.set("LOANEDDAYS", (long) loanedDays);
            frequency.addRow(row);
        } else {
            Row row = frequency.getFirstRow("LoanFrequency");
            row.set("LOANCOUNT", ((Number) row.get("LOANCOUNT")).longValue() + 1);
            row.set("LOANEDDAYS", ((Number) row.get("LOANEDDAYS")).longValue() + loanedDays);
            frequency.updateRow(row);
        }
        DataAccess.update(frequency);
    }

    /** The time of a date shown in that format, in the user's time zone; at the day's end when asked. */
    public Long constructDateTime(String displayValue, String dateFormat, Boolean isEndOfTheDay) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        format.setTimeZone(java.util.TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId())));
        Calendar calendar = Calendar.getInstance(format.getTimeZone());
        calendar.setTime(format.parse(displayValue));
        if (Boolean.TRUE.equals(isEndOfTheDay)) {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        }
        return calendar.getTimeInMillis();
    }

    /** The asset (id, name, state, site) as the loan form shows it, with its open loan and that loan's start and end time. */
    public JSONObject getLoanResourcesJSON(Long resourceId) throws Exception {
        DataObject resource = DataAccess.get("Resources", eq("Resources", "RESOURCEID", resourceId));
        if (resource.isEmpty()) {
            throw new Exception("No asset " + resourceId);
        }
        Row row = resource.getFirstRow("Resources");
        Row loaned = getActiveLoanResource(resourceId);
        return new JSONObject().put("id", resourceId).put("name", row.get("RESOURCENAME")).put("state", new JSONObject().put("id", row.get("RESOURCESTATEID")))
                .put("site", row.get("SITEID") == null ? JSONObject.NULL : new JSONObject().put("id", row.get("SITEID"))).put("is_loanable", Boolean.TRUE.equals(row.get("ISLOANABLE")))
                .put("active_loan_id", loaned == null ? JSONObject.NULL : loaned.get("LOANID"))
                .put("start_time", loaned == null ? JSONObject.NULL : new JSONObject().put("value", loaned.get("STARTTIME")))
                .put("end_time", loaned == null ? JSONObject.NULL : new JSONObject().put("value", loaned.get("ENDTIME")));
    }

    /** An asset may be loaned when it is loanable and not on loan already. */
    public boolean isAssetLoanable(AssetBean asset) throws Exception {
        return asset.isLoanable() && getActiveLoanId(asset.getId()) == null;
    }

    /** Turns the bean's date-time fields given as {"value": millis} or millis into millis. */
    public void updateDateTime(AssetLoanBean bean, JSONArray dateColumns) {
        for (int i = 0; i < dateColumns.length(); i++) {
            String column = dateColumns.getString(i);
            Object value = bean.opt(column);
            if (value instanceof JSONObject && ((JSONObject) value).has("value")) {
                bean.put(column, new JSONObject().put("value", Long.valueOf(((JSONObject) value).get("value").toString())));
            } else if (value instanceof Number || value instanceof String && ((String) value).matches("\\d+")) {
                bean.put(column, new JSONObject().put("value", Long.valueOf(value.toString())));
            }
        }
    }

    /** Changes the assets (each an {id, ...} of asset fields) through the asset API, as that user. */
    public void invokeAssetUpdateAPI(JSONArray assets, Long userId, String comments) throws Exception {
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = new JSONObject(assets.getJSONObject(i).toString());
            Long id = asset.getLong("id");
            asset.remove("id");
            if (comments != null && !asset.has("state_history_comments")) {
                asset.put("state_history_comments", comments);
            }
            APIRequest request = SDPAPIUtil.invokeUpdateAPI("asset_asset", id, null, new JSONObject().put("asset_asset", asset), userId, true, true, false, false, java.util.Map.of("from_module", "asset_loan"), false, false);
            if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
                throw new Exception("Asset " + id + " was not updated: " + request.er.getResultJSON(EntityOperation.UPDATE));
            }
        }
    }

    /** Gives the loaned assets to the user (state, user, department, site, loan dates). */
    public void handleOwnerChange(Long[] resourceIds, Long resourceStateId, String user, String department, String site, Long startTime, Long endTime, Long userId, String comments) throws Exception {
        JSONArray assets = new JSONArray();
        for (Long resourceId : resourceIds) {
            JSONObject asset = new JSONObject().put("id", resourceId).put("state", new JSONObject().put("id", resourceStateId));
            asset.put("user", user == null ? JSONObject.NULL : new JSONObject().put("id", Long.valueOf(user)));
            asset.put("department", department == null ? JSONObject.NULL : new JSONObject().put("id", Long.valueOf(department)));
            if (site != null) {
                asset.put("site", new JSONObject().put("id", Long.valueOf(site)));
            }
            asset.put("loan_start", startTime == null ? JSONObject.NULL : new JSONObject().put("value", startTime));
            asset.put("loan_end", endTime == null ? JSONObject.NULL : new JSONObject().put("value", endTime));
            assets.put(asset);
        }
        invokeAssetUpdateAPI(assets, userId, comments);
    }

    /** Records a loan of the assets made by changing the assets themselves (user, site, loan dates). */
    public void handleLoanChange(Long[] resourceIds, Long resourceStateId, String user, String department, String site, boolean isLoan, long startTime, long endTime,
            Long performedBy, String comments, long changedTime, boolean fromAsset) throws Exception {
        if (!isLoan) {
            return;
        }
        JSONArray ids = new JSONArray();
        for (Long resourceId : resourceIds) {
            if (getActiveLoanId(resourceId) == null) {
                ids.put(resourceId);
            }
        }
        if (ids.length() > 0) {
            addLoan(ids, resourceStateId, startTime, endTime, user == null ? null : Long.valueOf(user), site == null ? null : Long.valueOf(site), comments == null ? "" : comments);
        }
    }

    /** Records that the notification was sent about the loan's assets. */
    public void updateNotificationHistory(String notificationName, Long loanId, JSONArray assetIds, boolean isEscalated, Long notificationId) throws Exception {
        DataObject history = new WritableDataObject();
        for (int i = 0; assetIds != null && i < assetIds.length(); i++) {
            Row row = new Row("LoanNotificationHistory");
            row.set("LOANID", loanId);
            row.set("RESOURCEID", assetIds.getLong(i));
            row.set("NOTIFICATIONNAME", notificationName);
            row.set("NOTIFICATIONID", notificationId);
            row.set("ISESCALATED", isEscalated);
            row.set("SENTTIME", System.currentTimeMillis());
            history.addRow(row);
        }
        DataAccess.add(history);
    }
}
