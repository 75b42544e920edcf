package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity as the entity registry describes it: its name, type, table and column,
 * the entity it refers to and its flags (identifier, mandatory, unique, read_only, internal,
 * collection, partial, ...). Absent flags are false; an absent table is the entity's table.
 */
public class Field {

    protected final Entity entity;
    protected final JSONObject fieldJSON;
    private final String tableName;

    public Field(JSONObject fieldJSON) {
        this(null, fieldJSON, null);
    }

    public Field(Entity entity, JSONObject fieldJSON, String tableName) {
        this.entity = entity;
        this.fieldJSON = fieldJSON;
        String table = fieldJSON.optString("table", null);
        if (table == null) {
            table = tableName != null ? tableName : (entity != null ? entity.getTableName() : null);
        }
        this.tableName = table;
    }

    public JSONObject getFieldJSON() {
        return fieldJSON;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getName() {
        return fieldJSON.optString("name", null);
    }

    public Long getId() {
        return fieldJSON.has("id") ? fieldJSON.optLong("id") : null;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return fieldJSON.optString("column", null);
    }

    public String getType() {
        return fieldJSON.optString("type", "string");
    }

    public FieldType getFieldType() {
        return FieldType.getFieldType(getType());
    }

    public String getRefEntityName() {
        return fieldJSON.optString("ref", null);
    }

    public Entity getRefEntity() {
        String ref = getRefEntityName();
        return ref == null ? null : Entity.getByName(ref);
    }

    /** The field's display key; where it is given none, its display name. */
    public String getDisplayKey() {
        return fieldJSON.optString("display_key", getDisplayValue());
    }

    public String getDisplayValue() {
        return fieldJSON.optString("display_name", getName());
    }

    public String getDisplayType() {
        return fieldJSON.optString("display_type", getType());
    }

    public String getGroup() {
        return fieldJSON.optString("group", null);
    }

    public String getAddRefEntity() {
        return fieldJSON.optString("add_ref_entity", null);
    }

    public boolean isAddRefEntityEnabled() {
        return getAddRefEntity() != null;
    }

    private boolean flag(String key) {
        return fieldJSON.optBoolean(key, false);
    }

    public boolean isIdentifier() {
        return flag("identifier");
    }

    public boolean isPrimary() {
        return flag("primary");
    }

    public boolean isNullable() {
        return !flag("mandatory") && !isIdentifier();
    }

    public boolean isUnique() {
        return flag("unique");
    }

    public boolean isReadOnly() {
        return flag("read_only") || isIdentifier();
    }

    public boolean isInternal() {
        return flag("internal");
    }

    public boolean isEncrypted() {
        return flag("encrypted") || getFieldType() == FieldType.PASSWORD;
    }

    public boolean isCollection() {
        return flag("collection");
    }

    public boolean isPartialField() {
        return flag("partial") || isIdentifier() || isPrimary();
    }

    public boolean isStandaloneCRUD() {
        return flag("standalone_crud");
    }

    public boolean isFormField() {
        return !isInternal() && !isIdentifier();
    }

    public boolean isDynamicField() {
        return false;
    }

    /** Whether inactive records may be chosen for the field ("allow_inactive"). */
    public boolean allowInactiveValue() {
        return flag("allow_inactive");
    }

    public JSONObject getAdditionalInfo() {
        return fieldJSON.optJSONObject("additional_info");
    }

    /** A field without a column of its own. */
    public boolean isDummyColumn() {
        return getColumnName() == null;
    }

    /** Whether a search may look in the field (all stored fields unless "searchable": false). */
    public boolean isSearchableColumn() {
        return getColumnName() != null && fieldJSON.optBoolean("searchable", true);
    }

    public boolean isUDFFieldHolder() {
        return flag("udf_holder");
    }

    public boolean isGroupHolder() {
        return flag("group_holder");
    }

    @Override
    public String toString() {
        return (entity != null ? entity.getName() + "." : "") + getName();
    }
}
