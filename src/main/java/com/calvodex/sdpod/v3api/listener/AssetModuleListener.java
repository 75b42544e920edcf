/*
 * Runs after a product type module is saved. On add or update, it drops cached data for all of the
 * entity's tables plus the layout and section config tables. It then copies booking fields from
 * the parent on add, or reconciles them when an update changed the field list. Deleting a default
 * type only runs replenishment handling for hidden types; other deletes and all other events go to
 * the parent listener.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.AssetReplenishmentUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetModuleListener extends ModuleListener {
	private static final Logger LOGGER = Logger.getLogger(AssetModuleListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		if(EventType.ADD.equals(type) || EventType.UPDATE.equals(type)) {
			List<String> tableList = event.getEntity().getAllTables();
			// The list is copied, so adding the three layout tables leaves the entity's own table
			// list unchanged.
			List<String> tablesToDrop = new ArrayList<String>(tableList);
			tablesToDrop.add("LayoutConfig");
			tablesToDrop.add("LayoutSectionMapping");
			tablesToDrop.add("SectionConfig");
			CacheManager.getCacheRepository().removeCachedData(tablesToDrop);
		}
		
		else if(!type.equals(EventType.DELETE)) {
			EntityBeanObject entityBeanObject = event.new_beanobj;
			String name = entityBeanObject.getString("name");
			SDModuleUtil.resetSDModule(name);
		}
		
		if (EventType.ADD.equals(type)) {
			AssetBookingUtil.getInstance().addBookingFieldsFromParent(event.new_beanobj);
		}
		if (EventType.UPDATE.equals(type)) {
			Map<String, FieldDiff> differingValues = event.differingValues;
			JSONObject newJson = event.new_beanobj;
			Long productTypeId = newJson.optLong("id");
			if (differingValues != null && differingValues.containsKey("fields")) {
				AssetBookingUtil.getInstance().addOrDeleteBookingFields(productTypeId, differingValues);
			}
		}
		if (EventType.DELETE.equals(type)) {
			// An invalid old bean leads to neither path; otherwise fetchIsDefault decides between
			// the parent's delete handling and the replenishment call for the request's entity ID.
			AssetModuleBean productTypeBeanObject = (AssetModuleBean) event.old_ro_beanobj;
			if (CommonUtil.isValidEntityBeanObject(productTypeBeanObject)) {
				if (!CommonUtil.isValidBoolean(productTypeBeanObject.fetchIsDefault(null))) {
					super.afterDBEvent(event);
				} else {
					AssetReplenishmentUtil.getInstance().handleProdTypeDeletionOfHiddenTypesForReplenishments(event.request.entityId);
				}
			}
		} else {
			super.afterDBEvent(event);
		}
	}

}
