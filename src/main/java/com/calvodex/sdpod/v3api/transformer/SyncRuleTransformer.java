/*
 * Enriches a sync rule's JSON by rebuilding its "field_relationship" and "field_mapping" arrays so
 * that entries carry display names and fuller referenced records, while every other field goes to
 * the parent transformer. putInJSONArray picks the handler by field name. Each handler first takes
 * the parent's getTransformedValue. It then resolves the source entity from "source_module", or
 * from the module record fetched by the "sub_module" id when that is set, and looks up field
 * labels through EntityFields. Dotted source field names in mappings are labelled through a
 * metainfo GET on the source entity instead.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssociationTypeBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncRuleTransformer extends DefaultEntityTransformer {
    public SyncRuleTransformer(Entity entity) {
        super(entity);
    }
    /**
     * Only the two nested rule arrays get custom handling; any other field keeps the default
     * behaviour of the parent class.
     */
    public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        if ("field_relationship".equals(field.getName())) {
            modifyFieldRelationship(entityJSON, field, value, listInfo);
        }
        else if("field_mapping".equals(field.getName())) {
            modifyFieldMapping(entityJSON, field, value, listInfo);
        } else {
            super.putInJSONArray(entityJSON, field, value, listInfo);
        }
    }
    /**
     * Each entry's source_field and destination_field are replaced by new objects holding only
     * name and display_name, so other keys inside them are dropped. getJSONObject and getString
     * throw if source_module, destination_module or either field name is absent.
     */
    private void modifyFieldMapping(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        JSONArray transformedValue = (JSONArray) getTransformedValue(field, value, listInfo);
        JSONArray toReturn = new JSONArray();
        for (int index = 0; index < transformedValue.length(); index++) {
            JSONObject jsonObj = transformedValue.getJSONObject(index);

            JSONObject toSrcReplaceJSON = new JSONObject();
            JSONObject todestReplaceJSON = new JSONObject();
            String sourceFieldName = jsonObj.getJSONObject("source_field").getString("name");
            String destinationFieldName = jsonObj.getJSONObject("destination_field").getString("name");
            // The source entity depends only on entityJSON, yet it is resolved again for every
            // entry; a sub_module, when present, names the module whose fields are looked up.
            String sourceEntity = entityJSON.getJSONObject("source_module").getString("name");
            if(entityJSON.has("sub_module") && entityJSON.optJSONObject("sub_module")!=null){
                // optLong yields 0 when the sub_module object has no id.
                Long subModuleId = entityJSON.getJSONObject("sub_module").optLong("id");
                sourceEntity = getRefEntityPartialData(Entity.getByName("module"),subModuleId).getString("name");
            }
            String destinationEntity = entityJSON.optJSONObject("destination_module").getString("name");
            Field destinationField = EntityFields.getFieldByName(Entity.getByName(destinationEntity),destinationFieldName);
            // Falls back to the raw name when the destination entity has no field of that name.
            String destinationFieldDisplayName=  destinationField != null ? destinationField.getDisplayValue() : destinationFieldName;
            toSrcReplaceJSON.put("name",sourceFieldName);
            toSrcReplaceJSON.put("display_name",getSourceFieldDisplayName(sourceFieldName, sourceEntity));
            todestReplaceJSON.put("name",destinationFieldName);
            todestReplaceJSON.put("display_name",destinationFieldDisplayName);
            jsonObj.put("source_field", toSrcReplaceJSON);
            jsonObj.put("destination_field",todestReplaceJSON);
            toReturn.put(jsonObj);
        }
        // Overwrites the stored field_mapping with the rebuilt array.
        entityJSON.put("field_mapping",toReturn);
    }
    /**
     * Splitting on a literal dot decides the lookup: "subject" gives one key and uses
     * EntityFields, while "requester.name" gives two keys and uses the metainfo path. In both
     * paths the raw name is returned when no label is found.
     */
    private String getSourceFieldDisplayName(String sourceFieldName, String sourceEntityName) throws Exception {
        String[] sourceKeys = sourceFieldName.split("\\.");
        if (sourceKeys.length > 1) {
            // Runs the entity's "metainfo" GET as the system user, with "for" set to "sync_rule",
            // so the field list is the one offered for sync rules.
            APIResult result = SDPAPIUtil.invokeConvenienceOperation(sourceEntityName, null, null, EntityOperation.GET, new JSONObject().put("for", "sync_rule"), ServiceDeskUtil.getInstance().getSystemUser(), "metainfo", null, false, false, false, false, null, false).result;
            JSONObject techFieldsJSON = result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
            // Metainfo fields are keyed by the full dotted name, not by its parts.
            return techFieldsJSON.optJSONObject(sourceFieldName) != null ? techFieldsJSON.getJSONObject(sourceFieldName).getString("display_name") : sourceFieldName;
        }
        Field sourceField = EntityFields.getFieldByName(Entity.getByName(sourceEntityName),sourceFieldName);
        return sourceField != null ?sourceField.getDisplayValue() : sourceFieldName;
    }
    /**
     * Unlike the mapping handler, this keeps each source_field object and only adds display_name
     * to it. It replaces any present association_type, destination_module or relationship stub
     * with the partial record fetched by its id, cast to the matching bean type.
     */
    private void modifyFieldRelationship(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        JSONArray transformedValue = (JSONArray) getTransformedValue(field, value, listInfo);
        if (transformedValue != null) {
            JSONArray fieldArray = new JSONArray();
            for (int index = 0; index < transformedValue.length(); index++) {
                JSONObject jObj = transformedValue.getJSONObject(index);

                JSONObject sourceFieldJSON = jObj.getJSONObject("source_field");
                String sourceEntity = entityJSON.getJSONObject("source_module").getString("name");
                if(entityJSON.has("sub_module") && entityJSON.optJSONObject("sub_module")!=null){
                    Long subModuleId = entityJSON.getJSONObject("sub_module").optLong("id");
                    sourceEntity = getRefEntityPartialData(Entity.getByName("module"),subModuleId).getString("name");
                }
                Field sourceField = EntityFields.getFieldByName(Entity.getByName(sourceEntity),sourceFieldJSON.getString("name"));
                String sourceDisplayName=  sourceField != null? sourceField.getDisplayValue() : sourceFieldJSON.getString("name") ;
                sourceFieldJSON.put("display_name",sourceDisplayName);
                jObj.put("source_field",sourceFieldJSON);
                // optJSONObject returns null for a missing or non-object value, so entries without
                // a given reference keep it untouched.
                if(jObj.optJSONObject("association_type") != null) {
                    Long relationshipTypeId = jObj.getJSONObject("association_type").getLong("id");
                    AssociationTypeBean at = (AssociationTypeBean) getRefEntityPartialData(Entity.getByName("association_type"),relationshipTypeId);
                    jObj.put("association_type",at);
                }
                if(jObj.optJSONObject("destination_module") != null) {
                    Long destinationModuleID = jObj.getJSONObject("destination_module").getLong("id");
                    EntityBeanObject destmodbean = getRefEntityPartialData(Entity.getByName("module"),destinationModuleID);
                    jObj.put("destination_module",destmodbean);
                }
                if(jObj.optJSONObject("relationship") != null) {
                    Long moduleRelationshipID = jObj.getJSONObject("relationship").getLong("id");
                    ModuleRelationship mr = (ModuleRelationship) getRefEntityPartialData(Entity.getByName("ci_type_relationship"),moduleRelationshipID);
                    jObj.put("relationship",mr);
                }

                fieldArray.put(jObj);
            }
            entityJSON.put("field_relationship", fieldArray);
        }else{
            // A null transformed value still yields an empty array, so readers always find an
            // array here.
            entityJSON.put("field_relationship", new JSONArray());
        }

    }
}
