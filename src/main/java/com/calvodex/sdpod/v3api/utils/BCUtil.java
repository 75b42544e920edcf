/*
 * Translates field names in a list request between the names a client sends and the names used for
 * an asset sub-entity, using the per-entity map in BCAssetConstant.ASSET_SUB_SEARCH_FIELDS.
 * modifyListInfo rewrites the request in place before a query, and postProcessData renames keys in
 * the returned data. Names missing from the map pass through unchanged.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BCUtil {
    protected static final Logger LOGGER = Logger.getLogger(BCUtil.class.getName());
    private static BCUtil util = null;

    public static BCUtil getInstance() {
        if(util == null) {
            util = new BCUtil();
        }
        return util;
    }

    /**
     * Each key is handled only when it is present and not JSON null. fields_required and group_by
     * are replaced with new arrays, while sort_field, search_criteria and the "field" of each
     * sort_fields entry are rewritten in place.
     */
    public void modifyListInfo(JSONObject listInfo, String entity) throws Exception {
        // fields required
        if(!listInfo.isNull("fields_required")) {
            listInfo.put("fields_required", modifyFieldsRequired(listInfo.optJSONArray("fields_required"), entity));
        }
        // group by
        if(!listInfo.isNull("group_by")) {
            listInfo.put("group_by", modifyFieldsRequired(listInfo.optJSONArray("group_by"), entity));
        }
        HashMap<String, String> field_mapping = BCAssetConstant.ASSET_SUB_SEARCH_FIELDS.get(entity);
        // sort field
        if(!listInfo.isNull("sort_field")) {
            String sortField = listInfo.optString("sort_field");
            if(field_mapping.containsKey(sortField)) {
                sortField = field_mapping.get(sortField);
            }
            listInfo.put("sort_field", sortField);
        }
        // search criteria
        if(!listInfo.isNull("search_criteria")) {
            // search_criteria may be a single criterion object or an array of them; both overloads
            // recurse through nested "children" arrays, so criteria at any depth are mapped.
            if(listInfo.opt("search_criteria") instanceof JSONObject) {
                modifySearchCriteria(listInfo.optJSONObject("search_criteria"), field_mapping);
            }
            else {
                modifySearchCriteria(listInfo.optJSONArray("search_criteria"), field_mapping);
            }
        }
        // sort fields
        if(!listInfo.isNull("sort_fields")) {
            JSONArray sort_fields = listInfo.optJSONArray("sort_fields");
            for(int i=0; i<sort_fields.length(); i++) {
                modifySortField(sort_fields.optJSONObject(i), "field", field_mapping);
            }
        }
    }

    private void modifySearchCriteria(JSONObject search_criteria, HashMap<String, String> field_mapping) throws Exception {
        if(search_criteria.has("field")) {
            String field = search_criteria.getString("field");
            if(field_mapping.containsKey(field)) {
                search_criteria.put("field", field_mapping.get(field));
            }
        }
        if(search_criteria.has("children")) {
            modifySearchCriteria(search_criteria.optJSONArray("children"), field_mapping);
        }
    }

    private void modifySearchCriteria(JSONArray search_criteria, HashMap<String, String> field_mapping) throws Exception {
        for(int i=0; i<search_criteria.length(); i++) {
            JSONObject criteria = search_criteria.getJSONObject(i);
            modifySearchCriteria(criteria, field_mapping);
        }
    }

    private JSONArray modifyFieldsRequired(JSONArray fields_required, String entity) throws Exception {
        JSONArray modified_arr = new JSONArray();
        HashMap<String, String> field_mapping = BCAssetConstant.ASSET_SUB_SEARCH_FIELDS.get(entity);
        for(int i=0; i<fields_required.length(); i++) {
            String field = fields_required.getString(i);
            // getOrDefault keeps an unmapped name as it is, and the original order of names is
            // preserved.
            modified_arr.put(field_mapping.getOrDefault(field, field));
        }
        return modified_arr;
    }

    private void modifySortField(JSONObject sortObj, String field, HashMap<String, String> field_mapping) throws Exception {
        if(!(sortObj.isNull(field)) && field_mapping.containsKey(sortObj.getString(field))) {
            sortObj.put(field, field_mapping.get(sortObj.getString(field)));
        }
}

    /**
     * Moves each mapped key's value to its new name and removes the old key; mapped keys absent
     * from data are ignored. Because the map is walked in HashMap order, a target name that is
     * also a source key may or may not be renamed a second time.
     */
    public void postProcessData(JSONObject data, HashMap<String, String> field_mapping) throws Exception {
        for(String key : field_mapping.keySet()) {
            String value = field_mapping.get(key);
            if(data.has(key)) {
                data.put(value, data.get(key));
                data.remove(key);
            }
        }
    }
}
