package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Parser over the table that the subclass names: values come from the first row of that table in a data
 * object, or from all its rows.
 */
public abstract class ParserImpl<T> implements Parser<T> {

    protected final CommonDO commonDO;

    public ParserImpl() {
        this(null);
    }

    public ParserImpl(CommonDO commonDO) {
        this.commonDO = commonDO;
    }

    public abstract String getTableName();

    public Row getRow() {
        return new Row(getTableName());
    }

    @SuppressWarnings("unchecked")
    public T getValue(String columnName, Row row) throws DataAccessException {
        return row == null ? null : (T) row.get(columnName);
    }

    public T getValue(String columnName, DataObject dataObject) throws DataAccessException {
        if (dataObject == null || !dataObject.containsTable(getTableName())) {
            return null;
        }
        return getValue(columnName, dataObject.getFirstRow(getTableName()));
    }

    @SuppressWarnings("unchecked")
    public <V> Collection<V> getValues(String columnName, DataObject dataObject) throws DataAccessException {
        Collection<V> values = new ArrayList<>();
        if (dataObject != null && dataObject.containsTable(getTableName())) {
            for (Iterator<Row> rows = dataObject.getRows(getTableName()); rows.hasNext(); ) {
                Object value = rows.next().get(columnName);
                if (value != null) {
                    values.add((V) value);
                }
            }
        }
        return values;
    }

    public void setValue(String columnName, Object value, Row row) {
        row.set(columnName, value);
    }

    /**
     * Sets the column on the rows of this table in the data object that match the criteria.
     */
    public void setValue(String columnName, Object value, Criteria criteria, DataObject dataObject) throws DataAccessException {
        if (dataObject == null || !dataObject.containsTable(getTableName())) {
            return;
        }
        for (Iterator<Row> rows = dataObject.getRows(getTableName(), criteria); rows.hasNext(); ) {
            Row row = rows.next();
            row.set(columnName, value);
            dataObject.updateRow(row);
        }
    }

    /**
     * Whether the data object holds a row of this table.
     */
    public Boolean isValid(DataObject dataObject) throws DataAccessException {
        return dataObject != null && dataObject.containsTable(getTableName()) && dataObject.getFirstRow(getTableName()) != null;
    }
}
