package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of user-defined fields: a field marked "udf_holder" names the table (keyed like
 * its entity's table) and, in "fields", the user-defined fields stored there.
 */
public class UDFValueHandler extends DefaultEntityHandler {

    public UDFValueHandler(Entity entity) {
        super(entity);
    }

    /** The user-defined fields of the holder by name. */
    public static Map<String, Field> getDynamicFields(Field udfHolder) {
        Map<String, Field> fields = new LinkedHashMap<>();
        JSONArray arr = udfHolder.getFieldJSON().optJSONArray("fields");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            DynamicField f = new DynamicField(udfHolder.getEntity(), arr.getJSONObject(i), udfHolder.getTableName());
            fields.put(f.getName(), f);
        }
        return fields;
    }

    /** Joins the holder's table to the query (left or inner) on the entity's key and selects it. */
    public static void appendTableToQuery(SelectQuery query, Field udfHolder, boolean leftJoin) {
        Entity entity = udfHolder.getEntity();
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
