package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Reads purchase requests and their approvals: PurchaseRequest (REQUESTID, TITLE, STATUSID,
 * OWNERID, TECHNICIANID, VENDORID, SITEID), PurchaseRequestItem (REQUESTID, QUANTITY, PRICE),
 * PurchaseOrder (PURCHASEORDERID, REQUESTID), POStatus, and the approvals kept as ApprovalLevel
 * rows linked by PR_ApprovalLevel (EntityID, LevelID) with ApprovalDetails (MODULE
 * "purchase_request", ENTITYID) and ApprovalStatusDefinition (STATUSID, STATUSNAME).
 */
public class PurchaseRepository {

    static final String MODULE = "purchase_request";

    /** The approvals of the request with their levels and status names. */
    public DataObject getPRApprovalInfo(Long requestId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        query.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ApprovalDetails", "ApprovalStatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        query.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
        query.setCriteria(eq("ApprovalDetails", "MODULE", MODULE).and(eq("ApprovalDetails", "ENTITYID", requestId)));
        return DataAccess.get(query);
    }

    /** The request's fields by the names of its notification variables ($RequestID, $Title, $Status, $TotalCost ...). */
    public HashMap<String, Object> getPRFullDetails(Long requestId) throws Exception {
        DataObject dataObject = DataAccess.get("PurchaseRequest", eq("PurchaseRequest", "REQUESTID", requestId));
        if (dataObject.isEmpty()) {
            throw new Exception("No purchase request " + requestId);
        }
        Row row = dataObject.getFirstRow("PurchaseRequest");
        HashMap<String, Object> details = new HashMap<>();
        details.put("RequestID", requestId);
        details.put("Title", row.get("TITLE"));
        details.put("Status", statusName(row.getLong("STATUSID")));
        details.put("TotalCost", getTotalCost(requestId));
        details.put("RequestedBy", row.get("OWNERID") == null ? null : ServiceDeskUtil.getInstance().getUserName(row.getLong("OWNERID")));
        return details;
    }

    static String statusName(Long statusId) throws Exception {
        DataObject status = DataAccess.get("POStatus", eq("POStatus", "STATUSID", statusId));
        return status.isEmpty() ? null : (String) status.getFirstValue("POStatus", "STATUSNAME");
    }

    /** The sum of quantity times price of the request's items. */
    public Double getTotalCost(Long requestId) throws Exception {
        double total = 0;
        Iterator<Row> items = DataAccess.get("PurchaseRequestItem", eq("PurchaseRequestItem", "REQUESTID", requestId)).getRows("PurchaseRequestItem");
        while (items.hasNext()) {
            Row item = items.next();
            total += (item.getDouble("QUANTITY") == null ? 0 : item.getDouble("QUANTITY")) * (item.getDouble("PRICE") == null ? 0 : item.getDouble("PRICE"));
        }
        return total;
    }

    public String getPRTechnicianMailId(Long requestId) throws Exception {
        DataObject dataObject = DataAccess.get("PurchaseRequest", eq("PurchaseRequest", "REQUESTID", requestId));
        Object technician = dataObject.isEmpty() ? null : dataObject.getFirstValue("PurchaseRequest", "TECHNICIANID");
        return technician == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) technician);
    }

    /** The mail addresses of the approvers of that level who have not approved yet. */
    public List<String> getUnApprovedApproverMailIds(Long requestId, Long approvalLevel) throws Exception {
        List<String> mailIds = new ArrayList<>();
        DataObject approvals = getPRApprovalInfo(requestId);
        Iterator<Row> rows = approvals.getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row approval = rows.next();
            Row level = approvals.getRow("ApprovalLevel", eq("ApprovalLevel", "id", approval.get("approval_level_id")));
            boolean ofLevel = level != null && approvalLevel != null && approvalLevel.equals(((Number) level.get("level")).longValue());
            if (ofLevel && !Boolean.TRUE.equals(approval.get("ISDELETED")) && !com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.approved.equals(approval.get("STATUSID"))) {
                String mail = ServiceDeskUtil.getInstance().getUserEMailID((Long) approval.get("APPROVERID"));
                if (mail != null && !mailIds.contains(mail)) {
                    mailIds.add(mail);
                }
            }
        }
        return mailIds;
    }

    /** True when the purchase request that the order was raised from is Canceled. */
    public Boolean isAssociatedPRCanceled(Long purchaseOrderId) throws Exception {
        DataObject order = DataAccess.get("PurchaseOrder", eq("PurchaseOrder", "PURCHASEORDERID", purchaseOrderId));
        Object requestId = order.isEmpty() ? null : order.getFirstValue("PurchaseOrder", "REQUESTID");
        if (requestId == null) {
            return Boolean.FALSE;
        }
        DataObject request = DataAccess.get("PurchaseRequest", eq("PurchaseRequest", "REQUESTID", requestId));
        return !request.isEmpty() && "Canceled".equals(statusName(request.getFirstRow("PurchaseRequest").getLong("STATUSID")));
    }

    public boolean isPRApprovalConfigured(Long requestId) throws Exception {
        return !DataAccess.get("PR_ApprovalLevel", eq("PR_ApprovalLevel", "EntityID", requestId)).isEmpty();
    }

    /** The level now waiting for approval: the lowest level not yet approved; null when none is. */
    public Long getInProcessLevel(Long requestId) throws Exception {
        Long inProcess = null;
        for (Row level : levels(requestId)) {
            long number = ((Number) level.get("level")).longValue();
            if (!com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil.approved.equals(level.get("status_id")) && (inProcess == null || number < inProcess)) {
                inProcess = number;
            }
        }
        return inProcess;
    }

    /** The lowest level at which the signed-in user approves the request; null when he approves none. */
    public Long getApprovalLevelOfApprover(Long requestId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject approvals = getPRApprovalInfo(requestId);
        Long lowest = null;
        Iterator<Row> rows = approvals.getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row approval = rows.next();
            Row level = approvals.getRow("ApprovalLevel", eq("ApprovalLevel", "id", approval.get("approval_level_id")));
            if (userId.equals(approval.get("APPROVERID")) && level != null) {
                long number = ((Number) level.get("level")).longValue();
                lowest = lowest == null || number < lowest ? number : lowest;
            }
        }
        return lowest;
    }

    static List<Row> levels(Long requestId) throws Exception {
        List<Row> levels = new ArrayList<>();
        List<Long> levelIds = new ArrayList<>();
        Iterator<Row> links = DataAccess.get("PR_ApprovalLevel", eq("PR_ApprovalLevel", "EntityID", requestId)).getRows("PR_ApprovalLevel");
        while (links.hasNext()) {
            levelIds.add(links.next().getLong("LevelID"));
        }
        if (!levelIds.isEmpty()) {
            DataAccess.get("ApprovalLevel", eq("ApprovalLevel", "id", levelIds.toArray())).getRows("ApprovalLevel").forEachRemaining(levels::add);
        }
        levels.sort((a, b) -> Integer.compare(((Number) a.get("level")).intValue(), ((Number) b.get("level")).intValue()));
        return levels;
    }
}
