// Stand-in for the platform's row: the values of one table row by column name (or index in the table's column order).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Row implements Serializable, Cloneable {
    private final String tableName;
    private TreeMap<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Set<String> changed = new HashSet<>();
    private TreeMap<String, Object> before = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** A new row of the table; a key the database generates stands as a UniqueValueHolder until the row is inserted. */
    public Row(String tableName) {
        this.tableName = MetaDataUtil.getTableName(tableName);
        List<String> columns = MetaDataUtil.getColumnNames(tableName);
        if (columns != null) {
            for (String column : columns) {
                if (MetaDataUtil.isGenerated(tableName, column)) {
                    values.put(column, new UniqueValueHolder(this.tableName, column));
                }
            }
        }
    }

    private Row(String tableName, boolean fromDB) {
        this.tableName = tableName;
    }

    /** A row read from the database (nothing marked changed). */
    static Row fromDB(String tableName, Map<String, Object> values) {
        Row row = new Row(tableName, true);
        row.values.putAll(values);
        return row;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public Object get(int index) {
        return get(MetaDataUtil.getColumnNames(tableName).get(index - 1));
    }

    public boolean hasColumn(String columnName) {
        return values.containsKey(columnName);
    }

    public Long getLong(String columnName) {
        Object v = unwrap(get(columnName));
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public Double getDouble(String columnName) {
        Object v = unwrap(get(columnName));
        return v == null ? null : v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(v.toString().trim());
    }

    public String getString(String columnName) {
        Object v = unwrap(get(columnName));
        return v == null ? null : v.toString();
    }

    public Boolean getBoolean(String columnName) {
        Object v = unwrap(get(columnName));
        return v == null ? null : v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(v.toString().trim());
    }

    private static Object unwrap(Object v) {
        return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
    }

    public void set(String columnName, Object value) {
        if (!changed.contains(columnName.toUpperCase()) && values.containsKey(columnName)) {
            before.putIfAbsent(columnName, values.get(columnName));
        }
        values.put(columnName, value);
        changed.add(columnName.toUpperCase());
    }

    public java.sql.Timestamp getTimestamp(String columnName) {
        Object v = unwrap(get(columnName));
        return v == null ? null : v instanceof java.sql.Timestamp ? (java.sql.Timestamp) v : v instanceof java.util.Date
                ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v instanceof java.time.LocalDateTime
                ? java.sql.Timestamp.valueOf((java.time.LocalDateTime) v) : new java.sql.Timestamp(Long.parseLong(v.toString().trim()));
    }

    /** The names of the columns that hold a value, in the column order of the table. */
    public List<String> getColumns() {
        List<String> columns = new ArrayList<>();
        List<String> order = MetaDataUtil.getColumnNames(tableName);
        if (order != null) {
            order.stream().filter(values::containsKey).forEach(columns::add);
        }
        values.keySet().stream().filter(c -> columns.stream().noneMatch(c::equalsIgnoreCase)).forEach(columns::add);
        return columns;
    }

    Map<String, Object> getValues() {
        return values;
    }

    Set<String> getChangedColumns() {
        return changed;
    }

    /** The values as the database holds them: a changed column with its value before the change (left out if it held none). */
    Map<String, Object> getStoredValues() {
        TreeMap<String, Object> stored = new TreeMap<>(values);
        for (String column : changed) {
            if (before.containsKey(column)) {
                stored.put(column, before.get(column));
            } else {
                stored.remove(column);
            }
        }
        return stored;
    }

    void clearChanges() {
        changed.clear();
        before.clear();
    }

    /** Replaces resolved UniqueValueHolders by their generated values. */
    void resolveGeneratedValues() {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() != null) {
                e.setValue(((UniqueValueHolder) e.getValue()).getValue());
            }
        }
    }

    /** The primary key values of the row (null if the table has no primary key or a key column is not set). */
    List<Object> getPKValues() {
        List<String> pk = MetaDataUtil.getPrimaryKeyColumns(tableName);
        if (pk.isEmpty()) {
            return null;
        }
        List<Object> key = new ArrayList<>();
        for (String column : pk) {
            Object v = get(column);
            if (v == null) {
                return null;
            }
            key.add(v instanceof Number ? (Object) ((Number) v).longValue() : v);
        }
        return key;
    }

    /**
     * Whether this row has, for each column set in the condition row, the same value; against a row read from the
     * database or written (none set), the same value in each key column of the two tables that both rows hold (its own
     * key in its own table; as a foreign key relates them in another).
     */
    boolean matches(Row condition) {
        Set<String> columns = condition.changed;
        if (columns.isEmpty()) {
            columns = new HashSet<>(MetaDataUtil.getPrimaryKeyColumns(condition.tableName));
            columns.addAll(MetaDataUtil.getPrimaryKeyColumns(tableName));
            columns.removeIf(column -> !hasColumn(column) || !condition.hasColumn(column));
        }
        for (String column : columns) {
            Object mine = get(column);
            Object other = condition.get(column);
            if (mine == other) {
                continue;
            }
            Object a = unwrap(mine);
            Object b = unwrap(other);
            if (a == null || b == null || !(a instanceof Number && b instanceof Number ? ((Number) a).longValue() == ((Number) b).longValue() : a.equals(b))) {
                return false;
            }
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Row clone() {
        try {
            Row copy = (Row) super.clone();
            copy.values = (TreeMap<String, Object>) values.clone();
            copy.changed = new HashSet<>(changed);
            copy.before = (TreeMap<String, Object>) before.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
