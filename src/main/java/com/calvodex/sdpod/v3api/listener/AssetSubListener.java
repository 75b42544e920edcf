/*
 * Writes history diff rows for an asset child entity once changes are saved. In each case, the
 * entity's AssetSubHandler fills a fresh data object, which is then stored. afterDBEvent skips
 * bulk operations and leaves them to bulkCompletionEvent.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.handlerimpl.AssetSubHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

public class AssetSubListener implements EntityListener {
	private static final Logger LOGGER = Logger.getLogger(AssetSubListener.class.getName());

	@Override
	@EntityListener.ListenerEvents({@EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL),
    		@EntityListener.ListenerEvent(eventType = EventType.UPDATE, policyType = EntityListener.PolicyType.ALL),
    		@EntityListener.ListenerEvent(eventType = EventType.ADD, policyType = EntityListener.PolicyType.ALL)})
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		// For a sub request, nothing is written when the parent request did not succeed.
		if (apiRequest.isSubRequest()) {
			APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
			if (!SDPAPIUtil.isAPICallSuccessfull(parentRequest)) {
	            return; 
	        }
		}
		// The entity's handler must be an AssetSubHandler, or this cast fails.
		AssetSubHandler assetSubHandler = (AssetSubHandler) event.request.entity.getHandlerInstance();
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		assetSubHandler.fillHistoryDiffRowForChild(apiRequest.entity, apiRequest, dataObject);
		ResourcesUtil.getInstance().add(dataObject);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		// Bulk operations are skipped here because bulkCompletionEvent records their history.
		if (!apiRequest.isBulkOperation()) {
			AssetSubHandler assetSubHandler = (AssetSubHandler) event.request.entity.getHandlerInstance();
			DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
			assetSubHandler.fillHistoryDiffRowForChild(apiRequest.entity, apiRequest, dataObject);
			ResourcesUtil.getInstance().add(dataObject);
		}
	}
	
}
