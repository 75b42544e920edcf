/*
 * Adds nothing to its parent and inherits all of its transformation behavior.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

public class AssetSubEntityTransformer extends AssetSubTransformer {
	
	public AssetSubEntityTransformer(Entity entity) {
		super(entity);
	}

}
