package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a select query for one value, such as a count or a maximum.
 */
public class DButilities {

    private static DButilities util = null;

    public static synchronized DButilities getInstance() {
        if (util == null) {
            util = new DButilities();
        }
        return util;
    }

    /**
     * The value of the given (1-based) column of the query's first row as a number; 0 when there is no row
     * or the value is null.
     */
    public Long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
        return (Long) SDQueryExecutor.execQuery(query, dataSet -> {
            Object value = dataSet.next() ? dataSet.getValue(columnIndex) : null;
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        });
    }

    @SuppressWarnings("unchecked")
    private List<Object[]> rows(SelectQuery query) throws Exception {
        return (List<Object[]>) SDQueryExecutor.execQuery(query, dataSet -> {
            List<Object[]> rows = new ArrayList<>();
            while (dataSet.next()) {
                Object[] row = new Object[dataSet.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = dataSet.getValue(i + 1);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * The query's rows as value arrays; distinct keeps each different row once.
     */
    public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean distinct) throws Exception {
        List<Object[]> rows = rows(query);
        if (distinct) {
            Map<String, Object[]> unique = new LinkedHashMap<>();
            rows.forEach(row -> unique.putIfAbsent(java.util.Arrays.toString(row), row));
            return new ArrayList<>(unique.values());
        }
        return rows;
    }

    /**
     * The query's rows by the value of the key column (one of the query's select columns).
     */
    public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery query, String keyColumn) throws Exception {
        int keyIndex = 0;
        List<com.adventnet.ds.query.Column> columns = query.getSelectColumns();
        for (int i = 0; i < columns.size(); i++) {
            if (keyColumn.equalsIgnoreCase(columns.get(i).getColumnName())) {
                keyIndex = i;
                break;
            }
        }
        Map<Long, Object[]> byKey = new LinkedHashMap<>();
        for (Object[] row : rows(query)) {
            Object key = row.length > keyIndex ? row[keyIndex] : null;
            byKey.put(key instanceof Number ? ((Number) key).longValue() : 0L, row);
        }
        return byKey;
    }
}
