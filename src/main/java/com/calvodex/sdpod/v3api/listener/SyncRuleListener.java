/*
 * Hands every after-write event, whatever its operation, straight to the data-sync CRUD handler
 * without filtering or changing it.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;

public class SyncRuleListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;

		DataSyncUtil.getInstance().handleModuleCRUDListener(event);
	}
}
