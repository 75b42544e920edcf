package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

/**
 * Reads and writes the database through the persistence layer.
 */
public class DataAccessUtil {

    private static DataAccessUtil instance;

    public static synchronized DataAccessUtil getInstance() {
        if (instance == null) {
            instance = new DataAccessUtil();
        }
        return instance;
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /**
     * Gives each key of the new rows that the database generates its value now: the next value of
     * the key's identity is taken and the identity moves past it, so the insert later keeps it.
     */
    public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        for (String tableName : dataObject.getTableNames()) {
            Iterator<Row> rows = dataObject.getRows(tableName);
            while (rows.hasNext()) {
                Row row = rows.next();
                for (String column : MetaDataUtil.getPrimaryKeyColumns(row.getTableName())) {
                    Object value = row.get(column);
                    if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() == null) {
                        try {
                            ((UniqueValueHolder) value).setValue(nextGeneratedValue(row.getTableName(), column));
                        } catch (SQLException e) {
                            throw new DataAccessException(e.getMessage(), e);
                        }
                    }
                }
            }
        }
        return dataObject;
    }

    private static synchronized long nextGeneratedValue(String tableName, String column) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            long next;
            try (PreparedStatement ps = con.prepareStatement("SELECT IDENTITY_BASE FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?)")) {
                ps.setString(1, tableName);
                ps.setString(2, column);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || rs.getObject(1) == null) {
                        throw new SQLException("No generated key " + tableName + "." + column);
                    }
                    next = rs.getLong(1);
                }
            }
            try (Statement st = con.createStatement()) {
                st.execute("ALTER TABLE \"" + tableName + "\" ALTER COLUMN \"" + column + "\" RESTART WITH " + (next + 1));
            }
            return next;
        }
    }

    public static void setRangeWithSort(SelectQuery query, Range range) {
        setRangeWithSort(query, range, null);
    }

    public static void setRangeWithSort(SelectQuery query, Range range, SortColumn[] sortColumns) {
        if (range != null) {
            query.setRange(range);
        }
        if (sortColumns != null) {
            for (SortColumn sortColumn : sortColumns) {
                query.addSortColumn(sortColumn);
            }
        }
    }
}
