/*
 * When an update changes "display_name", copies the new name onto the related entity through
 * AssetModuleEntityUtil, keyed by the bean's id. Adds, deletes and updates that leave the name
 * alone do nothing.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CTSyncListener implements EntityListener {
	
	private static final Logger LOGGER = Logger.getLogger(CTSyncListener.class.getName());
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		if (EventType.UPDATE.equals(type)) {
			Map<String, FieldDiff> differingValues = event.differingValues;
			if (differingValues != null && differingValues.containsKey("display_name")) {
				JSONObject newJson = event.new_beanobj;
				// optLong gives 0 when "id" is missing, so the update call receives 0 rather than
				// failing here.
				Long productTypeId = newJson.optLong("id");
				String newProductTypeName = newJson.optString("display_name");
				AssetModuleEntityUtil.getInstance().updateCTNameAsEntityName(productTypeId, newProductTypeName);
			}
		}
	}
}
