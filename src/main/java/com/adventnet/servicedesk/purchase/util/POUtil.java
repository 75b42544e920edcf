package com.adventnet.servicedesk.purchase.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Purchase orders ("PurchaseOrder", status in "POStatus"), requests ("PurchaseRequest"), their
 * items ("PurchaseOrderItem", "PurchaseRequestItem": COMPONENTID, ITEMNAME, COMPONENTTYPEID,
 * PARTNO), their approvers ("ApprovalDetails": MODULE, ENTITYID, APPROVERID) and the approvers'
 * cost limits ("PurchaseApprovers": USERID, COSTLIMIT).
 */
public class POUtil {

    private static POUtil instance;

    public static synchronized POUtil getInstance() {
        if (instance == null) {
            instance = new POUtil();
        }
        return instance;
    }

    private static Long[] ids(String[] ids) {
        Long[] result = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = Long.valueOf(ids[i].trim());
        }
        return result;
    }

    public static Long getPOStatusID(String statusName) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL, false));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow("POStatus").getLong("STATUSID");
    }

    /** The cost up to which the user may approve, or -1 for no limit. */
    public static Double getApproverCostLimit(Long userId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("PurchaseApprovers", eq("PurchaseApprovers", "USERID", userId));
        Double limit = dataObject.isEmpty() ? null : dataObject.getFirstRow("PurchaseApprovers").getDouble("COSTLIMIT");
        return limit == null ? -1.0 : limit;
    }

    public static ArrayList<Long> getAllApproversIDArrayListOfPurchaseRequest(Long requestId) throws Exception {
        Criteria criteria = eq("ApprovalDetails", "MODULE", "purchase_request").and(eq("ApprovalDetails", "ENTITYID", requestId));
        ArrayList<Long> approvers = new ArrayList<>();
        Iterator<Row> it = DataAccessUtil.getInstance().get("ApprovalDetails", criteria).getRows("ApprovalDetails");
        while (it.hasNext()) {
            Row row = it.next();
            if (!Boolean.TRUE.equals(row.getBoolean("ISDELETED")) && !approvers.contains(row.getLong("APPROVERID"))) {
                approvers.add(row.getLong("APPROVERID"));
            }
        }
        return approvers;
    }

    public Boolean isProductUsedInAsset(String[] productIds) throws Exception {
        return !DataAccessUtil.getInstance().get("Resources", eq("Resources", "COMPONENTID", ids(productIds))).isEmpty();
    }

    public Boolean isProductUsedInPO(String[] productIds) throws Exception {
        return !DataAccessUtil.getInstance().get("PurchaseOrderItem", eq("PurchaseOrderItem", "COMPONENTID", ids(productIds))).isEmpty();
    }

    public Boolean isProductUsedInPR(String[] productIds) throws Exception {
        return !DataAccessUtil.getInstance().get("PurchaseRequestItem", eq("PurchaseRequestItem", "COMPONENTID", ids(productIds))).isEmpty();
    }

    public Boolean isPurchaseApprovalCommentMandatory() throws Exception {
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("APPROVAL_COMMENT_MANDATORY", "Purchase", "false"));
    }

    private static void updateItems(String table, Long productId, Object[][] values) throws Exception {
        UpdateQuery query = new UpdateQueryImpl(table);
        for (Object[] value : values) {
            query.setUpdateColumn((String) value[0], value[1]);
        }
        query.setCriteria(eq(table, "COMPONENTID", productId));
        DataAccessUtil.getInstance().update(query);
    }

    public void updatePartNoInPurchaseModule(Long productId, String partNo) throws Exception {
        updateItems("PurchaseOrderItem", productId, new Object[][]{{"PARTNO", partNo}});
        updateItems("PurchaseRequestItem", productId, new Object[][]{{"PARTNO", partNo}});
    }

    public void updatePurchaseOrderItem(Long productId, String productName, Long productTypeId) throws Exception {
        updateItems("PurchaseOrderItem", productId, new Object[][]{{"ITEMNAME", productName}, {"COMPONENTTYPEID", productTypeId}});
    }

    public void updatePurchaseRequestItem(Long productId, String productName, Long productTypeId) throws Exception {
        updateItems("PurchaseRequestItem", productId, new Object[][]{{"ITEMNAME", productName}, {"COMPONENTTYPEID", productTypeId}});
    }

    /** The order's values for its notification: each column of its row, with VendorName and Status. */
    public HashMap<String, String> getPurchaseOrderDetails(Long purchaseOrderId) throws Exception {
        HashMap<String, String> details = new HashMap<>();
        DataObject dataObject = DataAccessUtil.getInstance().get("PurchaseOrder", eq("PurchaseOrder", "PURCHASEORDERID", purchaseOrderId));
        if (dataObject.isEmpty()) {
            return details;
        }
        Row row = dataObject.getFirstRow("PurchaseOrder");
        for (String column : MetaDataUtil.getColumnNames("PurchaseOrder")) {
            details.put(column, String.valueOf(row.get(column)));
        }
        DataObject vendor = DataAccessUtil.getInstance().get("VendorDefinition", eq("VendorDefinition", "VENDORID", row.get("VENDORID")));
        details.put("VendorName", vendor.isEmpty() ? "" : vendor.getFirstRow("VendorDefinition").getString("NAME"));
        DataObject status = DataAccessUtil.getInstance().get("POStatus", eq("POStatus", "STATUSID", row.get("STATUSID")));
        details.put("Status", status.isEmpty() ? "" : status.getFirstRow("POStatus").getString("STATUSNAME"));
        return details;
    }

    /**
     * Puts the order into the status and mails the approver the pending-approval notification with
     * the link to approve it.
     */
    public void sendTOApprove(Long purchaseOrderId, String status, Object request, Long userId, String comments, String emailId, Object form,
            String scheme, boolean sendMail, Object attachments, String module, Long approvalId, Long approvalLevelId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("PurchaseOrder");
        query.setUpdateColumn("STATUSID", getPOStatusID(status));
        query.setCriteria(eq("PurchaseOrder", "PURCHASEORDERID", purchaseOrderId));
        DataAccessUtil.getInstance().update(query);
        if (!sendMail || emailId == null || emailId.isEmpty()) {
            return;
        }
        String[] text = NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification", getPurchaseOrderDetails(purchaseOrderId));
        String link = scheme + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/POApproval?id=" + purchaseOrderId + "&approval_id=" + approvalId;
        String content = text[1] == null ? link : text[1].replace("$Link", link).replace("$Comment", comments == null ? "" : comments);
        String messageId = NotificationFactory.getInstance().sendMailNotification(emailId, text[0], content, null, "text/html");
        NotificationFactory.getInstance().populateNotificationTable(userId, null, text[0], content, module, messageId, emailId, null, purchaseOrderId, null, "purchase_order");
    }
}
