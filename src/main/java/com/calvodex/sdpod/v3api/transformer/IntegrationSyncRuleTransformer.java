/*
 * Rewrites the field_mapping array of an integration sync rule after the default transformation,
 * so that each mapping's source and destination fields carry both a name and a display name.
 * Source display names come from IntegrationDataSyncUtil, looked up with the rule's source_module
 * id. Destination display names come from the destination module's entity field definitions,
 * falling back to the raw field name.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationSyncRuleTransformer extends DefaultEntityTransformer {

    public IntegrationSyncRuleTransformer(Entity entity) {

        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo,Map additionalInfo,NavigationInfo navInfo) throws Exception{

        super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);
        modifyFieldMapping(entityJSON, listInfo, additionalInfo, navInfo);

    }

    /**
     * Builds a new array of the same mapping objects, each with source_field and destination_field
     * replaced by fresh name/display_name objects; any other keys in a mapping are kept.
     */
    private void modifyFieldMapping(EntityBeanObject entityJSON,ListInfo listInfo,Map additionalInfo,NavigationInfo navInfo) throws Exception{
        JSONArray toReturn = new JSONArray();

        JSONArray transformedValue = entityJSON.optJSONArray("field_mapping");		//No  I18N
        // A rule without a field_mapping array is left unchanged.
        if(transformedValue == null){
            return;
        }

        for(int index=0;index<transformedValue.length();index++) {
            JSONObject jsonObj = transformedValue.getJSONObject(index);
            JSONObject toSrcReplaceJSON = new JSONObject();
            JSONObject todestReplaceJSON = new JSONObject();			
            String sourceFieldName = jsonObj.getJSONObject("source_field").getString("name");
            String destinationFieldName = jsonObj.getJSONObject("destination_field").getString("name");
            // Both module lookups are repeated on every pass but give the same result each time;
            // source_module and destination_module must be present.
            Long deviceTypeID = entityJSON.getJSONObject("source_module").getLong("id");
            String destinationEntity = entityJSON.optJSONObject("destination_module").getString("name");
            Field destinationField = EntityFields.getFieldByName(Entity.getByName(destinationEntity),destinationFieldName);
            // E.g. a destination field the entity does not define keeps its name as its
            // display_name.
            String destinationFieldDisplayName = destinationField != null ? destinationField.getDisplayValue() : destinationFieldName;
            toSrcReplaceJSON.put("name", sourceFieldName);
            toSrcReplaceJSON.put("display_name", IntegrationDataSyncUtil.getInstance().getDisplayNameOfDeviceTypeField(sourceFieldName, deviceTypeID)); //No  I18N
            todestReplaceJSON.put("name", destinationFieldName);
            todestReplaceJSON.put("display_name", destinationFieldDisplayName); //No  I18N
            jsonObj.put("source_field", toSrcReplaceJSON);
            jsonObj.put("destination_field", todestReplaceJSON);
            toReturn.put(jsonObj);
        }
        // Replaces the original array with the rebuilt one holding the same mappings in the same
        // order.
        entityJSON.put("field_mapping", toReturn);

    }

}
