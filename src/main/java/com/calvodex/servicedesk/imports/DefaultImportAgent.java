package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * What the import wizard offers for a module's records: the fields of the entity imported into,
 * by name, each with its display name and type.
 */
public class DefaultImportAgent {

    protected final String module;

    public DefaultImportAgent(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }

    /** The fields of the entity (under the parent record given) that an import can fill. */
    public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
        JSONObject fields = new JSONObject();
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new IllegalArgumentException("No entity " + entityName);
        }
        for (Field field : entity.getFields()) {
            JSONObject definition = field.getFieldJSON() == null ? new JSONObject() : new JSONObject(field.getFieldJSON().toString());
            definition.put("name", field.getName());
            fields.put(field.getName(), definition);
        }
        return fields;
    }
}
