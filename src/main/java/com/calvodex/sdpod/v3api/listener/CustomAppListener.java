/*
 * After a top-level update, reloads the custom widget at the immediate parent of the navigation
 * path and regenerates its manifest through CustomWidgetUtil.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.CustomWidgetHandler;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;

public class CustomAppListener implements EntityListener {
    
    @Override
	public void afterDBEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;
		if (apiRequest.operation.equals(EntityOperation.UPDATE) && !apiRequest.isSubRequest()) { 
			// The widget is the direct parent here, one level up rather than two, and its handler
			// must be a CustomWidgetHandler or the cast fails.
			CustomWidgetHandler cwHandle = (CustomWidgetHandler) apiRequest.navigationInfo.getParentEntity().getHandlerInstance();
			EntityBeanObject parentBean = cwHandle.get(apiRequest.navigationInfo.getParentId());
			CustomWidgetUtil.getInstance().updateManifest(parentBean);
		}
    }
}
