// Stand-in for the platform's sort column: a column of the ORDER BY clause.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class SortColumn implements Serializable {
    private final Column column;
    private final boolean ascending;
    private final boolean caseSensitive;
    private final Boolean nullsFirst;

    public SortColumn(Column column, boolean ascending) {
        this(column, ascending, true, null);
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive, boolean nullsFirst) {
        this(column, ascending, caseSensitive, Boolean.valueOf(nullsFirst));
    }

    private SortColumn(Column column, boolean ascending, boolean caseSensitive, Boolean nullsFirst) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
        this.nullsFirst = nullsFirst;
    }

    public Column getColumn() {
        return column;
    }

    public String getTableAlias() {
        return column.getTableAlias();
    }

    public boolean isAscending() {
        return ascending;
    }

    String toSQL(List<Object> params) {
        String col = column.getColumnAlias() != null && column.function != null ? QueryConstants.quote(column.getColumnAlias()) : column.toSQL(params);
        return (caseSensitive ? col : "LOWER(CAST(" + col + " AS VARCHAR))") + (ascending ? " ASC" : " DESC")
                + (nullsFirst == null ? "" : nullsFirst ? " NULLS FIRST" : " NULLS LAST");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SortColumn && Objects.equals(column, ((SortColumn) o).column) && ascending == ((SortColumn) o).ascending;
    }

    @Override
    public int hashCode() {
        return Objects.hash(column, ascending);
    }
}
