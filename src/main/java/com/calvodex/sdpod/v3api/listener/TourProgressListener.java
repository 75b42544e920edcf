/*
 * After a record is added under a parent, updates the product tour views for that parent's id;
 * other events and beforeDBEvent do nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.servicedesk.utils.ProductTourUtil;

public class TourProgressListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		if (event.getType().equals(EventType.ADD)) {
			ProductTourUtil.getInstance().updateTourViews(event.request.navigationInfo.getParentId());
		}
	}
}
