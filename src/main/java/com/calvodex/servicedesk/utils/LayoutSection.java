/*
 * Wraps one layout section's JSON object and reads and writes it in place: name reads and updates
 * go straight to the held object, and the fields array is wrapped as LayoutField objects anew on
 * each call.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A section of a layout: {"name", "fields": [...]}.
 */
public class LayoutSection {

    private final JSONObject json;

    LayoutSection(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.optString("name", null);
    }

    public void setName(String name) {
        json.put("name", name);
    }

    List<LayoutField> getFields() {
        List<LayoutField> fields = new ArrayList<>();
        JSONArray array = json.optJSONArray("fields");
        // A missing "fields" array yields an empty list rather than an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            fields.add(new LayoutField(array.getJSONObject(i)));
        }
        return fields;
    }
}
