package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of module entities (asset modules, CI types, custom modules): the modules of one
 * category (the registry's "category"). A module's "layouts" are kept as its default layout
 * (ModuleLayout), the first of them, with its sections (none when it names none).
 */
public class ModuleHandler extends DynamicEntityHandler {

    public ModuleHandler(Entity entity) {
        super(entity);
    }

    protected String getCategoryName() {
        return entity.getDefinition().optString("category", entity.getName());
    }

    /** The criteria of the history of the module record. */
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        String historyTable = entity.getHistoryTable();
        return historyTable == null ? null : new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, QueryConstants.EQUAL);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        addLayoutRow(apiRequest, dobj, dobj.getFirstRow(getTableName()).get(getKeyColumn()));
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
        super.updateDOForEdit(apiRequest, dObj);
        if (apiRequest.inputData.getCurrentBeanObject().optJSONArray("layouts") != null) {
            DataAccess.delete(new Criteria(Column.getColumn("ModuleLayout", "ENTITY_ID"), apiRequest.entityId, QueryConstants.EQUAL));
            addLayoutRow(apiRequest, dObj, apiRequest.entityId);
        }
    }

    private void addLayoutRow(APIRequest apiRequest, DataObject dobj, Object moduleId) throws Exception {
        JSONArray layouts = apiRequest.inputData.getCurrentBeanObject().optJSONArray("layouts");
        if (layouts != null && layouts.length() > 0) {
            Row row = new Row("ModuleLayout");
            row.set("ENTITY_ID", moduleId);
            row.set("IS_DEFAULT", true);
            JSONObject layout = new JSONObject(layouts.getJSONObject(0).toString());
            row.set("LAYOUT", (layout.has("sections") ? layout : layout.put("sections", new JSONArray())).toString());
            dobj.addRow(row);
        }
    }

    @Override
    protected EntityBeanObject rowsToBean(DataObject dobj, Row mainRow, ListInfo listInfo, EntityTransformer transformer) throws Exception {
        EntityBeanObject bean = super.rowsToBean(dobj, mainRow, listInfo, transformer);
        JSONObject layout = entity.getFieldByName("layouts") == null ? null : SDModuleUtil.getDefaultLayout(entity, mainRow.getLong(getKeyColumn()));
        if (layout != null) {
            bean.put("layouts", new JSONArray().put(layout));
        }
        return bean;
    }
}
