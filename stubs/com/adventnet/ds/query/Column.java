// Stand-in for the platform's query column: table alias, column name, optional alias and aggregate function.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class Column implements Serializable, Cloneable {
    String tableAlias;
    String columnName;
    String columnAlias;
    String function;
    Column inner;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    private Column function(String fn) {
        Column c = new Column(tableAlias, columnName, columnAlias);
        c.function = fn;
        c.inner = this;
        return c;
    }

    public Column count() {
        return function("COUNT");
    }

    public Column maximum() {
        return function("MAX");
    }

    public Column minimum() {
        return function("MIN");
    }

    public Column summation() {
        return function("SUM");
    }

    public Column distinct() {
        return function("DISTINCT");
    }

    public Column getColumn() {
        return inner;
    }

    public String getFunction() {
        return function;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** The SQL type name of the column from the database metadata (e.g. BIGINT, CHARACTER VARYING). */
    public String getDataType() {
        return com.adventnet.db.persistence.metadata.util.MetaDataUtil.getColumnType(tableAlias, columnName);
    }

    /** The column as an SQL expression (without its alias). */
    String toSQL(List<Object> params) {
        String plain = tableAlias == null ? "*".equals(columnName) ? "*" : QueryConstants.quote(columnName)
                : "*".equals(columnName) ? QueryConstants.quote(tableAlias) + ".*"
                : QueryConstants.quote(tableAlias) + "." + QueryConstants.quote(columnName);
        if (function == null) {
            return plain;
        }
        String in = inner != null && inner.function != null ? inner.toSQL(params) : plain;
        if ("DISTINCT".equals(function)) {
            return "DISTINCT " + in;
        }
        return function + "(" + ("COUNT".equals(function) && "*".equals(columnName) ? "*" : in) + ")";
    }

    @Override
    public Column clone() {
        try {
            return (Column) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return Objects.equals(tableAlias, c.tableAlias) && columnName != null && columnName.equalsIgnoreCase(c.columnName)
                && Objects.equals(function, c.function) && Objects.equals(columnAlias, c.columnAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias, columnName == null ? null : columnName.toUpperCase(), function);
    }

    @Override
    public String toString() {
        return toSQL(null);
    }
}
