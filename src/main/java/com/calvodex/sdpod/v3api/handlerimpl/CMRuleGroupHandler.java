/*
 * Adds module checks to workflow-group authorization. The base decision is taken first. Then, if a
 * bean is given, the module it names must exist, be a dynamic entity and, when custom, be active,
 * or an SDPAPIException with code 4002 is thrown.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;

public class CMRuleGroupHandler extends WFGroupHandler {

	public CMRuleGroupHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// Computed before the module checks, but those checks can still throw whatever this value
		// is.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, bean, apiRequest);
		String moduleName = null;
		// Without a bean no module checks run, and the base result is returned as is.
		if(bean != null) {
			moduleName = bean.getJSONObject("module").getString("name");
			SDModule module = SDModuleUtil.getModuleDetails(moduleName);
			if(module == null || !module.isDynamicEntity()) {
			throw new SDPAPIException("workflow.module.notsupported",4002);
			}
			if(module.isCustomModule() && !module.isActive()) {
				throw new SDPAPIException(SDPAPIUtil.getI18NString("common.inactive.entity", new Object[] {module.getDisplayValue()}), 4002);
			}
		}
		return isAuthorized;
	}

}
