// Stand-in for the platform's query table: a table (or alias) in a query's FROM clause.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Objects;

public class Table implements Serializable {
    String tableName;
    String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    String toSQL(java.util.List<Object> params) {
        return QueryConstants.quote(tableName) + " " + QueryConstants.quote(tableAlias);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && Objects.equals(tableName, ((Table) o).tableName) && Objects.equals(tableAlias, ((Table) o).tableAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, tableAlias);
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
