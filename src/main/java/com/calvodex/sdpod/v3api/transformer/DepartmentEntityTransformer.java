/*
 * Shapes department records. After the default transform, role_associations is removed in asset
 * builds. In list views, a site reference given as a Long id is replaced with the site's partial
 * data.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class DepartmentEntityTransformer extends DefaultEntityTransformer {
	
    public DepartmentEntityTransformer(Entity entity){
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(ServiceDeskUtil.getInstance().isAssetBuild() && entityJSON.has("role_associations"))
			entityJSON.remove("role_associations");
	}
	
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
		// Only a Long value is expanded; other value types keep the reference the base class
		// wrote.
		if(currentField != null && "site".equals(currentField.getName()) && (value instanceof Long)){
			JSONObject sitePartialData = getRefEntityPartialData(Entity.getByName("site"),(Long) value);
			// Writing under the same field overwrites the reference the base class just put, so
			// the site appears as its partial record.
			entityJSON.put(currentField, sitePartialData);
		}
	}
	
}
