package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Collection;

/**
 * Reads and writes the columns of one table in rows and data objects.
 */
public interface Parser<T> {

    String getTableName();

    Row getRow();

    T getValue(String columnName, Row row) throws DataAccessException;

    T getValue(String columnName, DataObject dataObject) throws DataAccessException;

    <V> Collection<V> getValues(String columnName, DataObject dataObject) throws DataAccessException;

    void setValue(String columnName, Object value, Row row);
}
