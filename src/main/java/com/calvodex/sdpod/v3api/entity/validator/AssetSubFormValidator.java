package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * <p>
 * AssetSubFormValidator class is used for validating asset based subforms
 */
public class AssetSubFormValidator extends AssetSubValidator {
	
	/**
	 * All behaviour comes from AssetSubValidator; this type binds it to asset subforms.
	 */
	public AssetSubFormValidator(Entity entity) {
		super(entity);
	}

}
