package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldDetails;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldHandler;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.additionalfields.CustomModuleUDFAgent;
import com.calvodex.servicedesk.additionalfields.DefaultAdditionalFieldHandler;
import com.calvodex.servicedesk.additionalfields.DefaultUDFAgent;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import org.json.JSONObject;

/**
 * After an additional field is added, changed or deleted: its column in the table of its category (the category's
 * agent names the table and the rule of a reference), through the field handler, then the agent's own work.
 */
public class AdditionalFieldListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityBeanObject field = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
        AdditionalFieldAgent agent = AdditionalFieldUtil.getCategoryInstance(field.getEntityBeanObject("category").getString("name"));
        JSONObject module = field.optJSONObject("module");
        AdditionalFieldDetails details = new AdditionalFieldDetails();
        details.setColumnAliasesId(field.getId());
        details.setAliasname(field.getString("name"));
        details.setFieldtype(field.getString("field_type"));
        details.setDatatype(details.getDataTypeFromFieldType(field.getString("field_type")));
        details.setColumnname("UDF_" + field.getString("name").toUpperCase());
        String entityName = module != null ? module.getString("name") : field.getEntityBeanObject("category").getString("name");
        AdditionalFieldHandler handler = new DefaultAdditionalFieldHandler(details, entityName);
        String table = Entity.getByName(entityName) != null ? Entity.getByName(entityName).getTableName() : null; // a category without a table of its own: its entity's
        handler.setTable(table); // where the field's row (TABLENAME) says its values are, before addUDF writes it
        if (agent instanceof CustomModuleUDFAgent && module != null) {
            table = ((CustomModuleUDFAgent) agent).getUDFTable(field);
            handler.setTable(table);
            JSONObject referred = field.optJSONObject("reference_entity");
            if (referred != null) {
                Field key = SDModuleUtil.getModuleDetails(referred.getString("name")).getIdentifierField();
                handler.setReference(key.getTableName(), key.getColumnName(), AdditionalFieldConstants.FK_CONSTRAINTS.get(((DefaultUDFAgent) agent).getFKConstraint(table, field)));
            }
        }
        boolean done = event.getType() == EventType.ADD ? handler.addUDF() : event.getType() == EventType.UPDATE ? handler.updateUDF() : handler.deleteUDF();
        if (!done) {
            throw new SDPAPIException("sdp.admin.udf.default.name.invalid.msg", 4001, "name");
        }
        field.put("table_name", table).put("column_name", details.getColumnname());
        agent.fieldsPostDBOperations(event);
    }
}
