/*
 * Adjusts custom-module instance JSON after the default transformation and supplies a fallback for
 * report collection data. The sentiment key is removed under rebranding, and web-tab modules gain
 * an is_trashed flag derived from deleted_time.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class InstanceTransformer extends DefaultEntityTransformer {
    public InstanceTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo,Map additionalInfo,NavigationInfo navInfo) throws Exception{
	
	super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);
	if(RebrandUtil.getInstance().isRebrand()) {
	    entityJSON.remove("sentiment");
	}
	SDModule sdModule = SDModuleUtil.getModuleDetails(entity.getName());
	// is_trashed is added when no field list was requested, the list is empty, or it names
	// is_trashed; the flag is true whenever deleted_time holds a non-null value.
	if((sdModule.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.WEB_TAB)) && (listInfo == null || listInfo.getRequiredFields() == null || listInfo.getRequiredFields().isEmpty() || listInfo.getRequiredFields().contains("is_trashed"))){
	    entityJSON.put("is_trashed", !entityJSON.isNull("deleted_time"));
	}
    
}

@Override
protected JSONArray getPartialDataForCollectionFieldsForReports(Entity refEntity,  List<Long> ids) throws Exception {
    JSONArray array = super.getPartialDataForCollectionFieldsForReports(refEntity, ids);
	// When the parent returns null, partial data is fetched directly for the referenced entity,
	// with the ids passed as a Long array.
	return array != null ? array : APIFrameworkUtil.getRefEntityPartialData(refEntity,ids.toArray(ids.toArray(new Long[ids.size()])));
}

}
