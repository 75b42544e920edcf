/*
 * Adds module checks to workflow-rule authorization. After the base decision, the rule's module
 * name is read from WorkFlowRuleUtil's base data. A missing or non-dynamic module, or an inactive
 * custom module, raises an SDPAPIException with code 4002.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;

public class CMRuleHandler extends WFRuleHandler {

	public CMRuleHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		boolean isAuthorized = super.isAuthorized(info, definedRoles, bean, apiRequest);
		// The module name comes from the workflow base data built from the request, entity and
		// bean, rather than from a module field read directly off the bean.
		String moduleName = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, entity, bean).getModuleName();
		SDModule module = SDModuleUtil.getModuleDetails(moduleName);
		// A missing module falls to the else branch, so it gets the not-supported error and never
		// the inactive one.
		if(module != null && module.isDynamicEntity()) {
			if(module.isCustomModule() && !module.isActive()) {
				throw new SDPAPIException(SDPAPIUtil.getI18NString("common.inactive.entity", new Object[] {module.getDisplayValue()}), 4002);
			}
		}else {
			throw new SDPAPIException("workflow.module.notsupported",4002);
		}		
		return isAuthorized;
	}

}
