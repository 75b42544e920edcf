package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.logging.Logger;

/**
 * The transformer of entities that name none: the field types' conversions, references as partial
 * data, and collection fields (rows of their table keyed by the entity) as arrays.
 */
public class DefaultEntityTransformer extends EntityTransformer {

    protected static final Logger LOGGER = Logger.getLogger(DefaultEntityTransformer.class.getName());

    public DefaultEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        if (field.isCollection()) {
            putInJSONArray(entityJSON, field, value, listInfo);
        } else {
            super.putInJSONObject(entityJSON, field, value, listInfo);
        }
    }

    /** Puts a collection field: the referred entities' partial data (or the values) as an array. */
    public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        JSONArray arr = new JSONArray();
        if (value instanceof List) {
            Entity refEntity = field.getRefEntity();
            for (Object v : (List<?>) value) {
                if (refEntity != null && v != null) {
                    arr.put(((PreDefaultEntityHandler) refEntity.getHandlerInstance()).getPartialData(Long.valueOf(v.toString())));
                } else {
                    arr.put(getTransformedValue(field, v, listInfo));
                }
            }
        } else if (value != null) {
            arr.put(getTransformedValue(field, value, listInfo));
        }
        entityJSON.put(field.getName(), arr);
    }

    /** The partial data of the referred entities, for report columns of collection fields. */
    protected JSONArray getPartialDataForCollectionFieldsForReports(Entity refEntity, List<Long> ids) throws Exception {
        return ((PreDefaultEntityHandler) refEntity.getHandlerInstance()) instanceof com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler
                ? ((com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) refEntity.getHandlerInstance()).getPartialData(ids.toArray(new Long[0]))
                : null;
    }

    /**
     * Selects the table's rows of the ids into the query and gives the column that refers to the
     * entity (its key column).
     */
    protected String constructQueryAndReturnReferringColumn(SelectQuery sql, String tableName, List<Field> fields, List<Long> ids) throws Exception {
        String referringColumn = entity.getKeyColumn();
        sql.addSelectColumn(Column.getColumn(tableName, referringColumn));
        for (Field f : fields) {
            sql.addSelectColumn(Column.getColumn(tableName, f.getColumnName()));
        }
        sql.setCriteria(new Criteria(Column.getColumn(tableName, referringColumn), ids.toArray(), QueryConstants.IN));
        return referringColumn;
    }

    /** The stored value for a criteria value given in JSON for the field of the entity. */
    public Object getTransformedCriteriaValue(String fieldName, JSONObject criteria, Entity entityForCriteria) throws Exception {
        Field field = entityForCriteria.getFieldByName(fieldName);
        Object value = criteria.has("values") ? criteria.get("values") : criteria.opt("value");
        return field == null ? value : getValueToStore(field, value);
    }

    public boolean isSlashNeeded(String path) {
        return path != null && !path.endsWith("/");
    }
}
