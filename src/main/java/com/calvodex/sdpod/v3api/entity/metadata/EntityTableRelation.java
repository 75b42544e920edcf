package com.calvodex.sdpod.v3api.entity.metadata;

import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * How an entity's table joins the other tables that hold its fields: on the entity's key column,
 * which the registry uses as the key of every table of the entity, unless "joins" names other columns.
 */
public class EntityTableRelation {

    private final Entity entity;

    public EntityTableRelation(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The joins from the entity's table to the given table, or null when the entity has no column there. */
    public List<Join> getAvailableRelationForTable(String tableName) {
        if (tableName == null || tableName.equals(entity.getTableName()) || !entity.getAllTables().contains(tableName)) {
            return null;
        }
        List<Join> joins = new ArrayList<>();
        org.json.JSONArray join = entity.getJoin(tableName);
        if (join != null) {
            joins.add(new Join(join.getString(0), tableName, new String[]{join.getString(1)}, new String[]{join.getString(3)}, Join.LEFT_JOIN));
            return joins;
        }
        joins.add(new Join(entity.getTableName(), tableName, new String[]{entity.getKeyColumn()}, new String[]{entity.getKeyColumn(tableName)}, Join.LEFT_JOIN));
        return joins;
    }
}
