/*
 * Serves admin (configuration) entities on top of the cached handler. When the registry gives no
 * "name_value", reads and edits are the inherited ones. With "name_value", getEntityDO folds every
 * row of the table into one settings row whose columns are the setting names. edit then writes
 * each given field back as its own name/value row, creating the row when it is missing. In that
 * mode the id plays no part, because the settings are always one record.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Iterator;

import org.json.JSONArray;

/**
 * A handler of an admin (configuration) entity: cached like CachedEntityHandler; UserAuditListener
 * tells admin entities apart by this class. Settings kept as name/value rows ("name_value": [name
 * column, value column] in the registry) are one record whose field columns name their rows.
 */
public class AdminEntityHandler extends CachedEntityHandler {

    public AdminEntityHandler(Entity entity) {
        super(entity);
    }

    /** The entity that the bean's rules and criteria are about (the registry's "referred_entity"). */
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        // The answer comes from the registry's "referred_entity" of this handler's entity and is
        // the same for every bean; CWLocationHandler reads it from the bean instead.
        return Entity.getByName(entity.getDefinition().optString("referred_entity", null));
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        // Without "name_value" the entity is an ordinary table, and the cached handler reads it by
        // id.
        JSONArray nameValue = entity.getDefinition().optJSONArray("name_value");
        if (nameValue == null) {
            return super.getEntityDO(id);
        }
        // All rows of the table fold into one row of the same table, whatever the id. With
        // name_value ["N", "V"], the rows (N "color", V "blue") and (N "size", V "10") become one
        // row with color = "blue" and size = "10". A name seen twice keeps the later row's value.
        Row settings = new Row(getTableName());
        for (Iterator<Row> it = DataAccess.get(getTableName(), (Criteria) null).getRows(getTableName()); it.hasNext();) {
            Row row = it.next();
            settings.set(row.getString(nameValue.getString(0)), row.get(nameValue.getString(1)));
        }
        DataObject dobj = new WritableDataObject();
        dobj.addRow(settings);
        return dobj;
    }

    @Override
    public void edit(APIRequest apiRequest) {
        JSONArray nameValue = entity.getDefinition().optJSONArray("name_value");
        if (nameValue == null) {
            super.edit(apiRequest);
            return;
        }
        try {
            EntityBeanObject bean = apiRequest.inputData.getBeanObjectInInput();
            // The input is validated against the stored settings read as one record; get with a
            // null id reaches getEntityDO above, which ignores the id.
            entity.getValidator().validateAndPreProcess(get((Long) null), bean);
            for (Field field : entity.getFields()) {
                if (!bean.has(field.getName())) {
                    continue;
                }
                // Each given field maps to the row whose name column holds the field's column
                // name; when no such row exists, one is created with that name.
                Criteria named = new Criteria(Column.getColumn(getTableName(), nameValue.getString(0)), field.getColumnName(), QueryConstants.EQUAL);
                DataObject dobj = DataAccess.get(getTableName(), named);
                Row row = dobj.isEmpty() ? new Row(getTableName()) : dobj.getFirstRow(getTableName());
                row.set(nameValue.getString(0), field.getColumnName());
                // The value is stored as text whatever the field's type, and each field's row is
                // written by its own update call.
                row.set(nameValue.getString(1), bean.get(field.getName()).toString());
                if (dobj.isEmpty()) {
                    dobj.addRow(row);
                } else {
                    dobj.updateRow(row);
                }
                DataAccess.update(dobj);
            }
            // The response data is the settings read back after all the writes.
            apiRequest.er.setData(get((Long) null));
            apiRequest.er.addMessages(new EntityMessages());
        } catch (Exception e) {
            handleError(apiRequest, e);
        }
    }
}
