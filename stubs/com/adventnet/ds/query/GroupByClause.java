// Stand-in for the platform's GROUP BY clause: grouping columns and an optional HAVING criteria.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable {
    private final List<Column> columns;
    private final Criteria having;

    public GroupByClause(List columns) {
        this(columns, null);
    }

    public GroupByClause(List columns, Criteria having) {
        this.columns = new ArrayList<>(columns);
        this.having = having;
    }

    public List<Column> getGroupByColumns() {
        return columns;
    }

    public Criteria getCriteriaForHavingClause() {
        return having;
    }
}
