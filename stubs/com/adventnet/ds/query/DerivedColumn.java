// Stand-in for the platform's derived column: a sub-query used as a column or as a criteria value.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedColumn extends Column {
    private final SelectQuery subQuery;

    public DerivedColumn(String columnAlias, SelectQuery subQuery) {
        super(null, columnAlias, columnAlias);
        this.subQuery = subQuery;
    }

    @Override
    String toSQL(List<Object> params) {
        return "(" + ((SelectQueryImpl) subQuery).toSQL(params) + ")";
    }
}
