/*
 * Replaces each field mapping's source_field and destination_field with objects holding the field
 * name and a display name. Module names come from the parent bean in the navigation info, not from
 * the mapping itself, and a sub_module overrides the source module name. For a dotted source name,
 * the display name is read from metainfo fetched through a convenience operation run as the system
 * user. Plain names use the entity's field definitions.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class FieldMappingTransformer extends DefaultEntityTransformer {
	
    public FieldMappingTransformer(Entity entity) {
		super(entity);
	}
    
    @Override
    public void transformEntityJSON(EntityBeanObject jsonObj, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(jsonObj, listInfo, additionalInfo, navInfo);
        // navInfo must carry a parent bean; a null navInfo or parent causes a failure here.
        EntityBeanObject entityJSON = navInfo.getParentBean();
        JSONObject toSrcReplaceJSON = new JSONObject();
        JSONObject todestReplaceJSON = new JSONObject();
        String sourceFieldName = jsonObj.getJSONObject("source_field").getString("name");
        String destinationFieldName = jsonObj.getJSONObject("destination_field").getString("name");
        String sourceEntity = entityJSON.getJSONObject("source_module").getString("name");
        // When a sub_module is set, its id is resolved to a module name through partial data, and
        // that name replaces the source module for the display-name lookup.
        if(entityJSON.has("sub_module") && entityJSON.optJSONObject("sub_module") != null) {
            Long subModuleId = entityJSON.getJSONObject("sub_module").optLong("id");
            sourceEntity = getRefEntityPartialData(Entity.getByName("module"), subModuleId).getString("name");
        }
        String destinationEntity = entityJSON.optJSONObject("destination_module").getString("name");
        // An unknown destination field name would make destinationField null and fail at
        // getDisplayValue below.
        Field destinationField = EntityFields.getFieldByName(Entity.getByName(destinationEntity), destinationFieldName);

        toSrcReplaceJSON.put("name", sourceFieldName);
        toSrcReplaceJSON.put("display_name", getSourceFieldDisplayName(sourceFieldName, sourceEntity));
        todestReplaceJSON.put("name", destinationFieldName);
        todestReplaceJSON.put("display_name", destinationField.getDisplayValue());

        jsonObj.put("source_field", toSrcReplaceJSON);
        jsonObj.put("destination_field", todestReplaceJSON);
    }

    /**
     * Splits on a literal dot, escaped because split takes a regular expression. A name such as
     * "a.b" has two parts and is looked up in metainfo fetched with for=sync_rule; a name without
     * a dot uses the entity's field definition.
     */
    private String getSourceFieldDisplayName(String sourceFieldName, String sourceEntityName) throws Exception {
        String[] sourceKeys = sourceFieldName.split("\\.");
        if(sourceKeys.length >1) {
            APIResult result = SDPAPIUtil.invokeConvenienceOperation(sourceEntityName, null, null, EntityOperation.GET, new JSONObject().put("for","sync_rule"), ServiceDeskUtil.getInstance().getSystemUser(),"metainfo", null, false, false, false, false, null, false).result;
            JSONObject techFieldsJSON = result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
            // The full dotted name, not its last segment, is the key into the metainfo fields
            // object.
            return techFieldsJSON.getJSONObject(sourceFieldName).getString("display_name");
        } else {
            Field sourceField =  EntityFields.getFieldByName(Entity.getByName(sourceEntityName), sourceFieldName);
            return sourceField.getDisplayValue();
        }
    }
}
