package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries built from the schema's keys: tables joined along their foreign keys.
 */
public class SDPMetaDataUtil {

    /**
     * A query on the first table with each other table joined (left) along a foreign key between
     * it and a table already in the query; a table with no such key joins the first table on its
     * primary key.
     */
    public static SelectQuery getSelectQueryWithoutSelectColumns(List tables) throws Exception {
        String base = (String) tables.get(0);
        SelectQuery query = new SelectQueryImpl(Table.getTable(base));
        List<String> joined = new ArrayList<>();
        joined.add(base);
        for (int i = 1; i < tables.size(); i++) {
            String table = (String) tables.get(i);
            if (joined.contains(table)) {
                continue;
            }
            Join join = null;
            for (String in : joined) {
                join = joinFor(in, table);
                if (join != null) {
                    break;
                }
            }
            if (join == null) {
                String[] key = MetaDataUtil.getPrimaryKeyColumns(base).toArray(new String[0]);
                join = new Join(base, table, key, key, Join.LEFT_JOIN);
            }
            query.addJoin(join);
            joined.add(table);
        }
        return query;
    }

    private static Join joinFor(String inQuery, String table) throws Exception {
        for (ForeignKeyDefinition fk : MetaDataUtil.getReferringForeignKeyDefinitions(inQuery)) {
            if (fk.getSlaveTableName().equalsIgnoreCase(table)) {
                return new Join(inQuery, table, fk.getReferencedColumns().toArray(new String[0]), fk.getFkColumns().toArray(new String[0]), Join.LEFT_JOIN);
            }
        }
        for (ForeignKeyDefinition fk : MetaDataUtil.getReferringForeignKeyDefinitions(table)) {
            if (fk.getSlaveTableName().equalsIgnoreCase(inQuery)) {
                return new Join(inQuery, table, fk.getFkColumns().toArray(new String[0]), fk.getReferencedColumns().toArray(new String[0]), Join.LEFT_JOIN);
            }
        }
        return null;
    }

    /** The column of the child table that refers to the parent table (else the parent's key column). */
    public static String getReferringColumnName(String parentTable, String childTable, Object module) throws Exception {
        for (ForeignKeyDefinition fk : MetaDataUtil.getReferringForeignKeyDefinitions(parentTable)) {
            if (fk.getSlaveTableName().equalsIgnoreCase(childTable)) {
                return fk.getFkColumns().get(0);
            }
        }
        return MetaDataUtil.getPrimaryKeyColumns(parentTable).get(0);
    }
}
