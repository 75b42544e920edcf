/*
 * After a top-level update, reloads the custom widget two levels up the navigation path and
 * regenerates its manifest through CustomWidgetUtil.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.CustomWidgetHandler;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;

public class CWLocationListener  implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		// Sub-requests are skipped, so nested updates inside one request do not each rebuild the
		// manifest.
		if (apiRequest.operation.equals(EntityOperation.UPDATE) && !apiRequest.isSubRequest()) { 
			// The widget sits at the grandparent position here, so its handler must be a
			// CustomWidgetHandler or the cast fails.
			CustomWidgetHandler cwHandle = (CustomWidgetHandler) apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getHandlerInstance();
			EntityBeanObject parentBean = cwHandle.get(apiRequest.navigationInfo.getGrandParentInfo().getParentId());
			CustomWidgetUtil.getInstance().updateManifest(parentBean);
		}
	}
}
