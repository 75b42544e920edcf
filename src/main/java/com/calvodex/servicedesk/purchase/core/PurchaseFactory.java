package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.util.Iterator;

/**
 * Approval actions on purchase requests: an approver's decision and the approval mails.
 */
public class PurchaseFactory {

    private final String module;

    /** The module the actions are on ("PurchaseRequest"). */
    public PurchaseFactory(String module) {
        this.module = module;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, 0);
    }

    /**
     * Records the approver's decision ("Approved" or another status for a rejection) on his
     * approvals of that level. A rejection rejects the request; when every approval of the level is
     * approved the level is approved, and when no level is left the request is approved. The
     * decision is mailed to the form's mail ids when asked.
     */
    public void updatePRStatus(PurchaseApprovalForm form, String status) throws Exception {
        Long requestId = form.getRequestId();
        boolean approved = "Approved".equals(status);
        DataObject info = new PurchaseRepository().getPRApprovalInfo(requestId);
        Iterator<Row> rows = info.getRows("ApprovalDetails");
        Long levelId = null;
        while (rows.hasNext()) {
            Row approval = rows.next();
            Row level = info.getRow("ApprovalLevel", eq("ApprovalLevel", "id", approval.get("approval_level_id")));
            boolean ofLevel = level != null && form.getApprovalLevel() != null && form.getApprovalLevel().equals(((Number) level.get("level")).longValue());
            boolean ofApproval = form.getApprovalId() == null || form.getApprovalId().equals(approval.get("APPROVALID"));
            if (ofLevel && ofApproval && form.getApproverId().equals(approval.get("APPROVERID"))) {
                DataObject update = DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "APPROVALID", approval.get("APPROVALID")));
                Row row = update.getFirstRow("ApprovalDetails");
                row.set("STATUSID", approved ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied);
                update.updateRow(row);
                DataAccess.update(update);
                levelId = (Long) approval.get("approval_level_id");
            }
        }
        if (levelId == null) {
            throw new Exception("The user " + form.getApproverId() + " has no approval of level " + form.getApprovalLevel() + " on " + module + " " + requestId);
        }
        if (!approved) {
            setLevelStatus(levelId, MultiLevelApprovalUtil.denied);
            setRequestStatus(requestId, "Rejected");
        } else if (isLevelApproved(levelId)) {
            setLevelStatus(levelId, MultiLevelApprovalUtil.approved);
            if (new PurchaseRepository().getInProcessLevel(requestId) == null) {
                setRequestStatus(requestId, "Approved");
            }
        }
        if (form.isEnableMailNotify() && form.getMailIds() != null && !form.getMailIds().trim().isEmpty()) {
            NotificationFactory.getInstance().sendMailNotification(form.getMailIds(), form.getSubject(), form.getDescription() == null ? "" : form.getDescription(), null, "text/html");
        }
    }

    private static boolean isLevelApproved(Long levelId) throws Exception {
        Iterator<Row> rows = DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "approval_level_id", levelId)).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            if (!Boolean.TRUE.equals(row.get("ISDELETED")) && !MultiLevelApprovalUtil.approved.equals(row.get("STATUSID"))) {
                return false;
            }
        }
        return true;
    }

    private static void setLevelStatus(Long levelId, Long statusId) throws Exception {
        DataObject level = DataAccess.get("ApprovalLevel", eq("ApprovalLevel", "id", levelId));
        Row row = level.getFirstRow("ApprovalLevel");
        row.set("status_id", statusId);
        level.updateRow(row);
        DataAccess.update(level);
    }

    private static void setRequestStatus(Long requestId, String statusName) throws Exception {
        DataObject request = DataAccess.get("PurchaseRequest", eq("PurchaseRequest", "REQUESTID", requestId));
        Row row = request.getFirstRow("PurchaseRequest");
        row.set("STATUSID", POUtil.getPOStatusID(statusName));
        request.updateRow(row);
        DataAccess.update(request);
    }

    /**
     * Sends the approval (of that id) to its approver's mail ids, with the link that carries its
     * key, and marks it pending.
     */
    public void sendApprovalNotification(PurchaseApprovalForm form, String status, Long approvalId) throws Exception {
        DataObject approvalDO = DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "APPROVALID", approvalId));
        if (approvalDO.isEmpty()) {
            throw new Exception("No approval " + approvalId);
        }
        Row approval = approvalDO.getFirstRow("ApprovalDetails");
        approval.set("STATUSID", MultiLevelApprovalUtil.pending);
        approvalDO.updateRow(approval);
        DataAccess.update(approvalDO);
        setRequestStatus(form.getRequestId(), status);
        if (form.isEnableMailNotify() && form.getMailIds() != null) {
            String[] content = NotificationFactory.getInstance().getNotificationContent("PRPendingApprovalNotification", new PurchaseRepository().getPRFullDetails(form.getRequestId()));
            String link = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PRApproval?id=" + form.getRequestId()
                    + "&approval_id=" + approvalId + "&KEY=" + approval.get("APPROVAL_KEY") + "&operation=get";
            String description = content[1] == null ? link : content[1].replaceAll("\\$Link", java.util.regex.Matcher.quoteReplacement(link)).replaceAll("\\$Comment", "");
            NotificationFactory.getInstance().sendMailNotification(form.getMailIds(), content[0] == null ? "Purchase request " + form.getRequestId() + " awaits your approval" : content[0], description, null, "text/html");
        }
    }
}
