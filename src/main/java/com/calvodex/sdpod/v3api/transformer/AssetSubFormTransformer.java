/*
 * After the shared sub-asset transformation, computes a used-space percentage for hard-disk and
 * logical-drive entities from the base_value of their capacity and free-space objects, and stores
 * it under the entity's usage key; other entities are left as the parent produced them.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.Map;

public class AssetSubFormTransformer extends AssetSubTransformer {
	
	public AssetSubFormTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		String entityName = entity.getName();
		if("asset_sub_hard_disk".equals(entityName)) {
			handleUsage(entityJSON, "disk_capacity", "disk_usage", "free_space");
		}
		else if("asset_sub_logical_drive".equals(entityName)) {
			handleUsage(entityJSON, "drive_capacity", "drive_usage", "free_space");
		}
	}
	
	/**
	 * Capacity and free space default to 0.0 when their key is missing or does not hold a valid
	 * JSON object, and nothing is written unless capacity passes isValidDouble.
	 */
	private void handleUsage(EntityBeanObject entityJSON, String capacityKey, String usageKey, String freeSpaceKey) {
		Double capacity = 0.0D;
		Double freeSpace = 0.0D;
		if(entityJSON.has(capacityKey) && CommonUtil.isValidJSONObject(entityJSON.get(capacityKey))) {
			capacity = entityJSON.getJSONObject(capacityKey).getDouble("base_value");
		}
		if(entityJSON.has(freeSpaceKey) && CommonUtil.isValidJSONObject(entityJSON.get(freeSpaceKey))) {
			freeSpace = entityJSON.getJSONObject(freeSpaceKey).getDouble("base_value");
		}
		if(CommonUtil.isValidDouble(capacity)) {
			Double usedSpace = 0.0D;
			// If free space fails isValidDouble, used space stays 0 and the stored percentage is
			// 0.0.
			if(CommonUtil.isValidDouble(freeSpace)) {
				usedSpace = capacity - freeSpace;
			}
			// Rounds to two decimals, for example capacity 500 and free space 125 give used 375,
			// 0.75 × 10000 = 7500, rounded and divided by 100 gives 75.0.
			Double usedPercentage = (Math.round((usedSpace/capacity)*10000.0))/100.0;
			entityJSON.put(usageKey, usedPercentage);
		}
	}

}
