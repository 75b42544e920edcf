package com.calvodex.sdpod.v3api;

/**
 * The old and new value of one field (or column) that a write changes.
 */
public class FieldDiff {

    private final String fieldOrColName;
    private Object oldValue;
    private Object newValue;
    private String tableName;

    public FieldDiff(String fieldOrColName, String tableName, Object oldValue, Object newValue) {
        this(fieldOrColName, oldValue, newValue);
        this.tableName = tableName;
    }

    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
        this.fieldOrColName = fieldOrColName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldOrColName() {
        return fieldOrColName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        return fieldOrColName + ": " + oldValue + " -> " + newValue;
    }
}
