// Stand-in for the platform's data object: rows of several tables held in memory, with the rows added, changed and deleted since read.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface DataObject extends Cloneable {
    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void updateBlindly(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;

    void merge(DataObject dataObject) throws DataAccessException;

    void addJoin(Join join) throws DataAccessException;

    boolean containsTable(String tableName);

    boolean isEmpty();

    int size(String tableName);

    List<String> getTableNames() throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row condition) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Row getLastRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Row condition) throws DataAccessException;

    Stream<Row> getRowsAsStream(String tableName) throws DataAccessException;

    Iterator<Row> getAddedRows(String tableName) throws DataAccessException;

    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    Object clone();
}
