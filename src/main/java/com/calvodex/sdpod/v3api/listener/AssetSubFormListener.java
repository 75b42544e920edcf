/*
 * Re-declares the bulk completion hook for add, update and delete with the ALL policy, and
 * delegates it to AssetSubListener, so bulk history rows are written the same way.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.logging.Logger;

public class AssetSubFormListener extends AssetSubListener {
	private static final Logger LOGGER = Logger.getLogger(AssetSubFormListener.class.getName());
	
	@Override
	@EntityListener.ListenerEvents({@EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL),
    		@EntityListener.ListenerEvent(eventType = EventType.UPDATE, policyType = EntityListener.PolicyType.ALL),
    		@EntityListener.ListenerEvent(eventType = EventType.ADD, policyType = EntityListener.PolicyType.ALL)})
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		super.bulkCompletionEvent(event);
	}
}
