package com.calvodex.sdpod.v3api.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * The type of a field: how a JSON value is stored (valueOf) and shown (getValueToDisplay).
 */
public enum FieldType {
    INT("int"), LONG("long"), FLOAT("float"), DOUBLE("double"), COST("cost"), MEMORY("memory"),
    SEQUENCE_NUMBER("sequence_number"), BOOLEAN("boolean"), STRING("string"), I18N_STRING("i18n_string"),
    EMAIL("email"), MULTI_SELECT("multi_select"), PASSWORD("password"), HTML("html"), IP_ADDRESS("ip_address"),
    COLOR("color"), DATE("date"), DATETIME("datetime"), REFERED_FIELD("refered_field"),
    /** a field of a module, named by its API name: {"name": ...} */
    FIELD("field");

    private final String key;

    FieldType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static FieldType getFieldType(String key) {
        if (key == null) {
            return STRING;
        }
        for (FieldType type : values()) {
            if (type.key.equalsIgnoreCase(key) || type.name().equalsIgnoreCase(key)) {
                return type;
            }
        }
        return "entity".equalsIgnoreCase(key) ? REFERED_FIELD : STRING;
    }

    /**
     * The value to store for a JSON value: numbers as Long/Integer/Double, booleans as Boolean,
     * dates from their "value" (milliseconds), references by their "id", fields of a module by their "name", the rest as text.
     */
    public Object valueOf(Field field, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Date) { // a day read from a DATE column
            return value;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            value = json.has("value") ? json.opt("value") : json.opt(this == FIELD ? "name" : "id");
            if (value == null || value == JSONObject.NULL) {
                return null;
            }
        }
        String str = value.toString().trim();
        switch (this) {
            case INT:
                return str.isEmpty() ? null : Integer.valueOf((int) Double.parseDouble(str));
            case LONG: case MEMORY: case SEQUENCE_NUMBER: case DATE: case DATETIME: case REFERED_FIELD:
                if (this == REFERED_FIELD && !str.matches("-?\\d+(\\.\\d+)?")) {
                    return str.isEmpty() ? null : str; // a reference is by its id; other text (a record's key value) stays as it is
                }
                return str.isEmpty() ? null : Long.valueOf(str.contains(".") ? (long) Double.parseDouble(str) : Long.parseLong(str));
            case FLOAT: case DOUBLE: case COST:
                return str.isEmpty() ? null : Double.valueOf(str);
            case BOOLEAN:
                return value instanceof Boolean ? value : Boolean.valueOf(str);
            default:
                return value.toString();
        }
    }

    /**
     * The value as the API shows it: dates as {value, display_value}, sizes as {value, base_value}, amounts as text, the rest as valueOf gives them
     * (a password as stored, for its callers to use; answers leave encrypted fields out).
     */
    public Object getValueToDisplay(Object value, Field field) {
        Object stored = valueOf(field, value);
        if (stored == null) {
            return null;
        }
        switch (this) {
            case DATE: case DATETIME:
                String pattern = this == DATE ? "MMM d, yyyy" : "MMM d, yyyy hh:mm a";
                return new JSONObject().put("value", stored.toString())
                        .put("display_value", new SimpleDateFormat(pattern).format(stored instanceof Date ? (Date) stored : new Date((Long) stored)));
            case FIELD:
                return new JSONObject().put("name", stored);
            case COST: // an amount, as text
                return stored.toString();
            case MEMORY: // a size, in the field's base unit
                return new JSONObject().put("value", stored).put("base_value", stored);
            default:
                return stored;
        }
    }
}
