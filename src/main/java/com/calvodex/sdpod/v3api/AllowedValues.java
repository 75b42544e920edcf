package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The values a referring field may take: the referred entity's rows (partial data: id and
 * primary field), written under the field's name with the list_info of the list they come from.
 */
public class AllowedValues extends EntityOrRelationshipResponse {

    private final ListInfo listInfo;
    private final LinkedList<HashMap<String, Object>> values = new LinkedList<>();

    public AllowedValues(String name, ListInfo listInfo) {
        super(name);
        this.listInfo = listInfo != null ? listInfo : new ListInfo();
    }

    public LinkedList<HashMap<String, Object>> get() {
        return values;
    }

    public void add(HashMap<String, Object> value) {
        values.add(value);
    }

    public void addFirst(HashMap<String, Object> value) {
        values.addFirst(value);
    }

    /** The values under the response's name: {name: [...]}. */
    public JSONObject getAllowedValuesAsJSON() {
        JSONArray arr = new JSONArray();
        for (Map<String, Object> value : values) {
            arr.put(new JSONObject(value));
        }
        return new JSONObject().put(name, arr);
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation) {
        this.data = getAllowedValuesAsJSON().get(name);
        JSONObject json = super.getResultJSON(operation);
        json.put("list_info", listInfo.toResponseJSON(values.size()));
        return json;
    }
}
