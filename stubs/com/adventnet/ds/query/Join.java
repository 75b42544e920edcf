// Stand-in for the platform's join: joins a referenced table to a base table on column pairs or on a criteria.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public class Join implements Serializable {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTableName;
    private final String referencedTableName;
    private final String baseTableAlias;
    private final String referencedTableAlias;
    private String[] baseColumns;
    private String[] referencedColumns;
    private Criteria criteria;
    private final int joinType;
    private Table referencedTable;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, String baseTableAlias, String referencedTableAlias, int joinType) {
        this(baseTable, referencedTable, baseTableAlias, referencedTableAlias, baseColumns, referencedColumns, null, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable.getTableName(), referencedTable.getTableName(), baseTable.getTableAlias(), referencedTable.getTableAlias(), baseColumns, referencedColumns, null, joinType);
        this.referencedTable = referencedTable;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, baseTable, referencedTable, criteria, joinType);
    }

    public Join(String baseTable, String referencedTable, String baseTableAlias, String referencedTableAlias, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, baseTableAlias, referencedTableAlias, null, null, criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this(baseTable.getTableName(), referencedTable.getTableName(), baseTable.getTableAlias(), referencedTable.getTableAlias(), null, null, criteria, joinType);
        this.referencedTable = referencedTable;
    }

    private Join(String baseTable, String referencedTable, String baseAlias, String referencedAlias, String[] baseColumns, String[] referencedColumns, Criteria criteria, int joinType) {
        this.baseTableName = baseTable;
        this.referencedTableName = referencedTable;
        this.baseTableAlias = baseAlias == null ? baseTable : baseAlias;
        this.referencedTableAlias = referencedAlias == null ? referencedTable : referencedAlias;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String getBaseTableAlias() {
        return baseTableAlias;
    }

    public String getReferencedTableAlias() {
        return referencedTableAlias;
    }

    public Table getReferencedTable() {
        return referencedTable != null ? referencedTable : new Table(referencedTableName, referencedTableAlias);
    }

    public Criteria getCriteria() {
        return criteria;
    }

    /** Replaces the join condition (column pairs included) by the criteria. */
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
        this.baseColumns = null;
        this.referencedColumns = null;
    }

    String toSQL(List<Object> params) {
        StringBuilder on = new StringBuilder();
        if (baseColumns != null) {
            for (int i = 0; i < baseColumns.length; i++) {
                on.append(i == 0 ? "" : " AND ").append(QueryConstants.quote(baseTableAlias)).append('.').append(QueryConstants.quote(baseColumns[i]))
                        .append(" = ").append(QueryConstants.quote(referencedTableAlias)).append('.').append(QueryConstants.quote(referencedColumns[i]));
            }
        }
        if (criteria != null) {
            on.append(on.length() == 0 ? "" : " AND ").append(criteria.toSQL(params));
        }
        return (joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ") + getReferencedTable().toSQL(params) + " ON " + (on.length() == 0 ? "1=1" : on);
    }
}
