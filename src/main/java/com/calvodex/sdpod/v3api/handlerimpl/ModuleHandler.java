/*
 * Serves module records, such as asset modules, CI types and custom modules, and keeps each one's
 * default layout in its own ModuleLayout row. On add or edit, the base class builds the data
 * object and this class then adds a layout row from the first entry of the input's "layouts". On
 * read, that layout is put back into the bean as a one-element array. In the "custom_module"
 * category, an add also creates the module's record table and category config. A delete first
 * saves that config for listeners, then removes the module's config and operation rows, and
 * finally drops the module from the locator.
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
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of module entities (asset modules, CI types, custom modules): the modules of one
 * category (the registry's "category"). A module's "layouts" are kept as its default layout
 * (ModuleLayout), the first of them, with its sections (none when it names none). A custom module
 * added gets the table of its records and the category's configuration of its tables; a deleted
 * one hands that configuration to its listeners.
 */
public class ModuleHandler extends DynamicEntityHandler {

    public ModuleHandler(Entity entity) {
        super(entity);
    }

    /**
     * The registry's "category" wins; without it the entity's own name is the category, and
     * isCustomModules compares this value with "custom_module".
     */
    protected String getCategoryName() {
        return entity.getDefinition().optString("category", entity.getName());
    }

    /** The criteria of the history of the module record. */
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        // Gives null when the entity has no history table; otherwise only entityId decides the
        // rows, as FK column = entityId.
        String historyTable = entity.getHistoryTable();
        return historyTable == null ? null : new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, QueryConstants.EQUAL);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        // The module id is the key column of the first main-table row that super.convertToDO
        // built, so the layout row points at the module being added.
        addLayoutRow(apiRequest, dobj, dobj.getFirstRow(getTableName()).get(getKeyColumn()));
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
        super.updateDOForEdit(apiRequest, dObj);
        // Layouts are replaced only when the input carries a "layouts" array. The delete runs at
        // once, apart from dObj, and clears every layout of the module so that only the new
        // default remains. An empty array deletes and adds nothing.
        if (apiRequest.inputData.getCurrentBeanObject().optJSONArray("layouts") != null) {
            DataAccess.delete(new Criteria(Column.getColumn("ModuleLayout", "ENTITY_ID"), apiRequest.entityId, QueryConstants.EQUAL));
            addLayoutRow(apiRequest, dObj, apiRequest.entityId);
        }
    }

    private void addLayoutRow(APIRequest apiRequest, DataObject dobj, Object moduleId) throws Exception {
        JSONArray layouts = apiRequest.inputData.getCurrentBeanObject().optJSONArray("layouts");
        // Only the first layout is stored; a missing or empty array adds no row.
        if (layouts != null && layouts.length() > 0) {
            Row row = new Row("ModuleLayout");
            row.set("ENTITY_ID", moduleId);
            row.set("IS_DEFAULT", true);
            // Parsing a copy means adding "sections" leaves the request's input as it was; for
            // example {"name":"x"} is stored as {"name":"x","sections":[]}.
            JSONObject layout = new JSONObject(layouts.getJSONObject(0).toString());
            row.set("LAYOUT", (layout.has("sections") ? layout : layout.put("sections", new JSONArray())).toString());
            dobj.addRow(row);
        }
    }

    @Override
    protected EntityBeanObject rowsToBean(DataObject dobj, Row mainRow, ListInfo listInfo, EntityTransformer transformer) throws Exception {
        EntityBeanObject bean = super.rowsToBean(dobj, mainRow, listInfo, transformer);
        // The lookup is skipped when the entity has no "layouts" field, and a null layout leaves
        // the bean without the key.
        JSONObject layout = entity.getFieldByName("layouts") == null ? null : SDModuleUtil.getDefaultLayout(entity, mainRow.getLong(getKeyColumn()));
        if (layout != null) {
            bean.put("layouts", new JSONArray().put(layout));
        }
        return bean;
    }

    private boolean isCustomModules() {
        return "custom_module".equals(getCategoryName());
    }

    /** Custom modules are licensed as their records are (see InstanceHandler). */
    @Override
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        // For custom modules the license of the "custom_module" entity decides, whatever the
        // request is.
        return isCustomModules() ? SDPAPIUtil.validateLicenseForEntity("custom_module") : super.isApiAllowedForCurrentLicense(apiRequest);
    }

    @Override
    protected EntityBeanObject writeOne(APIRequest request, EntityOperation operation, EntityBeanObject bean, Long id) throws Exception {
        EntityBeanObject saved = super.writeOne(request, operation, bean, id);
        // Runs only after super.writeOne has saved the record, and only for an ADD in the custom
        // category, because the new entity is found by its saved name.
        if (operation == EntityOperation.ADD && isCustomModules()) {
            Entity module = Entity.getByName(saved.getString("name"));
            List<String> columns = new ArrayList<>();
            for (Field field : module.getFields()) {
                if (field.getColumnName() != null && !field.isIdentifier()) {
                    columns.add(field.getColumnName());
                    // Columns go in as name/type pairs: a string field "TITLE" adds
                    // "TITLE","VARCHAR", a boolean adds "BOOLEAN", and any other type adds
                    // "BIGINT". Identifier fields and fields without a column are skipped.
                    columns.add(field.getType().equals("string") ? "VARCHAR" : field.getType().equals("boolean") ? "BOOLEAN" : "BIGINT");
                }
            }
            DynamicMetaDataUtil.createTable(module.getTableName(), columns.toArray(new String[0]));
            DataObject config = new WritableDataObject();
            Row row = new Row("EntityCategoryConfig");
            row.set("CATEGORY_ID", CustomModuleUtil.getCategoryId(getCategoryName()));
            row.set("ENTITY_ID", saved.getId());
            row.set("CURRENT_TABLE", module.getTableName());
            // For a module table "Foo", the multiselect table is recorded as "FooMultiSelect".
            row.set("CURRENT_MULTISELECT_TABLE", module.getTableName() + "MultiSelect");
            config.addRow(row);
            DataAccess.add(config);
        }
        return saved;
    }

    /** A custom module's listeners get its category configuration, and the module is no entity any more. */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        if (isCustomModules()) {
            // The config is read before its row is deleted, so listeners can still reach it
            // through the transient value "categoryConfigBean".
            apiRequest.setTransientValue("categoryConfigBean", ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance())
                    .getEntityCategoryConfigBean(CustomModuleUtil.getCategoryId(getCategoryName()), entityJSON.getId()));
            DataAccess.delete(new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), entityJSON.getId(), QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("ModuleOperation", "ENTITY_ID"), entityJSON.getId(), QueryConstants.EQUAL));
        }
        // Dependent config and operation rows are removed before the base delete. Locator and
        // module resets come after it and use the name from entityJSON, not from the deleted rows.
        super.handleDelete(entityDO, apiRequest, entityJSON);
        if (isCustomModules()) {
            EntityLocator.forget(entityJSON.getString("name"));
            SDModuleUtil.resetSDModule(entityJSON.getString("name"));
        }
    }
}
