package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;

/**
 * <p>
 * AssetSubValidator class is used for validating asset based subentities
 */
public class AssetSubValidator extends DefaultEntityValidator {
	
	public AssetSubValidator(Entity entity) {
		super(entity);
	}
	
	/**
	 * <p>
	 *  Is used to update the asset activity id with the parent id of the request.
	 */
	@Override
	public void checkAndUpdateCustomFields(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		super.checkAndUpdateCustomFields(oldBean, newBean, apiRequest);
		Long parentID = CommonAPIRequestUtil.getParentID(apiRequest);
		AssetSubBean bean = (AssetSubBean)newBean;
		// Every sub-record is tied to the parent id of the request. This replaces any asset
		// activity id the caller sent, and it runs after the base custom-field step.
		bean.setAssetActivityID(parentID);
	}

}
