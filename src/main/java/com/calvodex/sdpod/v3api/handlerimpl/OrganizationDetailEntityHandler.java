/*
 * Turns history entries for organization role associations into readable edits, and marks add and
 * update requests with an org-admin thread-local flag. For those entries, user IDs in each diff
 * become user names, and the field name becomes the role named by the operation suffix.
 * isAuthorized sets the flag for ADD and UPDATE, and mediaPostDBOperation clears it, so it stays
 * on the thread between those two calls.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationDetailEntityHandler extends AdminEntityHandler {

	public OrganizationDetailEntityHandler(Entity entity) {
		super(entity);
	}
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception  {
	
		super.transformHistoryJson(historyJson, historyRowData);
		
		// These operations end in _<role id>, so organization_role_association_12 names role 12.
		// Other operations return as the parent left them.
		if (historyRowData.getString("OPERATION").startsWith("organization_role_association"))
		{
			JSONArray diffJSONArray = historyJson.getJSONArray("diff");
			
			for (int i = 0; i < diffJSONArray.length(); i++) {
				JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
				JSONObject field = unitJSONObject.getJSONObject("field");
				String previous_value = unitJSONObject.optString("previous_value");
				String current_value = unitJSONObject.optString("current_value");
				
				// An empty value is kept; otherwise the user ID becomes the user's name, or stays
				// the raw ID when no user or name is found.
				if(!previous_value.equals("")) {	
					JSONObject previousUser = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"),Long.parseLong(previous_value));
					String previous_name = (previousUser == null || previousUser.length() == 0) ? previous_value : previousUser.optString("name", previous_value);
					unitJSONObject.put("previous_value", previous_name);
				}
				if(!current_value.equals("")) {
					JSONObject currentUser = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"),Long.parseLong(current_value));
					String current_name = (currentUser == null || currentUser.length() == 0) ? current_value : currentUser.optString("name", current_value);
					unitJSONObject.put("current_value", current_name);
				}
				String operationName =  historyRowData.getString("OPERATION");
				String orgRoleIDString = operationName.substring(operationName.lastIndexOf("_") + 1);
				operationName = operationName.substring(0,operationName.lastIndexOf("_"));
				Long orgRoleID = Long.parseLong(orgRoleIDString);
				
				JSONObject	partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"),orgRoleID);

				// For a role no longer present, the deleted-records lookup is tried with its
				// exceptions swallowed. Failing that, the field name becomes the numeric role ID.
				if(partialData == null || partialData.length() ==0){
					try {
					partialData = getPartialDataForDeletedRecords(Entity.getByName("org_role"),orgRoleID);
					} catch (Exception e) {
					}
				}
				
				if(partialData != null && partialData.length() != 0)
				{
					Object orgRoleName = partialData.get("name");
					field.put("name",orgRoleName);
				}
				else
				{
					field.put("name",orgRoleID);
				}
					// This is set inside the loop, so an empty diff keeps the parent's operation.
					historyJson.put("operation","edit");
			}
		}
		return historyJson;
	}

	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		if(apiRequest.operation==EntityOperation.UPDATE||apiRequest.operation==EntityOperation.ADD)
		{
			MDHThreadLocal.enableOrgAdminOperation();
		}
		return super.isAuthorized(info,definedRoles, beanObj, apiRequest);
	}
		
    public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception
	{
        MDHThreadLocal.disableOrgAdminOperation();
	}
}
