/*
 * Serves settings stored as one row per setting. GET turns every row of the table into a
 * transformed bean. UPDATE changes the given rows by id in the loaded data object, writes them all
 * in one update and then answers with the full, reloaded list. Any other operation is refused.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The handler of a settings entity whose table holds one row per setting: GET gives all rows,
 * PUT changes the rows given (by id).
 */
public class RowBasedSettingsOldHandler extends DefaultEntityHandler {

    public RowBasedSettingsOldHandler(SettingsEntity entity) {
        super(entity);
    }

    @Override
    protected APIResult crudOperation(APIRequest apiRequest) throws Exception {
        // Only GET and UPDATE are served; any other operation fails with code 4007.
        if (apiRequest.operation == EntityOperation.GET) {
            getSettings(apiRequest.er);
        } else if (apiRequest.operation == EntityOperation.UPDATE) {
            saveSettings(apiRequest.inputData, apiRequest.er);
        } else {
            throw new SDPAPIException("api.common.invalid_url", 4007);
        }
        // A GET adds no message of its own, so a default EntityMessages is put in to give the
        // response one.
        if (apiRequest.er.getMessages().isEmpty()) {
            apiRequest.er.addMessages(new EntityMessages());
        }
        return new APIResult(apiRequest.er);
    }

    /** All rows of the settings table. */
    public DataObject getEntityDO() throws Exception {
        // Reads the whole table with no criteria, and saveSettings looks up rows in this same data
        // object.
        SelectQuery query = new SelectQueryImpl(Table.getTable(getTableName()));
        query.addSelectColumn(Column.getColumn(getTableName(), "*"));
        return DataAccess.get(query);
    }

    /** Sets every setting (row) as data of the response. */
    public void getSettings(EntityOrRelationshipResponse er) throws Exception {
        DataObject dobj = getEntityDO();
        EntityTransformer transformer = entity.getTransformer();
        List<JSONObject> settings = new ArrayList<>();
        for (Iterator<Row> it = dobj.getRows(getTableName()); it.hasNext(); ) {
            // Each row is converted alone with no list info, then run through the entity's
            // transformer before it is added.
            EntityBeanObject bean = rowsToBean(dobj, it.next(), null, transformer);
            transformer.transformEntityJSON(bean, null, null, null);
            settings.add(bean);
        }
        er.setData(settings.toArray(new JSONObject[0]));
    }

    /** Changes the settings given in the input (one object or an array, each with its id), then gives all settings. */
    public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
        Object input = inputData.getInputJSON().opt(entity.getName());
        // The input sits under the entity's name, and one object is wrapped so that {"id":3,...}
        // and [{"id":3,...}] are handled alike.
        JSONArray arr = input instanceof JSONArray ? (JSONArray) input : new JSONArray().put(input);
        DataObject dobj = getEntityDO();
        EntityTransformer transformer = entity.getTransformer();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject setting = arr.getJSONObject(i);
            Row row = dobj.getRow(getTableName(), new com.adventnet.ds.query.Criteria(Column.getColumn(getTableName(), getKeyColumn()),
                    Long.valueOf(setting.get("id").toString()), com.adventnet.ds.query.QueryConstants.EQUAL));
            if (row == null) {
                // An unknown id fails here, before DataAccess.update, so no setting from the
                // request is written.
                throw new SDPAPIException("api.invalid.value", 4001, "id");
            }
            for (Field field : entity.getFields()) {
                // Only fields present in the input that have a column and are not identifiers
                // change, each value passing through the transformer's getValueToStore.
                if (setting.has(field.getName()) && !field.isIdentifier() && field.getColumnName() != null) {
                    row.set(field.getColumnName(), transformer.getValueToStore(field, setting.get(field.getName())));
                }
            }
            dobj.updateRow(row);
        }
        // One update writes all changed rows; getSettings then reloads the table, so the response
        // shows the stored values.
        DataAccess.update(dobj);
        er.addMessages(new EntityMessages());
        getSettings(er);
    }
}
