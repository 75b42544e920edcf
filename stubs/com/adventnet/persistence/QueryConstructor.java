// Stand-in for the platform's query constructor: a select query over several tables, joined along their foreign keys.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;

public class QueryConstructor {

    public static SelectQuery get(List<String> tableNames, Criteria criteria) throws Exception {
        return get(tableNames, new boolean[tableNames.size()], criteria);
    }

    /** The first table is the base; each further table is joined (left join where isLeftJoins says so) to an earlier one by a foreign key. */
    public static SelectQuery get(List<String> tableNames, boolean[] isLeftJoins, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        query.addSelectColumn(Column.getColumn(tableNames.get(0), "*"));
        List<String> joined = new ArrayList<>(tableNames.subList(0, 1));
        for (int i = 1; i < tableNames.size(); i++) {
            String table = tableNames.get(i);
            Join join = null;
            for (ForeignKeyDefinition fk : MetaDataUtil.foreignKeys(table, false)) {
                String master = joined.stream().filter(t -> t.equalsIgnoreCase(fk.getMasterTableName())).findFirst().orElse(null);
                if (master != null && join == null) {
                    join = new Join(master, table, fk.getReferencedColumns().toArray(new String[0]), fk.getFkColumns().toArray(new String[0]), isLeftJoins[i] ? Join.LEFT_JOIN : Join.INNER_JOIN);
                }
            }
            for (ForeignKeyDefinition fk : MetaDataUtil.foreignKeys(table, true)) {
                String slave = joined.stream().filter(t -> t.equalsIgnoreCase(fk.getSlaveTableName())).findFirst().orElse(null);
                if (slave != null && join == null) {
                    join = new Join(slave, table, fk.getFkColumns().toArray(new String[0]), fk.getReferencedColumns().toArray(new String[0]), isLeftJoins[i] ? Join.LEFT_JOIN : Join.INNER_JOIN);
                }
            }
            if (join == null) {
                throw new DataAccessException("No foreign key joins " + table + " to " + joined);
            }
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(table, "*"));
            joined.add(table);
        }
        query.setCriteria(criteria);
        return query;
    }

    /** The personality's dominant table with the tables that refer to it, left-joined. */
    public static SelectQuery getForPersonality(String personalityName, Criteria criteria) throws Exception {
        List<String> tables = new ArrayList<>();
        tables.add(personalityName);
        for (ForeignKeyDefinition fk : MetaDataUtil.getReferringForeignKeyDefinitions(personalityName)) {
            if (!tables.contains(fk.getSlaveTableName())) {
                tables.add(fk.getSlaveTableName());
            }
        }
        boolean[] left = new boolean[tables.size()];
        java.util.Arrays.fill(left, true);
        return get(tables, left, criteria);
    }
}
