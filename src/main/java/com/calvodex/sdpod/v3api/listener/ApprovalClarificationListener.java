/*
 * Handles add, update and delete events on approval clarification comments around the
 * module-specific MLAModuleListener that MultiLevelApprovalUtil resolves for the current module.
 * Before the database write it only delegates to that listener. After the write it reads the
 * approval module, level and approval IDs from the request's transient values, updates approval
 * and level statuses, sends notifications and writes a user audit entry, then delegates. Adding a
 * clarification sets the approval to pending clarification; deleting the last pending one returns
 * the approval, and then the level, to pending. Audit entries are skipped when the API call runs
 * as the system user.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.ApprovalClarificationUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApprovalClarificationListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent entityEvent) throws Exception {
        String module = MultiLevelApprovalUtil.getInstance().getModule();
        MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
        mlaModuleListener.beforeDBEvent(entityEvent);
    }

    @Override
    public void afterDBEvent(EntityEvent entityEvent) throws Exception {
        APIRequest apiRequest = entityEvent.request;
        String module = MultiLevelApprovalUtil.getInstance().getModule();
        // These transient values must already be on the request as Long; any other type fails the
        // cast with ClassCastException.
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        Long approvalLevelId = (Long) apiRequest.getTransientValue("level_id");
        Long approvalId = (Long)apiRequest.getTransientValue("approval_id");

        JSONObject userAudit = new JSONObject();
        Long clarificationId = null;

        if(EventType.ADD.equals(entityEvent.getType()) || EventType.UPDATE.equals(entityEvent.getType())) {

            EntityBeanObject bean = entityEvent.new_beanobj;

            // Assumes the new bean for clarification events is always a CommentBean.
            CommentBean commentBean = (CommentBean) bean;
            clarificationId = commentBean.getLong("id");

            // True marks the comment as a clarification request; false is handled below as a reply
            // to one.
            boolean isClarification = ApprovalClarificationUtil.getInstance().isClarification(clarificationId);

            // Status only changes when a clarification request is added, not on edits or on
            // replies.
            if(EventType.ADD.equals(entityEvent.getType()) && isClarification) {
                ApprovalClarificationUtil.getInstance()
                    .changeApprovalStatusToPendingClarification(module, moduleId, approvalLevelId, approvalId, clarificationId, apiRequest);
            }

            boolean sendNotification = true;

            if(EventType.UPDATE.equals(entityEvent.getType())) {
                Map<String, FieldDiff> diff = entityEvent.differingValues;
                // A resolve toggle without a content change sends no notification: a diff of
                // {is_resolved} stays silent, while {is_resolved, content} still notifies.
                if(diff.containsKey("is_resolved") && (!diff.containsKey("content"))) {
                    sendNotification = false;
                }

                // Only resolve toggles get a specific audit action; other updates fall through to
                // the generic entry below.
                if(diff.containsKey("is_resolved")) {
                    if(commentBean.optBoolean("is_resolved", false)) {
                        userAudit.put("action", "mark_as_resolved");
                    } else {
                        userAudit.put("action", "mark_as_pending");
                    }
                    userAudit.put("module", module);
                    userAudit.put("module_id", moduleId);
                    userAudit.put("sub_module", "approval_clarification");
					if(clarificationId != null){
						userAudit.put("sub_module_id", clarificationId);
					}
                    userAudit.put("mode", "application");
                }

            }

            if(sendNotification) {
                JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, approvalId);

                JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");

                // The approver is only needed to tell who replied, so it is not read for
                // clarification requests.
                Long approverId= isClarification ? null : approvalJSON.getJSONObject("approver").getLong("id");

                // Clarification request gives notify-clarification-add; a reply owned by the
                // approver notifies the user; any other reply notifies the approver.
                String notifyType = isClarification ? "notify-clarification-add" : commentBean.getCommentOwner().equals(approverId) ? "notify-user-on-clarification-reply" : "notify-approver-on-clarification-reply";

                ApprovalClarificationUtil.getInstance().notifyApprovalClarification(bean, module, moduleId, notifyType, approvalJSON, levelJSON);
            }

        }

        if(EventType.DELETE.equals(entityEvent.getType())){
            // Delete events carry no new bean, so the clarification ID comes from the request's
            // entity ID.
            clarificationId = apiRequest.entityId;
            // Only when no clarifications remain pending on this approval does it go back to
            // pending.
            int pending_clarifications = MultiLevelApprovalUtil.getInstance().getPendingClarificationCount(module, moduleId, approvalLevelId, approvalId, apiRequest);
            if(pending_clarifications == 0) {
                ApprovalClarificationUtil.getInstance()
                        .changeApprovalStatusToPending(module, moduleId, approvalLevelId, approvalId, clarificationId, apiRequest);
            }

            // The level returns to pending only when no approval in it is still awaiting
            // clarification.
            int clarificationApprovals = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId, apiRequest);
            if(clarificationApprovals == 0)
            {
                ApprovalClarificationUtil.getInstance()
                        .changeApprovalLevelStatus(module, moduleId, approvalLevelId, MultiLevelApprovalUtil.pending, apiRequest);
            }

        }

        // Falls back to the event type as the action for adds, deletes and updates that did not
        // toggle is_resolved.
        if(userAudit.isEmpty()) {
            userAudit.put("action", entityEvent.getType());
            userAudit.put("module", module);
            userAudit.put("module_id", moduleId);
            userAudit.put("sub_module", "approval_clarification");
			if(clarificationId != null){
				userAudit.put("sub_module_id", clarificationId);
			}
            userAudit.put("mode", "application");
        }
        if(!ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
        }

        // Delegation runs last, after the statuses and audit above have been handled.
        MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
        mlaModuleListener.afterDBEvent(entityEvent);

    }
}
