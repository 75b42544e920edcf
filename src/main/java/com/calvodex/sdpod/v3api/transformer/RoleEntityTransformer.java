/*
 * Sets can_edit and can_delete on a role from whether it is a mandatory role or an AI agent
 * technician role, without calling the parent transformer.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class RoleEntityTransformer extends DefaultEntityTransformer {

	public RoleEntityTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
			throws Exception {
		// Despite its name, isEditable is true for the locked roles: a name in the mandatory-role
		// set, or an id that RoleUtils reports as an AI agent tech role. Both flags are its
		// negation.
		final boolean isEditable = ServiceDeskUtil.getMandatoryRoles().contains(entityJSON.get("name")) || RoleUtils.isAiAgentTechRole(entityJSON.getId());
		entityJSON.put("can_edit", !isEditable);
		// SDSiteAdmin is never deletable, even when the test above leaves it editable.
		Boolean isDeletable = "SDSiteAdmin".equals(entityJSON.get("name")) ? false : !isEditable;
		entityJSON.put("can_delete", isDeletable);
	}
}
