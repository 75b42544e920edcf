/*
 * Carries out an approver's decision on a purchase request and resends pending approvals, both by
 * calling v3 approval operations on paths under
 * /purchase_requests/{id}/approval_levels/{level}/approvals. updatePRStatus reads the request's
 * approvals through PurchaseRepository, picks the approver's pending ones at the form's level
 * number, and approves or rejects each of them. sendApprovalNotification picks the pending
 * approvals by the form's level id instead. A failed API call is raised as an exception carrying
 * the call's result JSON.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Approval actions on purchase requests: an approver's decision and the approval mails.
 */
public class PurchaseFactory {

    /**
     * Used only to name the request in the error that updatePRStatus raises.
     */
    private final String module;

    /** The module the actions are on ("PurchaseRequest"). */
    public PurchaseFactory(String module) {
        this.module = module;
    }

    /**
     * Records the approver's decision ("Approved" or another status for a rejection) on his
     * pending approvals of that level, through the approval's approve or reject operation (which
     * moves the level and the request on). The decision is mailed to the form's mail ids when asked.
     */
    public void updatePRStatus(PurchaseApprovalForm form, String status) throws Exception {
        Long requestId = form.getRequestId();
        // Any status other than exactly "Approved", null included, leads to the reject operation:
        // "Rejected" and "Denied" both give "reject".
        String operation = "Approved".equals(status) ? "approve" : "reject";
        // ApprovalDetails is left-joined with ApprovalLevel and ApprovalStatusDefinition, so each
        // approval row can be matched below to its level row.
        DataObject info = new PurchaseRepository().getPRApprovalInfo(requestId);
        Iterator<Row> rows = info.getRows("ApprovalDetails");
        boolean acted = false;
        while (rows.hasNext()) {
            Row approval = rows.next();
            Row level = info.getRow("ApprovalLevel", eq("ApprovalLevel", "id", approval.get("approval_level_id")));
            // The form carries the level number, not the level id, so it is compared with the
            // level column of the joined row. A missing level row or a null form level never
            // matches, and that ends in the exception below.
            boolean ofLevel = level != null && form.getApprovalLevel() != null && form.getApprovalLevel().equals(((Number) level.get("level")).longValue());
            // With no approval id on the form, every pending approval of the approver at that
            // level is acted on; with one, only that approval is.
            boolean ofApproval = form.getApprovalId() == null || form.getApprovalId().equals(approval.get("APPROVALID"));
            // Only pending approvals are acted on, so approvals that are already decided are
            // skipped rather than decided again.
            if (ofLevel && ofApproval && form.getApproverId().equals(approval.get("APPROVERID")) && MultiLevelApprovalUtil.pending.equals(approval.get("STATUSID"))) {
                Long approvalId = (Long) approval.get("APPROVALID");
                String path = "/purchase_requests/" + requestId + "/approval_levels/" + level.get("id") + "/approvals/" + approvalId + "/" + operation;
                // A null description is sent as an empty comment.
                JSONObject input = new JSONObject().put("approval", new JSONObject().put("comments", form.getDescription() == null ? "" : form.getDescription()));
                APIRequest request = SDPAPIUtil.invokeConvenienceOperation("approval", approvalId, path, EntityOperation.UPDATE, input, form.getApproverId(), operation, null,
                        false, false, false, false, null, false);
                // Stops at the first failed call. Approvals acted on earlier in the loop are not
                // undone here, and no mail is sent.
                if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
                    throw new Exception(request.er.getResultJSON(EntityOperation.UPDATE).toString());
                }
                acted = true;
            }
        }
        // Raised when nothing matched. For example, the level number is not the approver's, the
        // approval is no longer pending, or the form's approval id belongs to someone else.
        if (!acted) {
            throw new Exception("The user " + form.getApproverId() + " has no pending approval of level " + form.getApprovalLevel() + " on " + module + " " + requestId);
        }
        // Mail goes out only after every matched approval was acted on, and only when it was asked
        // for with a non-blank list of addresses. The description is the body, sent as HTML.
        if (form.isEnableMailNotify() && form.getMailIds() != null && !form.getMailIds().trim().isEmpty()) {
            NotificationFactory.getInstance().sendMailNotification(form.getMailIds(), form.getSubject(), form.getDescription() == null ? "" : form.getDescription(), null, "text/html");
        }
    }

    /**
     * Sends the approver's pending approvals of the form's level again (send_notification of the
     * approvals, as the system user): a backup approver of his now gets them, or he gets them back.
     */
    public void sendApprovalNotification(PurchaseApprovalForm form, String status, Long approverId) throws Exception {
        // Here the form's level id, not its level number, selects the approvals.
        Long levelId = form.getApprovalLevelId();
        Criteria ofApprover = eq("ApprovalDetails", "approval_level_id", levelId).and(eq("ApprovalDetails", "APPROVERID", approverId))
                .and(eq("ApprovalDetails", "STATUSID", MultiLevelApprovalUtil.pending));
        List<Long> approvalIds = new ArrayList<>();
        DataAccess.get("ApprovalDetails", ofApprover).getRows("ApprovalDetails").forEachRemaining(row -> approvalIds.add((Long) row.get("APPROVALID")));
        // With nothing to resend, returns without calling the API.
        if (approvalIds.isEmpty()) {
            return;
        }
        // Both the notification content and the operation run as the system user, not as the
        // signed-in user.
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        String path = "/purchase_requests/" + form.getRequestId() + "/approval_levels/" + levelId + "/approvals/send_notification";
        JSONObject notification = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler("purchase_request").getNotificationJSON(form.getRequestId(), systemUser);
        APIRequest request = SDPAPIUtil.invokeConvenienceOperation("approval", approvalIds.toArray(new Long[0]), path, EntityOperation.UPDATE,
                new JSONObject().put("approval", new JSONObject().put("notification", notification)), systemUser, true, false, "send_notification", null, false, false, null, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            throw new Exception(request.er.getResultJSON(EntityOperation.UPDATE).toString());
        }
    }
}
