/*
 * Rewrites an approval level's JSON before it is returned, using one lazily created instance. Only
 * for the entity names approval_level and approval_levels, exactly, it stores the level's value as
 * a string, sets type to condition and adds an is_current flag. MultiLevelApprovalUtil works out
 * that flag from the current API request, the module id and the entity id.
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

public class PRApprovalTransformer extends MLAModuleTransformer {
	
	private static PRApprovalTransformer prApprovalTransformer = null;
	
	private PRApprovalTransformer(){
	}	

	/**
	 * The first call creates the instance, and each later call returns that same object.
	 */
	public static PRApprovalTransformer getInstance() {
		if(prApprovalTransformer == null) {
			prApprovalTransformer = new PRApprovalTransformer();
		}
		return prApprovalTransformer;
	}

	@Override
	public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception
	{
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		MultiLevelApprovalUtil.getInstance().getMlaModuleTransformer(module);
		if(entityName.equals("approval_level") || entityName.equals("approval_levels"))
		{
			List<String> fieldsRequired=null;
			if (listInfo != null)
			{
				fieldsRequired = listInfo.getRequiredFields();

			}
			// A null field list means all fields are wanted, so value and type are rewritten. It
			// is null when listInfo is absent or names no fields; otherwise they are rewritten
			// only when value is requested.
			if (fieldsRequired==null || fieldsRequired.contains("value"))
			{
				Object value = entityJSON.get(Entity.getByName("approval_level").getFieldByName("value"));
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("value"),value.toString());
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"),"condition");
			}
			
			// is_current is added whatever fields were requested, using the module name read at
			// the start.
			entityJSON.put(Entity.getByName("approval_level").getFieldByName("is_current"),MultiLevelApprovalUtil.getInstance().isCurrentLevel(APIContext.getAPIRequest(),MultiLevelApprovalUtil.getInstance().getModuleId(entityName,navInfo),entityJSON.getId(),module));
		}
	}

}
