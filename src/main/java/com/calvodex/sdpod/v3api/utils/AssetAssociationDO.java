/*
 * Builds query pieces over the ResourceAssociation table. These are a sub-query column of all
 * child ids, a left join from Resources onto the rows where a resource is the child, and a check
 * that keeps a query from joining the table twice. The inner parser class binds CommonDO's row
 * parsing to this table name. One instance is shared through getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.List;

/**
 * ResourceAssociation: a parent asset (RESOURCEID) and its child assets (ASSTTORESOURCEID).
 */
public class AssetAssociationDO extends CommonDO {

    private static final String TABLE = "ResourceAssociation";
    private static AssetAssociationDO util = null;

    public static synchronized AssetAssociationDO getInstance() {
        if (util == null) {
            util = new AssetAssociationDO();
        }
        return util;
    }

    /**
     * A non-static inner class, so it can hand the enclosing AssetAssociationDO to ParserImpl.
     */
    public class AssetAssociation<T> extends ParserImpl<T> {
        public AssetAssociation() {
            super(AssetAssociationDO.this);
        }

        @Override
        public String getTableName() {
            return TABLE;
        }
    }

    public Parser getParserInstance() {
        return new AssetAssociation<>();
    }

    /**
     * The ids of all child assets, as a sub-query column.
     */
    public Column getDerivedColumnForChild() {
        SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
        query.addSelectColumn(Column.getColumn(TABLE, "ASSTTORESOURCEID"));
        // Selects ASSTTORESOURCEID with no criteria, so the column covers every association row.
        return new DerivedColumn("ASSTTORESOURCEID", query);
    }

    /**
     * Resources left-joined to the association rows in which it is the child.
     */
    public Join getResourceAssociationChildJoin() {
        // A left join, so resources that are no one's child still appear, with null association
        // columns.
        return new Join("Resources", TABLE, new String[]{"RESOURCEID"}, new String[]{"ASSTTORESOURCEID"}, Join.LEFT_JOIN);
    }

    public Boolean isJoinNeeded(List<Join> joins) {
        // Returns false as soon as any join already uses the table as its base or referenced
        // table, so callers add the join at most once. An empty list gives true.
        for (Join join : joins) {
            if (TABLE.equals(join.getReferencedTableName()) || TABLE.equals(join.getBaseTableName())) {
                return false;
            }
        }
        return true;
    }
}
