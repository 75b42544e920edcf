/*
 * Fills in change_details and operation_name on one asset history entry. It finds the changed
 * field's definition from the asset's module name and field_name. It then describes the change in
 * one of four ways: a row count when the field refers to a module that keeps sub history, the
 * added value, the deleted value, or a localized from/to sentence for any other operation.
 * Reference field values are shown as stored, while other values go through the field type's
 * display conversion. When no field definition is found, change_details is written as an empty
 * string.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles one history entry per call. The only state it uses besides the entry is the entity given
 * to the constructor, whose handler reloads sub history rows.
 */
public class AssetHistoryDiffTransformer extends EntityTransformer {

    /**
     * Transformer for returning asset history diff details.
     * @param entity Entity.
     */
    public AssetHistoryDiffTransformer(Entity entity) {
        super(entity);
    }

    /**
     * Transform the asset history diff details of the response to standard payload format.
     *
     * @param entityJSON json contains each entity object value.
     * @param listInfo   listInfo of each entity.
     * @param additionalInfo request parameter and values request parameter
     * @param navInfo Navigational details.
     * @throws Exception Throws exception for invalid input.
     */
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // operation picks the branch below: only the exact values add and delete get their own
        // branch, and any other value is treated as a change from one value to another.
        String operation = entityJSON.get("operation").toString();
        Object changeDetails = "";
        Boolean isSubField = false;
        // operation_name is computed before the field checks, so it is written back even when no
        // field definition is found.
        String operation_name = AssetHistoryDiffUtil.getInstance().getOperationName(operation,entityJSON.getEntityOrRelationName());
        String entity_name = entityJSON.optJSONObject("asset_info").optJSONObject("module").optString("name");
        String field_name = entityJSON.optString("field_name");
        // The field is resolved against the asset's own module, so the same field_name can map to
        // different definitions for different asset modules.
        Field field = EntityFields.getFieldByName(Entity.getByName(entity_name),field_name);

        if(CommonUtil.isValid(field)){

            // Sub history applies only to reference fields whose target module has module details;
            // otherwise isSubField stays false.
            if (CommonUtil.isValidString(field.getRefEntityName())) {
                SDModule moduleDetail = SDModuleUtil.getModuleDetails(field.getRefEntityName());
                if(moduleDetail != null){
                    isSubField = AssetHistoryDiffUtil.getInstance().isSubHistoryDiff(moduleDetail,field.getRefEntity());
                }
            }

            if(isSubField){
                // Sub history takes precedence over the operation, so add, delete and change
                // entries for such fields are all reported as a row count.
                changeDetails = processChangeDetailsForSubFields(entityJSON,field, operation_name);
            }
            else if (operation.equals("add")) {
                // Reference fields use the stored new_value text directly, without display
                // conversion.
                if(field.getRefEntityName() != null && CommonUtil.isValid((entityJSON.get("new_value")))){
                    changeDetails = entityJSON.optString("new_value","");
                }
                else if( CommonUtil.isValid((entityJSON.get("new_value"))) ){
                    // Other fields convert the raw value through their field type; when that
                    // yields an object, only its display_value is shown.
                    Object value = field.getFieldType().getValueToDisplay(entityJSON.get("new_value"), field);
                    if (value instanceof JSONObject) {
                        changeDetails =  ((JSONObject) value).opt("display_value");
                    } else {
                        changeDetails = value;
                    }
                }
                else {
                    // A new_value that CommonUtil.isValid rejects is reported as the literal None
                    // rather than left blank.
                    changeDetails = "None";
                }
            }
            else if(operation.equals("delete")){
                // Mirrors the add branch but reads old_value, the only side a delete carries.
                if(field.getRefEntityName() != null && CommonUtil.isValid((entityJSON.get("old_value")))){
                    changeDetails = entityJSON.optString("old_value","");
                }
                else if( CommonUtil.isValid((entityJSON.get("old_value"))) ){
                    Object value = field.getFieldType().getValueToDisplay(entityJSON.get("old_value"), field);
                    if (value instanceof JSONObject) {
                        changeDetails =  ((JSONObject) value).opt("display_value");
                    } else {
                        changeDetails = value;
                    }
                }
                else {
                    changeDetails = "None";
                }
            }
            else{
                // Both sides start empty and are each resolved with the same three rules as add
                // and delete, so either side can independently come out as None.
                Object old_value = "";
                Object new_value = "";
                if(field.getRefEntityName() != null && CommonUtil.isValid((entityJSON.get("old_value")))){
                    old_value = entityJSON.optString("old_value","");
                }
                else if( CommonUtil.isValid((entityJSON.get("old_value"))) ){
                    Object value = field.getFieldType().getValueToDisplay(entityJSON.get("old_value"), field);
                    if (value instanceof JSONObject) {
                        old_value = ((JSONObject) value).opt("display_value");
                    } else {
                        old_value = value;
                    }
                }
                else{
                    old_value = "None";
                }
                if(field.getRefEntityName() != null && CommonUtil.isValid((entityJSON.get("new_value")))){
                    new_value = entityJSON.optString("new_value","");
                }
                else if( CommonUtil.isValid((entityJSON.get("new_value"))) ){
                    Object value = field.getFieldType().getValueToDisplay(entityJSON.get("new_value"), field);
                    if (value instanceof JSONObject) {
                        new_value = ((JSONObject) value).opt("display_value");
                    } else {
                        new_value = value;
                    }
                }
                else{
                    new_value = "None";
                }
                // The two message keys are looked up in the user's locale and joined with single
                // spaces around the values. For example, old None and new 5 give the changed-from
                // text, None, the to text, then 5.
                changeDetails = ServiceDeskUtil.getInstance().getI18nMessageUserLocale("sdp.project.history.changedfrom")+" "+old_value+" "+ ServiceDeskUtil.getInstance().getI18nMessageUserLocale("sdp.project.history.to") + " " +new_value;
            }
        }
        // Both keys are written on every path and overwrite any earlier values on the entry.
        entityJSON.put("change_details",changeDetails);
        entityJSON.put("operation_name",operation_name);
    }

    /**
     * Process change details for sub history entities.
     *
     * @param entityJSON entity json object.
     * @param field field details.
     * @param operation operation name.
     * @return changed details object.
     * @throws Exception exception.
     */
    public String processChangeDetailsForSubFields(EntityBeanObject entityJSON, Field field, String operation) throws Exception {
        // The mapping rows are loaded through the entity's handler by this entry's id only when
        // the entry does not already carry them. They are then stored on the entry, so the reads
        // below and any later call use that copy.
        if(!entityJSON.has("asset_sub_history_mapping")) {
            EntityHandler handler = (EntityHandler) entity.getHandlerInstance();
            JSONObject assetHistoryDetails = new JSONObject();
            assetHistoryDetails =  handler.get(Long.valueOf(entityJSON.getLong("id")));
            entityJSON.put("asset_sub_history_mapping",assetHistoryDetails.get("asset_sub_history_mapping"));
        }
        long change_count = 0L;
        // change_count stays 0 unless the mapping is a valid JSON array; it counts every element,
        // including ones that are not objects.
        if(CommonUtil.isValid(entityJSON.get("asset_sub_history_mapping")) && CommonUtil.isValidJSONArray((entityJSON.get("asset_sub_history_mapping")))){
            change_count = CommonUtil.getJSONArrayLength(entityJSON.getJSONArray("asset_sub_history_mapping"));
        }
        String separator = ",";
        StringJoiner secPkValue = new StringJoiner(separator);
        // optJSONArray with a default lets the loop run on an empty array when the mapping is
        // absent or not an array.
        JSONArray assetSubHistoryMappingRows = entityJSON.optJSONArray("asset_sub_history_mapping", new JSONArray());
        if (!assetSubHistoryMappingRows.isEmpty()) {
            for (Object assetSubHistoryMappingRow : assetSubHistoryMappingRows) {
                if (assetSubHistoryMappingRow instanceof JSONObject) {
                    // A row without sec_pk_value adds an empty item, so its comma still appears.
                    secPkValue.add(((JSONObject)assetSubHistoryMappingRow).optString("sec_pk_value",""));
                }
            }
        }

        // Two rows with sec_pk_value 11 and 12 give Count - 2 ( 11,12 ); no rows give Count - 0
        // followed by empty parentheses.
        String changeDetails = "Count - "+change_count+" ( "+secPkValue+" )";

        return changeDetails;
    }


}
