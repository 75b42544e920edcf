package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

/**
 * Runs aggregate queries.
 */
public class DBUtilitiesOP {

    private static final DBUtilitiesOP INSTANCE = new DBUtilitiesOP();

    public static DBUtilitiesOP getInstance() {
        return INSTANCE;
    }

    /** The number in the given column (1-based) of the query's first row (0 when there is no row or no value). */
    public long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
        return (Long) SDQueryExecutor.execQuery(query, dataSet -> {
            Long value = dataSet.next() ? dataSet.getAsLong(columnIndex) : null;
            return value == null ? 0L : value;
        });
    }
}
