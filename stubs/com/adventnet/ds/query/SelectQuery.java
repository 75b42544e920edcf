// Stand-in for the platform's select query interface (see SelectQueryImpl).
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {
    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    void removeSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    List<Table> getTableList();

    String getTableNameForTableAlias(String tableAlias);

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    void addSortColumn(SortColumn sortColumn);

    void addSortColumn(SortColumn sortColumn, int index);

    void addSortColumns(List<SortColumn> sortColumns);

    void removeSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void addGroupByColumn(Column column);

    void addGroupByColumns(List<Column> columns);

    List<Column> getGroupByColumns();

    GroupByClause getGroupByClause();

    void setGroupByClause(GroupByClause groupByClause);

    Range getRange();

    void setRange(Range range);

    void setDistinct(boolean distinct);

    Object clone();
}
