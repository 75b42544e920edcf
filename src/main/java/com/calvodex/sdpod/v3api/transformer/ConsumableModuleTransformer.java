/*
 * Runs the product-type transform for consumable module records. For GET operations the JSON
 * object is then cast to the consumable module bean type.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.ConsumableModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class ConsumableModuleTransformer extends ProductTypeTransformer {
	public ConsumableModuleTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		// The cast throws ClassCastException on GET when the object is not a ConsumableModuleBean,
		// so GET requests depend on the handler supplying that bean type.
		if(apiRequest.operation==EntityOperation.GET){
			ConsumableModuleBean bean = (ConsumableModuleBean)entityJSON;
		}
	}
}
