/*
 * Before a base module update is written, drops fields removed from its layout and clears field
 * mappings tied to a product type, using the incoming bean and request.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.utils.TempHierarchyUtil;

public class BaseModuleListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (event.getType().equals(EventType.UPDATE)) {
			TempHierarchyUtil.deleteRemovedFieldsFromLayout(event.request,event.new_beanobj);
			TempHierarchyUtil.getInstance().removeFieldMappingIfMappedToProductType(event.new_beanobj, event.request);
		}
	}

}
