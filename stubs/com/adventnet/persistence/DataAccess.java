// Stand-in for the platform's data access: reads data objects with select queries and writes their changes back, over JDBC on H2.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataAccess {

    public static DataObject get(SelectQuery query) throws DataAccessException {
        SelectQueryImpl sq = (SelectQueryImpl) query;
        List<Column> columns = sq.getExpandedColumns();
        List<Object> params = new ArrayList<>();
        String sql = sq.toSQL(params);
        WritableDataObject dataObject = new WritableDataObject();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(c, sql, params, null); ResultSet rs = ps.executeQuery()) {
            String baseAlias = sq.getBaseTable().getTableAlias();
            Map<String, Row> seen = new HashMap<>();
            while (rs.next()) {
                Map<String, Map<String, Object>> byAlias = new LinkedHashMap<>();
                if (columns.size() != rs.getMetaData().getColumnCount()) {
                    columns = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        columns.add(Column.getColumn(baseAlias, rs.getMetaData().getColumnLabel(i)));
                    }
                }
                for (int i = 0; i < columns.size(); i++) {
                    Column col = columns.get(i);
                    String alias = col.getTableAlias() == null ? baseAlias : col.getTableAlias();
                    String name = col.getFunction() != null && col.getColumnAlias() != null || col.getTableAlias() == null ? col.getColumnAlias() : col.getColumnName();
                    Object v = value(rs.getObject(i + 1));
                    // a count is an Integer, as the callers cast it
                    byAlias.computeIfAbsent(alias, k -> new LinkedHashMap<>()).put(name, "COUNT".equals(col.getFunction()) && v instanceof Long ? Integer.valueOf(((Long) v).intValue()) : v);
                }
                for (Map.Entry<String, Map<String, Object>> e : byAlias.entrySet()) {
                    if (e.getValue().values().stream().allMatch(v -> v == null)) {
                        continue;
                    }
                    String tableName = sq.getTableNameForTableAlias(e.getKey());
                    Row row = Row.fromDB(MetaDataUtil.getTableName(tableName == null ? e.getKey() : tableName), e.getValue());
                    List<Object> pk = row.getPKValues();
                    String key = row.getTableName().toUpperCase() + (pk != null ? pk : e.getValue().toString());
                    Row existing = seen.get(key);
                    if (existing == null) {
                        seen.put(key, row);
                        dataObject.addFetchedRow(row);
                    } else {
                        e.getValue().forEach(existing.getValues()::putIfAbsent);
                    }
                }
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        }
        return dataObject;
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    private static Object value(Object v) throws SQLException {
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        if (v instanceof Blob) {
            return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        }
        return v;
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params, String[] generated) throws SQLException {
        PreparedStatement ps = generated == null || generated.length == 0 ? c.prepareStatement(sql) : c.prepareStatement(sql, generated);
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            v = v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
            boolean plain = v == null || v instanceof Number || v instanceof String || v instanceof Boolean || v instanceof java.util.Date
                    || v instanceof byte[] || v instanceof java.time.temporal.Temporal;
            ps.setObject(i + 1, plain ? v : v.toString());
        }
        return ps;
    }

    /** Writes the added, changed and deleted rows of the data object in one transaction (or in the thread's). */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // within the thread's transaction the write joins it, and a failure undoes the write alone
            Savepoint joined = c.getAutoCommit() ? null : c.setSavepoint();
            c.setAutoCommit(false);
            try {
                List<Row> deleted = dobj.getDeletedRows();
                for (int i = deleted.size() - 1; i >= 0; i--) {
                    Row row = deleted.get(i);
                    List<Object> params = new ArrayList<>();
                    String sql = "DELETE FROM " + QueryConstants.quote(row.getTableName()) + " WHERE " + keyCondition(row, params);
                    try (PreparedStatement ps = prepare(c, sql, params, null)) {
                        ps.executeUpdate();
                    }
                }
                insert(c, dobj);
                for (Row row : dobj.getRowsToUpdate()) {
                    if (row.getChangedColumns().isEmpty()) {
                        continue;
                    }
                    List<Object> params = new ArrayList<>();
                    StringBuilder sql = new StringBuilder("UPDATE " + QueryConstants.quote(row.getTableName()) + " SET ");
                    int n = 0;
                    for (String column : row.getChangedColumns()) {
                        sql.append(n++ == 0 ? "" : ", ").append(QueryConstants.quote(column)).append(" = ?");
                        params.add(row.get(column));
                    }
                    sql.append(" WHERE ").append(keyCondition(row, params));
                    try (PreparedStatement ps = prepare(c, sql.toString(), params, null)) {
                        ps.executeUpdate();
                    }
                }
                if (joined == null) {
                    c.commit();
                }
            } catch (SQLException | RuntimeException e) {
                if (joined == null) {
                    c.rollback();
                } else {
                    c.rollback(joined);
                }
                throw e;
            }
        } catch (SQLException e) {
            throw failure("write", e);
        }
        java.util.Set<String> written = new java.util.HashSet<>();
        dobj.getDeletedRows().forEach(r -> written.add(r.getTableName()));
        dobj.getRowsToAdd().forEach(r -> written.add(r.getTableName()));
        dobj.getRowsToUpdate().forEach(r -> written.add(r.getTableName()));
        written.forEach(CacheManager::tableChanged);
        dobj.written();
        return dobj;
    }

    /** Gives the keys that the added rows will get on insert (reserved from the table's identity) before they are written. */
    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (Row row : dobj.getRowsToAdd()) {
                for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                    if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() == null
                            && isOwnKey(row, e.getKey(), (UniqueValueHolder) e.getValue())) {
                        ((UniqueValueHolder) e.getValue()).setValue(reserveKey(c, row.getTableName(), e.getKey()));
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        dobj.resolveGeneratedValues();
        return dobj;
    }

    private static synchronized long reserveKey(Connection c, String table, String column) throws SQLException {
        long next;
        try (PreparedStatement ps = c.prepareStatement("SELECT IDENTITY_BASE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ? AND UPPER(COLUMN_NAME) = UPPER(?)")) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("No generated column " + table + "." + column);
                }
                next = rs.getLong(1);
            }
        }
        try (java.sql.Statement st = c.createStatement()) {
            st.execute("ALTER TABLE " + QueryConstants.quote(table) + " ALTER COLUMN " + QueryConstants.quote(column) + " RESTART WITH " + (next + 1));
        }
        return next;
    }

    /** Inserts the added rows; a row waits until the generated keys it refers to are known. */
    private static void insert(Connection c, WritableDataObject dobj) throws SQLException {
        List<Row> pending = dobj.getRowsToAdd();
        while (!pending.isEmpty()) {
            Row next = pending.get(0);
            for (Row row : pending) {
                if (row.getValues().entrySet().stream().noneMatch(e -> e.getValue() instanceof UniqueValueHolder
                        && ((UniqueValueHolder) e.getValue()).getValue() == null && !isOwnKey(row, e.getKey(), (UniqueValueHolder) e.getValue()))) {
                    next = row;
                    break;
                }
            }
            pending.remove(next);
            List<String> columns = new ArrayList<>();
            List<String> generated = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            for (Map.Entry<String, Object> e : next.getValues().entrySet()) {
                if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() == null && isOwnKey(next, e.getKey(), (UniqueValueHolder) e.getValue())) {
                    generated.add(e.getKey());
                } else {
                    columns.add(QueryConstants.quote(e.getKey()));
                    params.add(e.getValue());
                }
            }
            String sql = "INSERT INTO " + QueryConstants.quote(next.getTableName()) + " (" + String.join(", ", columns) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
            if (columns.isEmpty()) {
                sql = "INSERT INTO " + QueryConstants.quote(next.getTableName()) + " DEFAULT VALUES";
            }
            try (PreparedStatement ps = prepare(c, sql, params, generated.toArray(new String[0]))) {
                ps.executeUpdate();
                if (!generated.isEmpty()) {
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (keys.next()) {
                            for (int i = 0; i < generated.size(); i++) {
                                ((UniqueValueHolder) next.get(generated.get(i))).setValue(keys.getObject(i + 1));
                            }
                        }
                    }
                }
            }
            dobj.resolveGeneratedValues();
        }
    }

    private static boolean isOwnKey(Row row, String column, UniqueValueHolder holder) {
        return holder.getTableName().equalsIgnoreCase(row.getTableName()) && holder.getColumnName().equalsIgnoreCase(column);
    }

    /** The WHERE condition that picks the row in the database: its primary key, or all its stored values if the table has none. */
    private static String keyCondition(Row row, List<Object> params) throws SQLException {
        List<String> pk = MetaDataUtil.getPrimaryKeyColumns(row.getTableName());
        Map<String, Object> stored = pk.isEmpty() ? row.getStoredValues() : null;
        stored = stored != null && stored.isEmpty() ? row.getValues() : stored;
        List<String> columns = pk.isEmpty() ? new ArrayList<>(stored.keySet()) : pk;
        StringBuilder sql = new StringBuilder();
        for (String column : columns) {
            Object v = pk.isEmpty() ? stored.get(column) : row.get(column);
            v = v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
            sql.append(sql.length() == 0 ? "" : " AND ").append(QueryConstants.quote(column));
            if (v == null) {
                if (!pk.isEmpty()) {
                    throw new SQLException("No value for key column " + column + " of " + row);
                }
                sql.append(" IS NULL");
            } else {
                sql.append(" = ?");
                params.add(v);
            }
        }
        return sql.toString();
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        CacheManager.tableChanged(query.getTableName());
        return execute(((UpdateQueryImpl) query).toSQL(params), params);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        CacheManager.tableChanged(query.getTableName());
        return execute(((DeleteQueryImpl) query).toSQL(params), params);
    }

    /** Deletes the rows that match the criteria from the table of its (first) column. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria leaf = criteria;
        while (leaf.getLeftCriteria() != null) {
            leaf = leaf.getLeftCriteria();
        }
        DeleteQuery query = new DeleteQueryImpl(leaf.getColumn().getTableAlias());
        query.setCriteria(criteria);
        return delete(query);
    }

    public static int add(InsertQueryImpl query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        CacheManager.tableChanged(query.getTableName());
        return execute(query.toSQL(params), params);
    }

    private static int execute(String sql, List<Object> params) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(c, sql, params, null)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /** The exception for a failed statement; a foreign key violation says "ForeignKey constraint fails", as callers look for. */
    private static DataAccessException failure(String sql, SQLException e) {
        String state = e.getSQLState() == null ? "" : e.getSQLState();
        String reason = state.startsWith("2350") ? "ForeignKey constraint fails: " : "Cannot run " + sql + ": ";
        return new DataAccessException(reason + e.getMessage(), e);
    }
}
