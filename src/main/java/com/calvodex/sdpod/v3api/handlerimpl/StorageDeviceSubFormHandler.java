/*
 * Maps NetApp aggregator, physical disk and volume sub-forms to RESOURCEID when their parent table
 * is Resources or StorageDeviceAsset, and leaves every other parent and child pair to the asset
 * sub-form handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

public class StorageDeviceSubFormHandler extends AssetSubFormHandler {

	public StorageDeviceSubFormHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		// Example: parent Resources with child NetAppVolumes yields RESOURCEID, while parent
		// Resources with any other child falls through to super.
		if("Resources".equals(parentTable) || "StorageDeviceAsset".equals(parentTable)){
			if("NetAppAggregators".equals(childTable)){
				return "RESOURCEID";
			}
			else if("NetAppPhysicalDisks".equals(childTable)){
				return "RESOURCEID";
			}
			else if("NetAppVolumes".equals(childTable)) {
				return "RESOURCEID";
			}
		}
		return super.getParentColumnName(identifierField, parentTable, childTable);
	}
	
	
}
