package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field that a module adds (user-defined fields): it has its own id and, for pick lists, options.
 */
public class DynamicField extends Field {

    public DynamicField(Entity entity, JSONObject fieldJSON, String tableName) {
        super(entity, fieldJSON, tableName);
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }

    /** The field that holds this user-defined field (the entity's "udf_holder" field of its table), or null. */
    public Field getUdfHolder() {
        if (entity == null) {
            return null;
        }
        for (Field f : entity.getFields()) {
            if (f.isUDFFieldHolder() && f.getTableName() != null && f.getTableName().equals(getTableName())) {
                return f;
            }
        }
        return null;
    }

    public boolean isOptionContainsImage() {
        return fieldJSON.optBoolean("option_contains_image", false);
    }

    public JSONObject getOptionsAdditionalAttributeConfig() {
        return fieldJSON.optJSONObject("options_additional_attribute_config");
    }
}
