// Stand-in for the platform's delete query interface (see DeleteQueryImpl).
package com.adventnet.ds.query;

public interface DeleteQuery {
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);
}
