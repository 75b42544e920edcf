// Stand-in for the platform's update query interface (see UpdateQueryImpl).
package com.adventnet.ds.query;

public interface UpdateQuery {
    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);
}
