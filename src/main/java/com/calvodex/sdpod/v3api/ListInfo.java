package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The list_info of a list request: paging (start_index from 1, row_count), sorting (sort_field,
 * sort_order or sort_fields), search (search_fields, search_criteria), filter_by, fields_required
 * and get_total_count; and, after the list is read, the counts written back in the response.
 */
public class ListInfo {

    public static final int DEFAULT_ROW_COUNT = 10;

    private final JSONObject listInfo;
    private AllowedValuesInfo allowedValuesInfo;
    private boolean hasMoreRows;
    private Long totalCount;

    public ListInfo() {
        this(new JSONObject());
    }

    public ListInfo(int startIndex, int rowCount) {
        this(new JSONObject().put("start_index", startIndex).put("row_count", rowCount));
    }

    public ListInfo(JSONObject listInfo) {
        this.listInfo = listInfo != null ? listInfo : new JSONObject();
    }

    public ListInfo(Entity entity, JSONObject listInfo) {
        this(listInfo);
    }

    public ListInfo(ListInfo other) {
        this(other == null ? new JSONObject() : new JSONObject(other.listInfo.toString()));
        if (other != null) {
            this.allowedValuesInfo = other.allowedValuesInfo;
        }
    }

    /** The list_info JSON as the client sent it. */
    public JSONObject getListInfo() {
        return listInfo;
    }

    public int getStartIndex() {
        return Math.max(1, listInfo.optInt("start_index", 1));
    }

    public void setStartIndex(int startIndex) {
        listInfo.put("start_index", startIndex);
    }

    public int getRowCount() {
        int count = listInfo.optInt("row_count", DEFAULT_ROW_COUNT);
        return count <= 0 ? DEFAULT_ROW_COUNT : count;
    }

    public void setRowCount(int rowCount) {
        listInfo.put("row_count", rowCount);
    }

    public String getSortField() {
        return listInfo.optString("sort_field", null);
    }

    public void setSortField(String sortField) {
        listInfo.put("sort_field", sortField);
    }

    /** True for ascending order (the default), false for sort_order "desc". */
    public boolean isAscending() {
        return !"desc".equalsIgnoreCase(listInfo.optString("sort_order", "asc"));
    }

    /** sort_fields: [{"field": name, "order": "asc"|"desc"}, ...], or null. */
    public JSONArray getSortFields() {
        return listInfo.optJSONArray("sort_fields");
    }

    /** group_by as field names, or null. */
    public List<String> getGroupByFields() {
        return fieldNames("group_by");
    }

    private List<String> fieldNames(String key) {
        JSONArray arr = listInfo.optJSONArray(key);
        if (arr == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            fields.add(arr.getString(i));
        }
        return fields;
    }

    /** Whether the client asked for total_count (get_total_count). */
    public boolean getTotalCount() {
        return listInfo.optBoolean("get_total_count", false);
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    /** Also written into the list_info, where the callers of a list read it back. */
    public void setHasMoreRows(boolean hasMoreRows) {
        this.hasMoreRows = hasMoreRows;
        listInfo.put("has_more_rows", hasMoreRows);
    }

    /** fields_required as a list of field names, or null when the client named none. */
    public List<String> getRequiredFields() {
        return fieldNames("fields_required");
    }

    public void setFieldsRequired(List<String> fields) {
        listInfo.put("fields_required", fields == null ? null : new JSONArray(fields));
    }

    /** filter_by as a map (name, id, ...), or null. */
    public Map<String, Object> getFilterBy() {
        JSONObject filterBy = listInfo.optJSONObject("filter_by");
        return filterBy == null ? null : filterBy.toMap();
    }

    /** The text of a global search (search_string), or null. */
    public String getGlobalSearchString() {
        return listInfo.optString("search_string", null);
    }

    public String getFilterName() {
        JSONObject filterBy = listInfo.optJSONObject("filter_by");
        return filterBy == null ? null : filterBy.optString("name", null);
    }

    /** search_fields: {field: value, ...} as a list of field/value pairs, or null. */
    public List<SearchInput> getSearchInput() {
        JSONObject fields = listInfo.optJSONObject("search_fields");
        if (fields == null) {
            return null;
        }
        List<SearchInput> inputs = new ArrayList<>();
        for (String key : fields.keySet()) {
            inputs.add(new SearchInput(key, fields.get(key)));
        }
        return inputs;
    }

    /** search_criteria (an object or an array of them) as a rule, or null. */
    public Rule getSearchRule() {
        Object criteria = listInfo.opt("search_criteria");
        if (criteria instanceof JSONObject) {
            return RuleParser.getRule(new JSONArray().put(criteria));
        } else if (criteria instanceof JSONArray) {
            return RuleParser.getRule((JSONArray) criteria);
        }
        return null;
    }

    public AllowedValuesInfo getAllowedValuesInfo() {
        return allowedValuesInfo;
    }

    public void setAllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB) {
        this.allowedValuesInfo = new AllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
    }

    /** The list_info written back in a list response. */
    public JSONObject toResponseJSON(int rowCount) {
        JSONObject json = new JSONObject();
        json.put("start_index", getStartIndex());
        json.put("row_count", rowCount);
        json.put("has_more_rows", hasMoreRows);
        if (getSortField() != null) {
            json.put("sort_field", getSortField());
            json.put("sort_order", isAscending() ? "asc" : "desc");
        }
        if (totalCount != null) {
            json.put("total_count", totalCount);
        }
        for (String key : new String[]{"search_criteria", "search_fields", "filter_by", "fields_required"}) {
            if (listInfo.has(key)) {
                json.put(key, listInfo.get(key));
            }
        }
        return json;
    }

    /** A field name and the value searched for in it. */
    public static class SearchInput {

        private final String fieldName;
        private final Object value;

        public SearchInput(String fieldName, Object value) {
            this.fieldName = fieldName;
            this.value = value;
        }

        public String getFieldName() {
            return fieldName;
        }

        public Object getValue() {
            return value;
        }
    }

    /** For allowed-values lists: the entity and field that refer to the listed entity. */
    public static class AllowedValuesInfo {

        private final Entity referringEntity;
        private final Field referringField;
        private final Long referringEntityId;
        private final Object currentValueInDB;

        public AllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB) {
            this.referringEntity = referringEntity;
            this.referringField = referringField;
            this.referringEntityId = referringEntityId;
            this.currentValueInDB = currentValueInDB;
        }

        public Entity getReferringEntity() {
            return referringEntity;
        }

        public Field getReferringField() {
            return referringField;
        }
    }
}
