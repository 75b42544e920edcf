/*
 * Recalculates an asset's costs after each cost record is written, using the parent asset id from
 * the request's navigation info, then hands the event on to the asset sub-entity listener. Bulk
 * completion events for add, update and delete are forwarded unchanged to the superclass.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.util.logging.Logger;

public class AssetCostListener extends AssetSubEntityListener {

	private static final Logger LOGGER = Logger.getLogger(AssetCostListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		NavigationInfo navInfo = event.request.navigationInfo;

		Long parentId = navInfo.getParentId();
		// Costs are recalculated before the superclass handler runs.
		AssetCostUtil.getInstance().updateAssetCosts(parentId, true);
		super.afterDBEvent(event);
	}

	@Override
	@ListenerEvents(value = {
			@ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL),
			@ListenerEvent(eventType = EventType.UPDATE, policyType = PolicyType.ALL),
			@ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL)
	})
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		super.bulkCompletionEvent(event);
	}
}
