/*
 * Declares the service desk lookups a workflow needs: an org role and its associations, a user's
 * department head, reporting manager and active status, role names, and fetching or running a
 * service action.
 */
package com.calvodex.sdpod.v3api.workflow;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service desk lookups that workflows need (roles, users, service actions).
 */
public interface WorkFlowInternalBridge {

    JSONObject getOrgRoleDetails(Long orgRoleId) throws Exception;

    JSONArray getAssociationDetails(Long entityID, Long orgRoleId, Long userID) throws Exception;

    Long getUserDepartmentHead(Long userId) throws Exception;

    Long getReportingTo(Long userId) throws Exception;

    boolean isActiveUser(Long userID) throws Exception;

    JSONObject executeServiceAction(JSONObject metadata) throws Exception;

    JSONObject getServiceAction(Long actionID) throws Exception;

    String getRoleName(Long roleID) throws Exception;

    /**
     * Unlike the other methods, this one declares no checked exception.
     */
    String getRoleDisplayNameFromId(Long roleId);
}
