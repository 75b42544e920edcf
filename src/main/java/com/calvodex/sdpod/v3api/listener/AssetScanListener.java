/*
 * Before an asset is deleted, whether flagged by the delete event type or by the delete request
 * operation, it removes the asset through AssetEntityAPIUtil, using the ID from the stored old
 * bean.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.utils.AssetEntityAPIUtil;

public class AssetScanListener implements EntityListener{

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType eventType=event.getType();

		AssetBean oldBean = (AssetBean) event.old_ro_beanobj;

		if(EventType.DELETE.equals(eventType) || EntityOperation.DELETE.equals(event.request.operation)) {
			Long resourceId=oldBean.getId();
			AssetEntityAPIUtil.getInstance().delete(resourceId,event.request);
		}
	}
}
