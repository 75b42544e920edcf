package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mails about assets to their users. Each mail is the enabled template of "NotificationContent"
 * of its type, with $Name variables filled in; a task sends it to the user's mail address and keeps it
 * in the "Notification" table. Failures of scheduled scans go to the administrators (role SDAdmin).
 */
public class AssetNotificationUtil {

    private static AssetNotificationUtil instance;

    public static synchronized AssetNotificationUtil getInstance() {
        if (instance == null) {
            instance = new AssetNotificationUtil();
        }
        return instance;
    }

    /**
     * Hands the template's mail to the user, with the details of what it tells of, to the task that sends it and keeps it
     * (AssetAcknowledgmentNotificationTask for acknowledgements, else AssetNotificationTask); false when the template is
     * off or the user has no mail address.
     */
    private boolean notifyUser(String notificationType, Long userId, Map<String, String> values, JSONObject details) throws Exception {
        NotificationFactory factory = NotificationFactory.getInstance();
        DataObject template = factory.getNotificationDetails(notificationType);
        String email = userId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(userId);
        if (template.isEmpty() || !Boolean.TRUE.equals(template.getFirstRow("NotificationContent").getBoolean("ISENABLED")) || email == null || email.isEmpty()) {
            return false;
        }
        Map<String, String> all = new LinkedHashMap<>(values);
        all.put("UserName", String.valueOf(ServiceDeskUtil.getInstance().getUserName(userId)));
        String[] text = factory.getNotificationContent(notificationType, all);
        JSONObject mail = details.put("to", email).put("subject", text[0]).put("message", text[1]).put("notification_name", notificationType)
                .put("PORTALID", MDHThreadLocal.getHelpdesk()).put("USERID", userId).put("TASKUSERID", MDHThreadLocal.getUserId());
        ResourcesUtil resUtil = ResourcesUtil.getInstance();
        String task = notificationType.startsWith("Acknowledgement") ? "AssetAcknowledgmentNotificationTask" : "AssetNotificationTask";
        resUtil.getTaskEngine().forceExecuteTask(resUtil.getTaskClassName(task), 10L, null, null, -1, mail, "AssetNotification");
        return true;
    }

    private void notifyAdministrators(String notificationType, Map<String, String> values) throws Exception {
        for (Long techId : ServiceDeskUtil.getInstance().getAllTechnician(-1L).keySet()) {
            if (ServiceDeskUtil.getInstance().getRolesForUser(techId).contains("SDAdmin")) {
                notifyUser(notificationType, techId, values, new JSONObject());
            }
        }
    }

    private static String assetNames(Long[] resourceIds) throws Exception {
        ArrayList<Long> ids = new ArrayList<>(java.util.Arrays.asList(resourceIds));
        return String.join(", ", AssetUtil.getInstance().getAssetNames(ids).values());
    }

    private static Map<String, String> values(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    public void notifyAssignOwnerInfo(Long[] resourceIds, Long userId) throws Exception {
        notifyUser("AssignOwnerNotification", userId, values("AssetName", assetNames(resourceIds)), new JSONObject().put("ASSETID", new JSONArray(resourceIds)));
    }

    public void notifyDeAssignOwnerInfo(Long resourceId, Long userId) throws Exception {
        notifyUser("DeAssignOwnerNotification", userId, values("AssetName", assetNames(new Long[]{resourceId})), new JSONObject().put("ASSETID", resourceId));
    }

    /** Tells the owner of each asset that his acknowledgement was received (or not). */
    public void notifyAcknowledgementReceived(Long[] resourceIds, Long userId, String notificationType) throws Exception {
        Map<Long, List<Long>> byOwner = new HashMap<>();
        for (Long resourceId : resourceIds) {
            Long owner = userId;
            if (owner == null) {
                DataObject ownerDO = DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
                owner = ownerDO.isEmpty() ? null : ownerDO.getFirstRow("ResourceOwner").getLong("USERID");
            }
            if (owner != null) {
                byOwner.computeIfAbsent(owner, k -> new ArrayList<>()).add(resourceId);
            }
        }
        for (Map.Entry<Long, List<Long>> e : byOwner.entrySet()) {
            notifyUser(notificationType, e.getKey(), values("AssetName", assetNames(e.getValue().toArray(new Long[0]))), new JSONObject());
        }
    }

    public void notifyPendingAcknowledgementReminder(Long[] resourceIds, Long ownerId, DataObject reminderRuleDO) throws Exception {
        notifyUser("AcknowledgementPendingReminder", ownerId, values("AssetName", assetNames(resourceIds)), new JSONObject());
    }

    private static Map<String, String> loanValues(AssetLoanBean bean) throws Exception {
        JSONArray assets = bean.getLoanedAssets();
        List<String> names = new ArrayList<>();
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            names.add(asset.has("name") ? asset.getString("name") : String.valueOf(AssetUtil.getInstance().getAssetName(asset.getLong("id"))));
        }
        return values("AssetName", String.join(", ", names), "LoanStart", ServiceDeskUtil.getDateAsString(bean.getUserID(), bean.getLoanStartDateValue(), "-"),
                "LoanEnd", ServiceDeskUtil.getDateAsString(bean.getUserID(), bean.getLoanEndDateValue(), "-"));
    }

    /** The loan and its assets, which the loan's notification history records. */
    private static JSONObject loanDetails(AssetLoanBean bean) {
        JSONArray assets = bean.getLoanedAssets();
        JSONArray assetIds = new JSONArray();
        for (int i = 0; assets != null && i < assets.length(); i++) {
            assetIds.put(assets.getJSONObject(i).optLong("id"));
        }
        return new JSONObject().put("MODULEID", bean.getId()).put("ASSETID", assetIds);
    }

    public void notifyNewLoanInfo(AssetLoanBean bean) throws Exception {
        notifyUser("NewLoanNotification", bean.getUserID(), loanValues(bean), loanDetails(bean));
    }

    public void notifyExtendLoanInfo(AssetLoanBean bean) throws Exception {
        notifyUser("ExtendLoanNotification", bean.getUserID(), loanValues(bean), loanDetails(bean));
    }

    /** For loaned assets (each with its "loan" and "asset"): mails the user of each loan. */
    private void notifyLoanResources(String notificationType, JSONArray loanResources) throws Exception {
        for (int i = 0; i < loanResources.length(); i++) {
            JSONObject loanResource = loanResources.getJSONObject(i);
            Long loanId = loanResource.getJSONObject("loan").getLong("id");
            DataObject loanDO = DataAccessUtil.getInstance().get("Loan", new Criteria(Column.getColumn("Loan", "LOANID"), loanId, QueryConstants.EQUAL));
            if (loanDO.isEmpty()) {
                continue;
            }
            Long userId = loanDO.getFirstRow("Loan").getLong("USERID");
            JSONObject asset = loanResource.optJSONObject("asset");
            String name = asset == null ? "" : asset.has("name") ? asset.getString("name") : String.valueOf(AssetUtil.getInstance().getAssetName(asset.getLong("id")));
            notifyUser(notificationType, userId, values("AssetName", name,
                    "LoanEnd", ServiceDeskUtil.getDateAsString(userId, loanResource.optLong("loan_end_date_value", 0L), "-")),
                    new JSONObject().put("MODULEID", loanId).put("ASSETID", new JSONArray().put(asset == null ? 0L : asset.optLong("id"))));
        }
    }

    public void notifyAssetLoanExtendInfo(JSONArray loanResources) throws Exception {
        notifyLoanResources("ExtendLoanNotification", loanResources);
    }

    public void notifyReturnAssets(JSONArray loanResources) throws Exception {
        notifyLoanResources("ReturnAssetNotification", loanResources);
    }

    public void notifySccmScheduleFailure(String sccmName) throws Exception {
        notifyAdministrators("SccmScheduleFailureNotification", values("ServerName", sccmName));
    }

    public void notifySolarwindsScheduleFailure(String message) throws Exception {
        notifyAdministrators("SolarwindsScheduleFailureNotification", values("Message", message));
    }

    /**
     * For each site, the products whose stock ran low (product id to name) go to the
     * technicians of that site; the replenishment rows given are then marked notified.
     */
    public void sendReplenishmentNotifications(HashMap<Long, ArrayList<HashMap<Long, String>>> replenishmentInfo, Object[] replenishmentIds) throws Exception {
        for (Map.Entry<Long, ArrayList<HashMap<Long, String>>> site : replenishmentInfo.entrySet()) {
            List<String> products = new ArrayList<>();
            for (HashMap<Long, String> product : site.getValue()) {
                products.addAll(product.values());
            }
            for (Long techId : ServiceDeskUtil.getInstance().getAllTechnician(site.getKey() == null ? -1L : site.getKey()).keySet()) {
                notifyUser("notifyThresholdCountCrossover", techId, values("ProductName", "<tr>" + String.join("</tr><tr>", products) + "</tr>",
                        "SiteName", String.valueOf(ServiceDeskUtil.getInstance().getSiteName(site.getKey()))), new JSONObject());
            }
        }
        if (replenishmentIds.length > 0) {
            DataObject rows = DataAccessUtil.getInstance().get("AssetReplenishments", new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), replenishmentIds, QueryConstants.IN));
            Iterator<Row> it = rows.getRows("AssetReplenishments");
            while (it.hasNext()) {
                Row row = it.next();
                row.set("ISNOTIFICATIONSENT", true);
                rows.updateRow(row);
            }
            DataAccessUtil.getInstance().update(rows);
        }
    }

    /** The assets among the given ones on the technician's sites (all of them when his access is not restricted). */
    public HashSet<Long> getAllowedResourcesForTechnician(Object[] resourceIds, Long userId) throws Exception {
        HashSet<Long> allowed = new HashSet<>();
        for (Object id : resourceIds) {
            Long resourceId = ((Number) id).longValue();
            if (AssetUtil.getInstance().isUserAllowed(userId, resourceId)) {
                allowed.add(resourceId);
            }
        }
        return allowed;
    }
}
