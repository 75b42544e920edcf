// Stand-in for the platform's writable data object: holds rows by table and tracks added, changed and deleted rows for DataAccess.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WritableDataObject implements DataObject, Serializable {
    static final char ADDED = 'I';
    static final char UPDATED = 'U';

    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    private IdentityHashMap<Row, Character> operations = new IdentityHashMap<>();
    private List<Row> deleted = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();

    public WritableDataObject() {
    }

    private List<Row> rows(String tableName) {
        List<Row> rows = tables.get(tableName.toUpperCase());
        return rows == null ? new ArrayList<>() : rows;
    }

    private List<Row> rowsToAddTo(String tableName) {
        return tables.computeIfAbsent(tableName.toUpperCase(), k -> new ArrayList<>());
    }

    private static boolean samePK(Row a, Row b) {
        List<Object> ka = a.getPKValues();
        return ka != null && a.getTableName().equalsIgnoreCase(b.getTableName()) && ka.equals(b.getPKValues());
    }

    private Row find(Row row) {
        for (Row r : rows(row.getTableName())) {
            if (r == row) {
                return r;
            }
        }
        for (Row r : rows(row.getTableName())) {
            if (samePK(r, row)) {
                return r;
            }
        }
        return null;
    }

    /** Adds a row read from the database (not to be written back). */
    void addFetchedRow(Row row) {
        rowsToAddTo(row.getTableName()).add(row);
    }

    public void addRow(Row row) throws DataAccessException {
        if (find(row) == row) {
            throw new DataAccessException("Row already added: " + row);
        }
        rowsToAddTo(row.getTableName()).add(row);
        operations.put(row, ADDED);
    }

    public void updateRow(Row row) throws DataAccessException {
        Row existing = find(row);
        if (existing == null) {
            updateBlindly(row);
            return;
        }
        if (existing != row) {
            for (String column : row.getChangedColumns()) {
                existing.set(column, row.get(column));
            }
        }
        operations.putIfAbsent(existing, UPDATED);
    }

    public void updateBlindly(Row row) throws DataAccessException {
        Row existing = find(row);
        if (existing != null && existing != row) {
            for (String column : row.getChangedColumns()) {
                existing.set(column, row.get(column));
            }
            row = existing;
        } else if (existing == null) {
            rowsToAddTo(row.getTableName()).add(row);
        }
        operations.putIfAbsent(row, UPDATED);
    }

    public void deleteRow(Row row) throws DataAccessException {
        Row found = find(row);
        Row existing = found == null ? row : found;
        rows(row.getTableName()).removeIf(r -> r == row || r == existing);
        if (!Objects.equals(operations.remove(existing), ADDED)) {
            deleted.add(existing);
        }
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row row : filter(tableName, criteria)) {
            deleteRow(row);
        }
    }

    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        for (Row row : rows(tableName)) {
            row.set(columnName, value);
            updateRow(row);
        }
    }

    public void merge(DataObject dataObject) throws DataAccessException {
        if (dataObject == null || dataObject == this) {
            return;
        }
        WritableDataObject other = (WritableDataObject) dataObject;
        for (List<Row> rows : other.tables.values()) {
            for (Row row : rows) {
                Character op = other.operations.get(row);
                Row existing = find(row);
                if (op == null) {
                    if (existing == null) {
                        addFetchedRow(row);
                    }
                } else if (op == ADDED) {
                    if (existing != row) {
                        rowsToAddTo(row.getTableName()).add(row);
                    }
                    operations.put(row, ADDED);
                } else {
                    updateRow(row);
                }
            }
        }
        for (Row row : other.deleted) {
            deleteRow(row);
        }
        joins.addAll(other.joins);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    public int size(String tableName) {
        return rows(tableName).size();
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                names.add(rows.get(0).getTableName());
            }
        }
        return names;
    }

    private List<Row> filter(String tableName, Criteria criteria) {
        return rows(tableName).stream().filter(r -> criteria == null || criteria.matches(r)).collect(Collectors.toList());
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getRow(String tableName, Criteria criteria) {
        List<Row> rows = filter(tableName, criteria);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName, Row condition) {
        Iterator<Row> rows = getRows(tableName, condition);
        return rows.hasNext() ? rows.next() : null;
    }

    public Row getFirstRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getLastRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return filter(tableName, criteria).iterator();
    }

    public Iterator<Row> getRows(String tableName, Row condition) {
        return rows(tableName).stream().filter(r -> condition == null || r.matches(condition)).collect(Collectors.toList()).iterator();
    }

    public Stream<Row> getRowsAsStream(String tableName) {
        return new ArrayList<>(rows(tableName)).stream();
    }

    public Iterator<Row> getAddedRows(String tableName) {
        return rows(tableName).stream().filter(r -> operations.get(r) != null && operations.get(r) == ADDED).collect(Collectors.toList()).iterator();
    }

    /** A data object with the rows of the table that match the criteria. */
    public DataObject getDataObject(String tableName, Criteria criteria) {
        WritableDataObject result = new WritableDataObject();
        for (Row row : filter(tableName, criteria)) {
            result.addFetchedRow(row);
            if (operations.containsKey(row)) {
                result.operations.put(row, operations.get(row));
            }
        }
        return result;
    }

    @Override
    public Object clone() {
        WritableDataObject copy = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            for (Row row : e.getValue()) {
                Row c = row.clone();
                copy.rowsToAddTo(row.getTableName()).add(c);
                if (operations.containsKey(row)) {
                    copy.operations.put(c, operations.get(row));
                }
            }
        }
        copy.deleted.addAll(deleted);
        copy.joins.addAll(joins);
        return copy;
    }

    /** The rows to insert, in the order they were added. */
    List<Row> getRowsToAdd() {
        List<Row> rows = new ArrayList<>();
        tables.values().forEach(list -> list.stream().filter(r -> Objects.equals(operations.get(r), ADDED)).forEach(rows::add));
        return rows;
    }

    List<Row> getRowsToUpdate() {
        List<Row> rows = new ArrayList<>();
        tables.values().forEach(list -> list.stream().filter(r -> Objects.equals(operations.get(r), UPDATED)).forEach(rows::add));
        return rows;
    }

    List<Row> getDeletedRows() {
        return deleted;
    }

    /** After a write: generated keys in place of their holders, nothing pending. */
    void written() {
        tables.values().forEach(list -> list.forEach(r -> {
            r.resolveGeneratedValues();
            r.clearChanges();
        }));
        operations.clear();
        deleted.clear();
    }

    void resolveGeneratedValues() {
        tables.values().forEach(list -> list.forEach(Row::resolveGeneratedValues));
    }

    @Override
    public String toString() {
        return tables.values().toString();
    }
}
