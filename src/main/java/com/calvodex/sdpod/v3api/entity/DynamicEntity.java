package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity built on a module (asset modules, custom modules): the registry gives its module id,
 * sub-module id and the template entity it extends ("dynamic": true).
 */
public class DynamicEntity extends Entity {

    public DynamicEntity(String name, JSONObject def) {
        super(name, def);
    }

    @Override
    protected Field createField(JSONObject fieldJSON) {
        return fieldJSON.optBoolean("dynamic", false) ? new DynamicField(this, fieldJSON, null) : super.createField(fieldJSON);
    }

    @Override
    public boolean isDynamicEntity() {
        return true;
    }

    public Long getModuleId() {
        return def.has("module_id") ? def.getLong("module_id") : null;
    }

    public Long getSubModuleId() {
        return def.has("sub_module_id") ? def.getLong("sub_module_id") : null;
    }

    public Entity getTemplateEntity() {
        String template = def.optString("template", null);
        return template == null ? null : Entity.getByName(template);
    }
}
