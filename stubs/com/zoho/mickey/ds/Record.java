// Stand-in for the platform's record: one result row of a query, read by column name or alias.
package com.zoho.mickey.ds;

import java.util.Map;
import java.util.TreeMap;

public class Record {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Record(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object getObject(String columnName) {
        return values.get(columnName);
    }

    public Long getLong(String columnName) {
        Object v = values.get(columnName);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
    }
}
