// Stand-in for the platform's select query: base table, joins, columns, criteria, grouping, sorting and range, turned into SQL.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, Serializable {
    private Table baseTable;
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private ArrayList<Column> groupByColumns = new ArrayList<>();
    private Criteria criteria;
    private GroupByClause groupByClause;
    private Range range;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumns(List columns) {
        selectColumns.addAll(columns);
    }

    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    /** A join to a table alias the query already joins replaces that join (one alias, one join). */
    public void addJoin(Join join) {
        for (int i = 0; i < joins.size(); i++) {
            if (joins.get(i).getReferencedTableAlias().equals(join.getReferencedTableAlias())) {
                joins.set(i, join);
                return;
            }
        }
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join join : joins) {
            tables.add(join.getReferencedTable());
        }
        return tables;
    }

    public String getTableNameForTableAlias(String tableAlias) {
        for (Table table : getTableList()) {
            if (table.getTableAlias().equals(tableAlias)) {
                return table.getTableName();
            }
        }
        return null;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumn(SortColumn sortColumn, int index) {
        sortColumns.add(index, sortColumn);
    }

    public void addSortColumns(List<SortColumn> sortColumns) {
        this.sortColumns.addAll(sortColumns);
    }

    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void addGroupByColumn(Column column) {
        groupByColumns.add(column);
    }

    public void addGroupByColumns(List<Column> columns) {
        groupByColumns.addAll(columns);
    }

    public List<Column> getGroupByColumns() {
        return groupByClause != null ? groupByClause.getGroupByColumns() : groupByColumns;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            SelectQueryImpl copy = (SelectQueryImpl) super.clone();
            copy.selectColumns = (ArrayList<Column>) selectColumns.clone();
            copy.joins = (ArrayList<Join>) joins.clone();
            copy.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            copy.groupByColumns = (ArrayList<Column>) groupByColumns.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The select columns with "table.*" (or no columns at all) expanded to the table's columns from the DB metadata. */
    public List<Column> getExpandedColumns() {
        List<Column> columns = new ArrayList<>();
        List<Column> asked = new ArrayList<>(selectColumns);
        if (asked.isEmpty()) {
            for (Table table : getTableList()) {
                asked.add(Column.getColumn(table.getTableAlias(), "*"));
            }
        }
        for (Column column : asked) {
            String table = column.function == null && "*".equals(column.getColumnName()) ? getTableNameForTableAlias(column.getTableAlias()) : null;
            List<String> names = table == null || isDerived(column.getTableAlias()) ? null : MetaDataUtil.getColumnNames(table);
            if (names == null || names.isEmpty()) {
                columns.add(column);
                continue;
            }
            for (String name : names) {
                columns.add(Column.getColumn(column.getTableAlias(), name));
            }
        }
        return columns;
    }

    private boolean isDerived(String alias) {
        for (Table table : getTableList()) {
            if (table.getTableAlias().equals(alias)) {
                return table instanceof DerivedTable;
            }
        }
        return false;
    }

    /** The query as SQL; values go to params as JDBC parameters, or are inlined as literals when params is null. */
    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
        List<Column> columns = getExpandedColumns();
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            sql.append(i == 0 ? "" : ", ").append(c.toSQL(params));
            if (c.getColumnAlias() != null && !"*".equals(c.getColumnName())) {
                sql.append(" AS ").append(QueryConstants.quote(c.getColumnAlias()));
            }
        }
        sql.append(" FROM ").append(baseTable.toSQL(params));
        for (Join join : joins) {
            sql.append(join.toSQL(params));
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        List<Column> groupBy = getGroupByColumns();
        if (!groupBy.isEmpty()) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < groupBy.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(groupBy.get(i).toSQL(params));
            }
        }
        if (groupByClause != null && groupByClause.getCriteriaForHavingClause() != null) {
            sql.append(" HAVING ").append(groupByClause.getCriteriaForHavingClause().toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).toSQL(params));
        }
        if (range != null) {
            sql.append(" LIMIT ").append(range.getNumberOfObjects() < 0 ? Integer.MAX_VALUE : range.getNumberOfObjects())
                    .append(" OFFSET ").append(Math.max(range.getStartIndex() - 1, 0));
        }
        return sql.toString();
    }

    @Override
    public String toString() {
        return toSQL(null);
    }
}
