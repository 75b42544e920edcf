package com.calvodex.servicedesk.v3api.entity;

import org.json.JSONObject;

/**
 * A feature switched on for a module, with its configuration (for example the retention of "trash").
 */
public class SDFeature {

    private final JSONObject configurations;

    public SDFeature(JSONObject configurations) {
        this.configurations = configurations == null ? new JSONObject() : configurations;
    }

    public JSONObject getConfigurations() {
        return configurations;
    }
}
