package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

/**
 * Short forms for building criteria and joins.
 */
public class QueryUtil {

    /**
     * table.column compared with the value (a single value, an array or a Column) by the comparator.
     */
    public static Criteria getCriteria(String tableName, String columnName, Object value, int comparator) {
        return new Criteria(Column.getColumn(tableName, columnName), value, comparator);
    }

    public static Criteria getCriteria(String tableName, String columnName, Object value) {
        return getCriteria(tableName, columnName, value, 0);
    }

    /**
     * baseTable joined to referencedTable on baseColumn = referencedColumn (join type 1 left, 2 inner).
     */
    public static Join getJoin(String baseTable, String referencedTable, String baseColumn, String referencedColumn, int joinType) {
        return new Join(baseTable, referencedTable, new String[]{baseColumn}, new String[]{referencedColumn}, joinType);
    }

    public static Join getJoin(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        return new Join(baseTable, referencedTable, criteria, joinType);
    }
}
