// Stand-in for the platform's update query: sets columns of the rows of one table that match a criteria (joins allowed).
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl extends RowsQuery implements UpdateQuery {
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();

    public UpdateQueryImpl(String tableName) {
        super(tableName);
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    /** The UPDATE statement; values go to params as JDBC parameters. */
    public String toSQL(List<Object> params) {
        String table = QueryConstants.quote(getTableName());
        StringBuilder sql = new StringBuilder("UPDATE " + table + " " + table + " SET ");
        int i = 0;
        for (Map.Entry<String, Object> e : updateColumns.entrySet()) {
            sql.append(i++ == 0 ? "" : ", ").append(QueryConstants.quote(e.getKey())).append(" = ")
                    .append(e.getValue() instanceof Column ? ((Column) e.getValue()).toSQL(params) : QueryConstants.value(e.getValue(), params));
        }
        return sql.append(where(params)).toString();
    }
}
