package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * <p>
 * AssetSubEntityValidator class is used for validating asset based subentities
 */
public class AssetSubEntityValidator extends AssetSubValidator {
	
	/**
	 * All behaviour comes from AssetSubValidator; this type binds it to asset sub-entities.
	 */
	public AssetSubEntityValidator(Entity entity) {
		super(entity);
	}

}
