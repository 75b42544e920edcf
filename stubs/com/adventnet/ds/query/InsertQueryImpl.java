// Stand-in for the platform's insert query: inserts into a table the rows that a select query gives.
package com.adventnet.ds.query;

import java.util.List;

public class InsertQueryImpl {
    private final String tableName;
    private final String[] columns;
    private final SelectQuery selectQuery;

    public InsertQueryImpl(String tableName, String[] columns, SelectQuery selectQuery) {
        this.tableName = tableName;
        this.columns = columns;
        this.selectQuery = selectQuery;
    }

    public String getTableName() {
        return tableName;
    }

    /** The INSERT ... SELECT statement; values go to params as JDBC parameters. */
    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("INSERT INTO " + QueryConstants.quote(tableName) + " (");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(QueryConstants.quote(columns[i]));
        }
        return sql.append(") ").append(((SelectQueryImpl) selectQuery).toSQL(params)).toString();
    }
}
