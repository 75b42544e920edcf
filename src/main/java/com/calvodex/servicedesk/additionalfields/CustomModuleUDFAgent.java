package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The additional fields of a custom module: each field is a column of the module's own table.
 */
public class CustomModuleUDFAgent extends DefaultUDFAgent {

    public CustomModuleUDFAgent(String category) {
        super(category);
    }

    /** The table a new field's column goes to: the module's table. */
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        EntityBeanObject module = udfBean.getEntityBeanObject("module");
        return com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getModuleDetails(module.getString("name")).getIdentifierField().getTableName();
    }
}
