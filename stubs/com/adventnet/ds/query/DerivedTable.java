// Stand-in for the platform's derived table: a sub-query used in a FROM clause under an alias.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedTable extends Table {
    private final SelectQuery subQuery;

    public DerivedTable(String tableAlias, SelectQuery subQuery) {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    @Override
    String toSQL(List<Object> params) {
        return "(" + ((SelectQueryImpl) subQuery).toSQL(params) + ") " + QueryConstants.quote(tableAlias);
    }
}
