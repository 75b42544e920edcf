package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

import java.util.List;

/**
 * A handler whose entity is mostly read as partial data (id and primary field) by the entities
 * that refer to it; it builds the queries and criteria of those reads.
 */
public class PartialDataHandler extends DefaultEntityHandler {

    public PartialDataHandler(Entity entity) {
        super(entity);
    }

    /** The criteria of the entities that the dependant field's value allows for the field. */
    protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field field, Field dependantField) throws Exception {
        if (input == null || dependantField == null || !input.has(dependantField.getName())) {
            return null;
        }
        Object value = input.get(dependantField.getName());
        value = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
        Field local = getParentReferringField(dependantField.getEntity() != null ? dependantField.getEntity() : entity);
        Field target = local != null ? local : dependantField;
        return new Criteria(getCriteriaColumnForField(target), target.getFieldType().valueOf(target, value), QueryConstants.EQUAL);
    }

    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        return fieldsRequired;
    }

    /** Joins the table of the field (on the entity's key) and selects it. */
    public void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception {
        String table = field.getTableName();
        if (table == null || table.equals(getTableName())) {
            return;
        }
        for (Join j : selectQuery.getJoins()) {
            if (table.equals(j.getReferencedTableName())) {
                return;
            }
        }
        selectQuery.addJoin(new Join(getTableName(), table, new String[]{getKeyColumn()}, new String[]{entity.getKeyColumn(table)}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn(table, "*"));
    }

    /** The criteria of the active entities: the field's column is not true. */
    public Criteria getInActiveFieldCriteria(Field field) {
        return field == null ? null : new Criteria(getCriteriaColumnForField(field), Boolean.TRUE, QueryConstants.NOT_EQUAL);
    }
}
