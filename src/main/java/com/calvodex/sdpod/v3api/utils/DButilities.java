package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
        List<Object> params = new ArrayList<>();
        String sql = ((SelectQueryImpl) query).toSQL(params);
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    Object value = resultSet.getObject(columnIndex);
                    return value instanceof Number ? ((Number) value).longValue() : 0L;
                }
            }
        }
        return 0L;
    }

    private List<Object[]> rows(SelectQuery query) throws Exception {
        List<Object> params = new ArrayList<>();
        String sql = ((SelectQueryImpl) query).toSQL(params);
        List<Object[]> rows = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                int columns = resultSet.getMetaData().getColumnCount();
                while (resultSet.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = resultSet.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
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
