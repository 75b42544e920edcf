/*
 * After the default transformation, makes sure a sub-asset bean without a name still carries a
 * "name" key: if fetchName yields no valid string, the key is set to an empty string, while beans
 * that already have a name, and other bean types, are left unchanged.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.Map;

public class AssetSubTransformer extends DefaultEntityTransformer {
	
	public AssetSubTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(entityJSON instanceof AssetSubBean) {
			AssetSubBean assetSubBeanObject = (AssetSubBean) entityJSON;
			if(!assetSubBeanObject.hasName()) {
				String name = assetSubBeanObject.fetchName(null);
				if(!CommonUtil.isValidString(name)) {
					assetSubBeanObject.put("name", "");
				}
			}
		}
	}

}
