package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity that is one settings record rather than a list ("settings": true in the registry).
 */
public class SettingsEntity extends Entity {

    public SettingsEntity(String name, JSONObject def) {
        super(name, def);
    }
}
