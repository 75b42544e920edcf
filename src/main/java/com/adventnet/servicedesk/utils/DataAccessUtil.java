/*
 * Wraps the static DataAccess API in a lazily created singleton for reads, updates and deletes,
 * and adds helpers that put an optional range and sort order on a select query.
 */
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
import com.adventnet.persistence.Persistence;

/**
 * Reads and writes the database through the persistence layer.
 */
public class DataAccessUtil implements Persistence {

    private static DataAccessUtil instance;

    public static synchronized DataAccessUtil getInstance() {
        // Because getInstance is synchronized, concurrent first calls still create only one
        // instance.
        if (instance == null) {
            instance = new DataAccessUtil();
        }
        return instance;
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }

    /** Gives each key of the new rows that the database generates its value now, in the rows that hold it (see DataAccess). */
    public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        return DataAccess.fillGeneratedValues(dataObject);
    }

    public static void setRangeWithSort(SelectQuery query, Range range) {
        // Delegates with null sort columns, so only the range is applied.
        setRangeWithSort(query, range, null);
    }

    public static void setRangeWithSort(SelectQuery query, Range range, SortColumn[] sortColumns) {
        // A null range leaves any range already set on the query unchanged.
        if (range != null) {
            query.setRange(range);
        }
        // Sort columns are added in array order; null adds none.
        if (sortColumns != null) {
            for (SortColumn sortColumn : sortColumns) {
                query.addSortColumn(sortColumn);
            }
        }
    }
}
