package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The limits and checks of a module's multi-level approvals (settings sdp.approval.*). This
 * default serves every module: beyond the limits the common validators apply, it has no checks of
 * its own.
 */
public class MLAModuleValidator {

    private static final MLAModuleValidator INSTANCE = new MLAModuleValidator();

    public static MLAModuleValidator getInstance() {
        return INSTANCE;
    }

    public int getMaxAllowedApprovalLevels(Long moduleId) {
        return Integer.getInteger("sdp.approval.max.levels", 5);
    }

    public int getMaxAllowedApprovals() {
        return Integer.getInteger("sdp.approval.max.approvals", 20);
    }

    public int getMaxAllowedApprovalClarification() {
        return Integer.getInteger("sdp.approval.max.clarifications", 10);
    }

    public int getMaxAllowedClarificationReplies() {
        return Integer.getInteger("sdp.approval.max.clarification.replies", 20);
    }

    public int getMaxAllowedUsersForClarification() {
        return Integer.getInteger("sdp.approval.max.clarification.users", 10);
    }

    public int getMaximumCommentsLength() {
        return Integer.getInteger("sdp.approval.max.comments.length", 2000);
    }

    /** Comments are needed to reject; approving may go without. */
    public boolean allowEmptyComments(String operation) {
        return !"reject".equalsIgnoreCase(operation);
    }

    /** An approved level takes no new approvals. */
    public boolean allowApprovalAdditionToApprovedLevel(Long moduleId, Long levelId) {
        return false;
    }

    /** The users ({id}) who cannot approve: those without a login. */
    public ArrayList<Long> getNotAllowedUsers(JSONArray users, APIRequest apiRequest) throws Exception {
        ArrayList<Long> notAllowed = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            Object user = users.get(i);
            Long userId = user instanceof JSONObject ? ((JSONObject) user).getLong("id") : users.getLong(i);
            if (DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).isEmpty()) {
                notAllowed.add(userId);
            }
        }
        return notAllowed;
    }

    public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    }

    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    }

    public void validateApprovalClarification(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    }

    public void validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception {
    }

    public void validateApprovalLevelActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception {
    }

    public void validateApprovalClarificationActions(Long clarificationId, APIRequest apiRequest, String operation) throws Exception {
    }

    public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception {
    }

    public void validateSendForRecommendation(APIRequest apiRequest, String module, Long levelId, Long moduleId) throws Exception {
    }
}
