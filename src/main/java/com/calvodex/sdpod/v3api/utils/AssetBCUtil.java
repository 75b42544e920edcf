/*
 * Converts JSON records and list info between the old API's field names and the module API's,
 * using the BCAssetConstant maps in both directions. Incoming records are renamed in place and
 * grouped into one JSONArray per module. The module comes from the record's product_type or module
 * id for adds, and from the stored asset's entity id for updates. Records that fail a check go
 * into the caller's invalidInputs list instead of a group. The entityName given at construction is
 * the fallback whenever no module can be resolved.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translation between the old asset/workstation API and the asset modules' API: field names
 * (BCAssetConstant.OLD_VS_NEW_FIELDS and ASSET_BC_SEARCH_FIELDS), the module of each record and the
 * user-defined fields (BCAssetConstant.ENTITY_TO_UDF_HOLDER_MAPPING).
 */
public class AssetBCUtil {

    private final String entityName;

    public AssetBCUtil(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * The module of a record, from its product type (or module) id, else this util's entity.
     */
    public String getEntityName(JSONObject record) {
        // product_type wins over module. Both are read as objects, so an id sent as a bare number
        // is not seen and the fallback entityName is used.
        JSONObject module = record.optJSONObject("product_type") != null ? record.optJSONObject("product_type") : record.optJSONObject("module");
        // A missing id reaches getApiName as null.
        String apiName = module != null ? AssetModuleEntityUtil.getInstance().getApiName(module.optLongObject("id", null)) : null;
        return apiName != null ? apiName : entityName;
    }

    public String getEntityNameFromResourceId(long resourceId) throws Exception {
        // Reads the module from the stored asset, so the asset must already exist.
        DataObject dataObject = AssetDO.getInstance().getDataObject(resourceId);
        String apiName = AssetModuleEntityUtil.getInstance().getApiName(AssetDO.getInstance().getEntityID(dataObject));
        return apiName != null ? apiName : entityName;
    }

    /**
     * Renames keys in place; oldToNew picks which side of the map is the source. Source names
     * containing a dot are skipped. If the target key already exists, the moved value overwrites
     * it. Example: with the map {a: b}, oldToNew true turns {a: 1} into {b: 1}, and false turns
     * {b: 1} into {a: 1}.
     */
    private static void rename(JSONObject record, Map<String, String> names, boolean oldToNew) {
        for (Map.Entry<String, String> name : names.entrySet()) {
            String from = oldToNew ? name.getKey() : name.getValue();
            String to = oldToNew ? name.getValue() : name.getKey();
            if (record.has(from) && !from.contains(".")) {
                record.put(to, record.remove(from));
            }
        }
    }

    /**
     * An old-API record as the module's API takes it.
     */
    public void preProcessAssetData(JSONObject record, String moduleName) {
        // Names are renamed first, so the UDF check below sees the renamed record.
        rename(record, BCAssetConstant.OLD_VS_NEW_FIELDS, true);
        String oldHolder = BCAssetConstant.ENTITY_TO_UDF_HOLDER_MAPPING.get(BCAssetConstant.ASSET_COMPUTER);
        // For every module except the computer module, the computer module's old UDF holder key is
        // moved to the common UDF_FIELDS key; computer records keep it.
        if (!BCAssetConstant.ASSET_COMPUTER.equals(moduleName) && oldHolder != null && record.has(oldHolder)) {
            record.put(BCAssetConstant.UDF_FIELDS, record.remove(oldHolder));
        }
    }

    /**
     * A module API record as the old API gives it.
     */
    public void postProcessAssetData(JSONObject record, String moduleName) {
        // Names go back to the old form first; then the UDF_FIELDS value moves to this module's
        // own holder key.
        rename(record, BCAssetConstant.OLD_VS_NEW_FIELDS, false);
        String holder = BCAssetConstant.ENTITY_TO_UDF_HOLDER_MAPPING.get(moduleName);
        // The move happens only when the module has a holder that differs from UDF_FIELDS, so
        // modules without a mapping keep UDF_FIELDS.
        if (holder != null && !BCAssetConstant.UDF_FIELDS.equals(holder) && record.has(BCAssetConstant.UDF_FIELDS)) {
            record.put(holder, record.remove(BCAssetConstant.UDF_FIELDS));
        }
    }

    /**
     * The list info with old field names replaced by the new ones in its search and sort.
     */
    public JSONObject modifyListInfoJson(JSONObject listInfo) {
        // The search is rebuilt into a new object rather than renamed in place, so its keys are
        // not changed while keySet is being iterated.
        JSONObject search = listInfo.optJSONObject("search_fields");
        if (search != null) {
            JSONObject renamed = new JSONObject();
            for (String key : search.keySet()) {
                // ASSET_BC_SEARCH_FIELDS takes priority over OLD_VS_NEW_FIELDS, and unknown keys
                // pass through unchanged. When two old keys map to one new key, only the value
                // iterated last remains.
                String newKey = BCAssetConstant.ASSET_BC_SEARCH_FIELDS.getOrDefault(key, BCAssetConstant.OLD_VS_NEW_FIELDS.getOrDefault(key, key));
                renamed.put(newKey, search.get(key));
            }
            listInfo.put("search_fields", renamed);
        }
        String sortField = listInfo.optString("sort_field", null);
        if (sortField != null) {
            // The sort field uses the same lookup order; the list info is changed in place and
            // also returned.
            listInfo.put("sort_field", BCAssetConstant.ASSET_BC_SEARCH_FIELDS.getOrDefault(sortField, BCAssetConstant.OLD_VS_NEW_FIELDS.getOrDefault(sortField, sortField)));
        }
        return listInfo;
    }

    /**
     * CI attributes asked for by the old API are read from the linked CI: the list asks for
     * linked_instance too.
     */
    public void handleCIAttributes(APIRequest request, ListInfo listInfo) {
        List<String> required = listInfo.getRequiredFields();
        // Triggered by a ci field or by any field with the ci_ prefix.
        if (required != null && !required.isEmpty() && (required.contains("ci") || required.stream().anyMatch(f -> f.startsWith("ci_")))) {
            // Builds a new list with linked_instance appended at most once and stores it through
            // setFieldsRequired.
            List<String> fields = new ArrayList<>(required);
            if (!fields.contains("linked_instance")) {
                fields.add("linked_instance");
            }
            listInfo.setFieldsRequired(fields);
        }
    }

    /**
     * Each record's module is resolved before the check. When needModule is set, a record with
     * none of the product_type, module or product objects is reported with SDPAPIException 4012 on
     * product_type and skipped. A record with only a product object passes, and because
     * getEntityName ignores product it lands under this util's entityName. Records that pass are
     * renamed and appended to their module's array, which computeIfAbsent creates on first use.
     */
    private HashMap<String, JSONArray> byModule(JSONArray records, ArrayList<EntityMessages> invalidInputs, boolean needModule) {
        HashMap<String, JSONArray> byEntity = new HashMap<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            String module = getEntityName(record);
            if (needModule && record.optJSONObject("product_type") == null && record.optJSONObject("module") == null && record.optJSONObject("product") == null) {
                // The failure carries the record's id, or null for a new record without one.
                EntityMessages messages = new EntityMessages(record.optLongObject("id", null));
                messages.addFailure(new SDPAPIException(4012, "product_type"));
                invalidInputs.add(messages);
                continue;
            }
            preProcessAssetData(record, module);
            byEntity.computeIfAbsent(module, k -> new JSONArray()).put(record);
        }
        return byEntity;
    }

    /**
     * Records to add, grouped by their module; a record naming no product or product type is invalid.
     */
    public HashMap<String, JSONArray> getEntityForAdd(JSONArray records, ArrayList<EntityMessages> invalidInputs) {
        return byModule(records, invalidInputs, true);
    }

    /**
     * Records to update, grouped by the module each asset is in.
     */
    public HashMap<String, JSONArray> updateAssetProduct(JSONArray records, ArrayList<EntityMessages> invalidInputs) throws Exception {
        HashMap<String, JSONArray> byEntity = new HashMap<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // Without an id the module cannot be looked up, so the record is reported with 4012 on
            // id, under an EntityMessages that has no id.
            Long id = record.optLongObject("id", null);
            if (id == null) {
                EntityMessages messages = new EntityMessages();
                messages.addFailure(new SDPAPIException(4012, "id"));
                invalidInputs.add(messages);
                continue;
            }
            // One asset load per record. Records are grouped by the module each asset already
            // belongs to, whatever product type the input names.
            String module = getEntityNameFromResourceId(id);
            preProcessAssetData(record, module);
            byEntity.computeIfAbsent(module, k -> new JSONArray()).put(record);
        }
        return byEntity;
    }

    /**
     * The user-defined fields of the module by their old holder: {holder: {field: {display_name, type}}}.
     */
    public JSONObject getUDFForMetaInfo(String moduleName) {
        JSONObject udfs = new JSONObject();
        Entity entity = Entity.getByName(moduleName);
        // Walks from the module entity to its UDF_FIELDS field to the entity that field refers to.
        // A missing link at any step leaves the result empty.
        Field holder = entity != null ? entity.getFieldByName(BCAssetConstant.UDF_FIELDS) : null;
        Entity udfEntity = holder != null ? holder.getRefEntity() : null;
        if (udfEntity != null) {
            JSONObject fields = new JSONObject();
            for (Field field : udfEntity.getFields()) {
                fields.put(field.getName(), new JSONObject().put("display_name", field.getDisplayValue()).put("type", field.getType()));
            }
            // Keyed by the module's old holder name, or UDF_FIELDS when the mapping has none, so
            // the result has at most one key.
            udfs.put(BCAssetConstant.ENTITY_TO_UDF_HOLDER_MAPPING.getOrDefault(moduleName, BCAssetConstant.UDF_FIELDS), fields);
        }
        return udfs;
    }

    /**
     * The user-defined fields of the asset and computer modules: {module: [{name, display_name}]}.
     */
    public HashMap<String, ArrayList<JSONObject>> getUDFMap() {
        HashMap<String, ArrayList<JSONObject>> map = new HashMap<>();
        // Covers only these two modules, and each gets an entry even when it has no user-defined
        // fields.
        for (String module : new String[]{BCAssetConstant.ASSET_ASSET, BCAssetConstant.ASSET_COMPUTER}) {
            ArrayList<JSONObject> fields = new ArrayList<>();
            JSONObject udfs = getUDFForMetaInfo(module);
            for (String holder : udfs.keySet()) {
                JSONObject byName = udfs.getJSONObject(holder);
                for (String name : byName.keySet()) {
                    fields.add(new JSONObject().put("name", name).put("display_name", byName.getJSONObject(name).optString("display_name")));
                }
            }
            map.put(module, fields);
        }
        return map;
    }
}
