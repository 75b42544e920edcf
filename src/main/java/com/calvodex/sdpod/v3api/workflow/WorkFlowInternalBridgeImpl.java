/*
 * Implements WorkFlowInternalBridge by delegating each call to a shared utility instance: role
 * lookups go to RoleUtils, user hierarchy and status to UserAdminUtil, service actions to
 * IntegrationUtil, and role names to UserAPIUtil. The class keeps no state, and arguments and
 * results pass through unchanged.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowInternalBridgeImpl implements WorkFlowInternalBridge{

    @Override
    public JSONObject getOrgRoleDetails(Long orgRoleId) throws Exception {
        return RoleUtils.getInstance().getOrgRoleDetails(orgRoleId);
    }

    @Override
    public JSONArray getAssociationDetails(Long entityID, Long orgRoleId, Long userID) throws Exception {
        return RoleUtils.getInstance().getAssociationDetails(entityID, orgRoleId, userID);
    }

    @Override
    public Long getUserDepartmentHead(Long userId) throws Exception {
        return UserAdminUtil.getInstance().getUserDepartmentHead(userId);
    }

    @Override
    public Long getReportingTo(Long userId) throws Exception {
        return UserAdminUtil.getInstance().getReportingTo(userId);
    }

    @Override
    public boolean isActiveUser(Long userID) throws Exception {
        return UserAdminUtil.getInstance().isActiveUser(userID);
    }

    @Override
    public JSONObject executeServiceAction(JSONObject metadata) throws Exception {
        return IntegrationUtil.getInstance().executeServiceAction(metadata);
    }

    @Override
    public JSONObject getServiceAction(Long actionID) throws Exception {
        return IntegrationUtil.getInstance().getServiceAction(actionID);
    }

    @Override
    public String getRoleName(Long roleID) throws Exception {
        return UserAPIUtil.getInstance().getRoleName(roleID);
    }

    @Override
    public String getRoleDisplayNameFromId(Long roleId) {
        return RoleUtils.getInstance().getRoleDisplayNameFromId(roleId);
    }
}
