/*
 * After any event other than a delete, passes the relationship's ID and the IDs of its source and
 * destination CIs to CMDBApiUtil to update business views.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

/**
 * Business View CI Updates
 */
public class CIRelationshipListener implements EntityListener {
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (!EventType.DELETE.equals(event.getType())) {
			EntityBeanObject bean = event.new_beanobj;
			Long instanceRelId = bean.getId();
			// A bean without a "source" or "destination" object makes optJSONObject return null
			// and this line throw.
			Long sourceCIID = bean.optJSONObject("source").getLong("id");
			Long targetCIID = bean.optJSONObject("destination").getLong("id");
			CMDBApiUtil.getInstance().updateBusinessViews(sourceCIID, targetCIID, instanceRelId);
		}
	}
}
