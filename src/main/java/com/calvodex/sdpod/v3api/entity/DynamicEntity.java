package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/**
 * An entity built on a module (asset modules, custom modules): the registry gives its module id,
 * sub-module id and the template entity it extends ("dynamic": true).
 */
public class DynamicEntity extends Entity {

    public DynamicEntity(String name, JSONObject def) {
        super(name, def);
    }

    @Override
    protected Field createField(JSONObject fieldJSON) {
        return fieldJSON.optBoolean("dynamic", false) ? new DynamicField(this, fieldJSON, null) : super.createField(fieldJSON);
    }

    @Override
    public boolean isDynamicEntity() {
        return true;
    }

    public Long getModuleId() {
        return def.has("module_id") ? def.getLong("module_id") : null;
    }

    public Long getSubModuleId() {
        return def.has("sub_module_id") ? def.getLong("sub_module_id") : null;
    }

    /**
     * The entity as the record of that id is: with the record's own module (its "module" field) as sub-module, where
     * that is another one (a workstation reached through /assets/{id}).
     */
    @Override
    public Entity ofRecord(Long id) throws Exception {
        Field module = getFieldByName("module");
        if (id == null || module == null || module.getColumnName() == null || !getTableName().equals(module.getTableName())) {
            return this;
        }
        DataObject rows = DataAccess.get(getTableName(), new Criteria(Column.getColumn(getTableName(), getKeyColumn()), id, QueryConstants.EQUAL));
        Object recordModule = rows.isEmpty() ? null : rows.getFirstRow(getTableName()).get(module.getColumnName());
        return recordModule == null || recordModule.equals(getSubModuleId()) ? this
                : getClass().getConstructor(String.class, JSONObject.class).newInstance(name, new JSONObject(def.toString()).put("sub_module_id", recordModule));
    }

    public Entity getTemplateEntity() {
        String template = def.optString("template", null);
        return template == null ? null : Entity.getByName(template);
    }
}
