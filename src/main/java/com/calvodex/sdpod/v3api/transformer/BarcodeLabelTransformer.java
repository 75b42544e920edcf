/*
 * When a barcode label record has an "images" key, asks the entity's handler for an image token
 * for this entity name, record id and current request, and stores it under "key" after the default
 * transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.Map;

public class BarcodeLabelTransformer extends DefaultEntityTransformer {
	
	public BarcodeLabelTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(entityJSON.has("images")) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			// The handler is cast to DefaultEntityHandler, so this entity must be served by that
			// handler type or a subclass of it.
			Object imageToken = ((DefaultEntityHandler)entity.getHandlerInstance()).generateImageToken(entity.getName(), entityJSON.getId(), apiRequest, false);
			entityJSON.put("key",imageToken);
		}
	}

}
