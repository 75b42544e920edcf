package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the *DOUtil classes, which answer questions about a table through persistence.
 */
public class CommonDOUtil {

    /** table.column equal to the value, or one of its values when it is an array. */
    public static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, value instanceof Object[] ? 8 : 0);
    }

    /**
     * The value of column in the first row of table matching the criteria, or null.
     */
    public static Object firstValue(String table, String column, Criteria criteria) throws DataAccessException {
        DataObject dataObject = DataAccess.get(table, criteria);
        return dataObject.containsTable(table) ? dataObject.getFirstValue(table, column) : null;
    }

    /**
     * The non-null values of column over the rows of table matching the criteria.
     */
    @SuppressWarnings("unchecked")
    public static <V> List<V> values(String table, String column, Criteria criteria) throws DataAccessException {
        List<V> values = new ArrayList<>();
        DataObject dataObject = DataAccess.get(table, criteria);
        if (dataObject.containsTable(table)) {
            for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext(); ) {
                Object value = rows.next().get(column);
                if (value != null) {
                    values.add((V) value);
                }
            }
        }
        return values;
    }
}
