/*
 * Shared base for computer asset sub-forms. While AssetAPIRequestUtil reports the FROM_SCAN
 * transient key anywhere in the request hierarchy, it exempts five specific sub-form fields from
 * the internal-field check and returns true for them. Every other field goes through the
 * AssetSubFormValidator check.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;

public class ComputerSubFormValidator extends AssetSubFormValidator {

	public ComputerSubFormValidator(Entity entity) {
		super(entity);
	}

	@Override
	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean)
			throws SDPAPIException {
		Boolean skipInternalFields	= AssetAPIRequestUtil.getInstance().hasTransientKeyInRequestHierarchy("FROM_SCAN", true);
		// Only the exact entity and field name pairs below are exempted. For example, description
		// on asset_sub_logical_drive passes during a scan but is still checked otherwise.
		if(skipInternalFields && field != null){
			Entity entity = field.getEntity();
			if(entity != null){
				String entityName= entity.getName();
				String fieldName= field.getName();
				if("asset_sub_logical_drive".equals(entityName) && "description".equals(fieldName))
					return true;
				else if("asset_sub_multimedia".equals(entityName) && "bios_date".equals(fieldName))
					return true;
				else if("asset_sub_physical_drive".equals(entityName) && "date".equals(fieldName))
					return true;
				else if("asset_sub_user_account".equals(entityName)&& "is_local_account".equals(fieldName))
					return true;
				else if("asset_sub_virtual_machine".equals(entityName) && "instance_uuid".equals(fieldName))
					return true;
			}
		}
		return super.doInternalFieldCheck(field, oper, isImport, currentBean);
	}

}
