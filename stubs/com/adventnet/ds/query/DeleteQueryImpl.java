// Stand-in for the platform's delete query: deletes the rows of one table that match a criteria (joins allowed).
package com.adventnet.ds.query;

import java.util.List;

public class DeleteQueryImpl extends RowsQuery implements DeleteQuery {

    public DeleteQueryImpl(String tableName) {
        super(tableName);
    }

    /** The DELETE statement; values go to params as JDBC parameters. */
    public String toSQL(List<Object> params) {
        String table = QueryConstants.quote(getTableName());
        return "DELETE FROM " + table + " " + table + where(params);
    }
}
