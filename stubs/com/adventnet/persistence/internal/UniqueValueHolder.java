// Stand-in for the platform's unique value holder: stands for a key that the database generates when its row is inserted.
package com.adventnet.persistence.internal;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable {
    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The generated key, or null while the row is not yet inserted. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "UVH@" + tableName + ":" + columnName + "@" + Integer.toHexString(System.identityHashCode(this));
    }
}
