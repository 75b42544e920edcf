package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * A field placed in a layout section; its JSON is {"name", "id", "primary"} or {"field": {"name", "id"}, "primary"}.
 */
public class LayoutField {

    private final JSONObject json;

    LayoutField(JSONObject json) {
        this.json = json;
    }

    private JSONObject field() {
        return json.optJSONObject("field") != null ? json.getJSONObject("field") : json;
    }

    /** The field's id; 0 when the layout names the field only. */
    public Long getId() {
        return field().optLong("id", 0L);
    }

    public String getName() {
        return field().optString("name", null);
    }

    public boolean isPrimary() {
        return json.optBoolean("primary", false);
    }

    public void setPrimaryField(boolean primary) {
        json.put("primary", primary);
    }
}
