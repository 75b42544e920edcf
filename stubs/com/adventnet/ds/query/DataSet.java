// Stand-in for the platform's data set: a forward-only view of a query result, read by column name or 1-based index.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet implements AutoCloseable {
    private final ResultSet resultSet;

    public DataSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    public Long getLong(String columnName) throws SQLException {
        long v = resultSet.getLong(columnName);
        return resultSet.wasNull() ? null : v;
    }

    public Long getAsLong(int index) throws SQLException {
        long v = resultSet.getLong(index);
        return resultSet.wasNull() ? null : v;
    }

    public Long getAsLong(String columnName) throws SQLException {
        return getLong(columnName);
    }

    public void close() throws SQLException {
        resultSet.close();
    }
}
