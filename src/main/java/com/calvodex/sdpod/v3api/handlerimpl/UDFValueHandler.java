package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of user-defined fields: a field marked "udf_holder" names the table (keyed like
 * its entity's table) and, in "fields", the user-defined fields stored there; the additional fields
 * added through the API with their column in that table are its fields too.
 */
public class UDFValueHandler extends DefaultEntityHandler {

    public UDFValueHandler(Entity entity) {
        super(entity);
    }

    /** The user-defined fields of the holder by name: those of its "fields" and the additional fields whose column is in its table. */
    public static Map<String, Field> getDynamicFields(Field udfHolder) {
        Map<String, Field> fields = new LinkedHashMap<>();
        JSONArray arr = udfHolder.getFieldJSON().optJSONArray("fields");
        arr = arr != null ? new JSONArray(arr.toList()) : new JSONArray();
        try {
            DataObject added = DataAccess.get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfHolder.getTableName(), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, QueryConstants.EQUAL)));
            for (Iterator<Row> it = added.getRows("ColumnAliases"); it.hasNext(); ) {
                Row row = it.next(); // a date is kept as its time (DATE is stored as BIGINT)
                arr.put(new JSONObject().put("name", row.get("API_NAME")).put("column", row.get("COLUMNNAME")).put("display_name", row.get("ALIASNAME"))
                        .put("display_type", row.get("FIELD_TYPE")).put("type", "DATE".equals(row.get("DATATYPE")) ? "datetime" : row.get("DATATYPE")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("additional fields of " + udfHolder.getTableName() + " unreadable", e);
        }
        for (int i = 0; i < arr.length(); i++) {
            DynamicField f = new DynamicField(udfHolder.getEntity(), arr.getJSONObject(i), udfHolder.getTableName());
            fields.put(f.getName(), f);
        }
        return fields;
    }

    /** The holder's values in the row of its table: {name: value as the transformer shows it}. */
    public static JSONObject getValues(Field udfHolder, Row row, EntityTransformer transformer, ListInfo listInfo) throws Exception {
        JSONObject values = new JSONObject();
        for (Field f : getDynamicFields(udfHolder).values()) {
            values.put(f.getName(), transformer.getTransformedValue(f, row == null ? null : row.get(f.getColumnName()), listInfo));
        }
        return values;
    }

    /** Sets the given values ({name: value}) of the holder's fields on the row of its table. */
    public static void setValues(Field udfHolder, JSONObject values, Row row, EntityTransformer transformer) throws Exception {
        Map<String, Field> fields = getDynamicFields(udfHolder);
        for (String name : values.keySet()) {
            row.set(fields.get(name).getColumnName(), transformer.getValueToStore(fields.get(name), values.get(name)));
        }
    }

    /** Joins the holder's table to the query (left or inner) on the entity's key and selects it; the entity's own table is there already. */
    public static void appendTableToQuery(SelectQuery query, Field udfHolder, boolean leftJoin) {
        Entity entity = udfHolder.getEntity();
        if (entity.getTableName().equals(udfHolder.getTableName())) {
            return;
        }
        query.addJoin(new Join(entity.getTableName(), udfHolder.getTableName(), new String[]{entity.getKeyColumn()}, new String[]{entity.getKeyColumn(udfHolder.getTableName())},
                leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(udfHolder.getTableName(), "*"));
    }

    /** Deletes the user-defined field values of the entity record. */
    public static void deleteUDFData(Entity entity, Object id) throws Exception {
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            DataAccess.delete(new Criteria(Column.getColumn(holder.getTableName(), entity.getKeyColumn(holder.getTableName())), id, QueryConstants.EQUAL));
        }
    }
}
