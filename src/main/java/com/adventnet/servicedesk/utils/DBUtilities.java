package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

/**
 * Row lookups on one table.
 */
public class DBUtilities {

    private static DBUtilities instance;

    public static synchronized DBUtilities getInstance() {
        if (instance == null) {
            instance = new DBUtilities();
        }
        return instance;
    }

    public DataObject getRows(String tableName, Criteria criteria) throws Exception {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    /** The value of the column in the first row of the table that matches, or null. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
        DataObject dataObject = getRows(tableName, criteria);
        return dataObject.isEmpty() ? null : dataObject.getFirstValue(tableName, columnName);
    }
}
