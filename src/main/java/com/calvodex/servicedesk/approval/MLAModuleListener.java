package com.calvodex.servicedesk.approval;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * What a module does around its approval events. This default serves the custom modules: the
 * before and after hooks of the approval actions change nothing of the module's own record, and
 * its notifications are the generic approval ones.
 */
public class MLAModuleListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(MLAModuleListener.class.getName());

    public void preDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String operation) throws Exception {
    }

    public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String operation, Map<String, List<String>> unresolvedRoles) throws Exception {
    }

    public void preApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) throws Exception {
    }

    public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) throws Exception {
    }

    public void preApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId) throws Exception {
    }

    public void postApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId) throws Exception {
    }

    public void preApprovalClarificationAction(Long clarificationId, APIRequest apiRequest) throws Exception {
    }

    public void postApprovalClarificationAction(Long clarificationId, APIRequest apiRequest) throws Exception {
    }

    public void preResetLevels(APIRequest apiRequest, String module, Long moduleId) throws Exception {
    }

    public void postResetLevels(APIRequest apiRequest, String module, Long moduleId) throws Exception {
    }

    /** The approvals a recommendation goes to: the given ones, or all of the level (null) when none is given. */
    public List<Long> approverListForRecommendation(APIRequest apiRequest, List<Long> approverIds, Long levelId, Long moduleId, Long userId, String module, String operation) throws Exception {
        return approverIds == null || approverIds.isEmpty() ? null : new ArrayList<>(approverIds);
    }

    /** An actioned level goes back to pending when its rule is recounted, except once denied by every approver. */
    public boolean canMarkActionedLevelAsPending(Long moduleId, Long levelId, String configuredRule, Long statusId) throws Exception {
        return !MultiLevelApprovalUtil.denied.equals(statusId) || !"all".equalsIgnoreCase(configuredRule);
    }

    public String getApprovalReplyInfo() {
        return SDResourceBundle.getI18nMsg("sdp.approval.reply.info");
    }

    public String getLevelAutoApproveMsg(APIRequest apiRequest) {
        return SDResourceBundle.getI18nMsg("sdp.approval.level.auto.approved");
    }

    public String getLevelAutoRejectMsg(APIRequest apiRequest) {
        return SDResourceBundle.getI18nMsg("sdp.approval.level.auto.rejected");
    }

    /** The notification template of a notification type: the type itself for custom modules. */
    public String getNotificationTemplate(String notifyType) {
        return notifyType;
    }

    /** The type of the approval mails: a system notification, one of the types a custom module's notification takes. */
    public String getNotificationType(String module) {
        return "system_notification";
    }

    /** The user whose organisation roles the levels resolve: the record's requester (or creator). */
    public Long getUserIdForOrgRoles(APIRequest apiRequest, String module, Long moduleId, JSONObject levelJSON) throws Exception {
        String name = module != null ? module : MultiLevelApprovalUtil.getInstance().getModule();
        EntityBeanObject record = SDPAPIUtil.getEntityBeanObject(name, moduleId);
        JSONObject user = record.optJSONObject("requester") != null ? record.getJSONObject("requester") : record.optJSONObject("created_by");
        return user == null ? null : user.getLong("id");
    }

    /** The group whose organisation roles the levels resolve: the record's group. */
    public Long getQueueIdForOrgRoles(APIRequest apiRequest, String module, Long moduleId) throws Exception {
        return MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module != null ? module : MultiLevelApprovalUtil.getInstance().getModule()).getGroupIdForEntity(moduleId);
    }

    public boolean ignoreApprovalDeletedExceptionForResend() {
        return false;
    }

    public boolean ignoreNotificationFailure(JSONObject response) {
        return false;
    }

    public boolean isAutoTriggerNeededForNextApprovalLevel() {
        return true;
    }

    public boolean isNotificationNeededForDeleteFailure() {
        return true;
    }

    /** Records in the system log that the level's organisation roles named nobody. */
    public void notifyUsersWhenOrgRoleNotResolved(Long moduleId, String levelName, List<String> unresolvedRoles) {
        try {
            ServiceDeskUtil.getInstance().populateSystemLog("Approval", "Organisation roles", "The roles " + unresolvedRoles + " of level " + levelName + " of record " + moduleId + " name no user", "", 1, 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not record the unresolved roles", e);
        }
    }

    /** Fills $ModuleId and $Module of the notification's title and description. */
    public JSONObject replaceModuleVariables(JSONObject notification, Long moduleId) {
        String module = MultiLevelApprovalUtil.getInstance().getModule();
        for (String key : new String[]{"title", "subject", "description"}) {
            if (notification.has(key)) {
                notification.put(key, notification.getString(key).replace("$ModuleId", String.valueOf(moduleId)).replace("$Module", String.valueOf(module)));
            }
        }
        return notification;
    }
}
