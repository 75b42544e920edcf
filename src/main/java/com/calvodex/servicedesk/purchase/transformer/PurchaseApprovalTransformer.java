/*
 * Adjusts approval level JSON through one lazily created shared instance. For a matching entity
 * name it stores the level's value as a string, sets type to condition and adds an is_current flag
 * that MultiLevelApprovalUtil derives from the API request, module id, entity id and current
 * module.
 */
package com.calvodex.servicedesk.purchase.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.List;
import java.util.Map;

public class PurchaseApprovalTransformer extends MLAModuleTransformer {

	private static PurchaseApprovalTransformer purchaseApprovalTransformer = null;
	
	private PurchaseApprovalTransformer(){
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static PurchaseApprovalTransformer getInstance() {
		if(purchaseApprovalTransformer == null) {
			purchaseApprovalTransformer = new PurchaseApprovalTransformer();
		}
		return purchaseApprovalTransformer;
	}
	
	@Override
	public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception
	{
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		
		// Matching is by substring, so any name that contains approval_level qualifies, such as
		// approval_levels or x_approval_level. The second test is already covered by the first.
		if(entityName.contains("approval_level")|| entityName.contains("approval_levels"))
		{
			List<String> fieldsRequired=null;
			if (listInfo != null)
			{
				fieldsRequired = listInfo.getRequiredFields();

			}
			// With no listInfo, or a listInfo that names no required fields, all fields count as
			// requested.
			if (fieldsRequired==null || fieldsRequired.contains("value"))
			{
				Object value = entityJSON.get(Entity.getByName("approval_level").getFieldByName("value"));
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("value"),value.toString());
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"),"condition");
			}

			entityJSON.put(Entity.getByName("approval_level").getFieldByName("is_current"),MultiLevelApprovalUtil.getInstance().isCurrentLevel(APIContext.getAPIRequest(),MultiLevelApprovalUtil.getInstance().getModuleId(entityName,navInfo),entityJSON.getId(),module));
		}

	}
}
