// Stand-in for what the platform's update and delete queries share: the rows of one table that match a criteria (joins allowed).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

abstract class RowsQuery {
    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    RowsQuery(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    /** The WHERE clause; with joins, the rows are picked by row id through a sub-query. */
    String where(List<Object> params) {
        if (joins.isEmpty()) {
            return criteria == null ? "" : " WHERE " + criteria.toSQL(params);
        }
        SelectQueryImpl sub = new SelectQueryImpl(Table.getTable(tableName));
        sub.addSelectColumn(Column.getColumn(tableName, "_ROWID_"));
        joins.forEach(sub::addJoin);
        sub.setCriteria(criteria);
        return " WHERE " + QueryConstants.quote(tableName) + "._ROWID_ IN (" + sub.toSQL(params).replace("\"_ROWID_\"", "_ROWID_") + ")";
    }
}
