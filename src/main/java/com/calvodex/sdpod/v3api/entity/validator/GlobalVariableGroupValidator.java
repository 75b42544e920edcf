/*
 * Checks a global variable group request against configured limits, then runs the inherited
 * validation and the variable-level checks. It reads the joined global variable JSON and counts
 * the entries under its group key. That count is compared with a group limit, and the bean's
 * variables array with a variable limit; both limits are read from global configuration as
 * strings. The limit checks run only when at least one group already exists.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;

import java.util.Map;

import org.json.JSONObject;

public class GlobalVariableGroupValidator extends DefaultEntityValidator{

	public GlobalVariableGroupValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		JSONObject gvJSON = GlobalVariablesUtil.getGVJoinJSON();
		// With no joined JSON the request is reported invalid by returning false rather than by
		// throwing, and neither the inherited nor the variable checks run.
		if(gvJSON==null) {
			return false;
		}
		gvJSON = gvJSON.getJSONObject("global_variable_group");
		int grouplen = gvJSON.length();
		if(grouplen>0) {
			String groupLimit=GlobalConfigUtil.getInstance().getGlobalConfigValue("GV_GROUP_LiMIT", "GlobalVariables");
			String variableLimit=GlobalConfigUtil.getInstance().getGlobalConfigValue("GV_VARIABLE_LiMIT", "GlobalVariables");							
			// On add, reaching the limit already blocks, because the new group would go past it:
			// with a limit of 5 and 5 existing groups, add is refused. The update check below uses
			// a strict comparison, so 5 of 5 still passes there.
			if(EntityOperation.ADD.equals(apiRequest.operation) && grouplen>=Integer.parseInt(groupLimit)) {
				throw new SDPAPIException("sdp.common.global.variables.group.maximumlimit", new String[] {groupLimit}, 4001, "count");
			}
			if(EntityOperation.UPDATE.equals(apiRequest.operation) && grouplen>Integer.parseInt(groupLimit)) {
				throw new SDPAPIException("sdp.common.global.variables.group.maximumlimit", new String[] {groupLimit}, 4001, "count");
			}			
			// Like the group checks, this runs only when at least one group already exists. It
			// counts the submitted bean's variables.
			if(currentBean.getJSONArray("variables").length()>Integer.parseInt(variableLimit)) {
				throw new SDPAPIException("sdp.global.variables.maximumlimit" ,new String[]{variableLimit},4001, "count");
			}
		}
		// Both results must be true, and because && short-circuits, the variable check runs only
		// when the inherited validation returns true.
		return super.validate(diff, currentBean, apiRequest) && GlobalVariablesUtil.validatevariables(diff,currentBean, apiRequest);
	}
	
}
