package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The additional fields of a category (asset, cmdb, a module ...): after a field or its options
 * change, the category's module is read again so its entity shows the change.
 */
public class DefaultUDFAgent implements AdditionalFieldAgent {

    private static final Logger LOGGER = Logger.getLogger(DefaultUDFAgent.class.getName());
    protected final String category;

    public DefaultUDFAgent(String category) {
        this.category = category;
    }

    private static String moduleOf(JSONObject field, String category) {
        JSONObject module = field == null ? null : field.optJSONObject("module");
        return module != null && module.has("name") ? module.getString("name") : category;
    }

    @Override
    public void optionsPostDBOperations(EntityEvent event, Boolean isBulk) throws Exception {
        EntityBeanObject field = event.request.authInfo != null && event.request.authInfo.parentInfo != null ? event.request.authInfo.parentInfo.getParentBean() : null;
        SDModuleUtil.resetSDModule(moduleOf(field, category));
    }

    @Override
    public void fieldsPostDBOperations(EntityEvent event) {
        try {
            JSONObject field = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
            SDModuleUtil.resetSDModule(moduleOf(field, category));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not reload the module of the changed field", e);
        }
    }

    /** A reference field's foreign key is restricted (the referred record cannot go while referred to). */
    public int getFKConstraint(String tableName, EntityBeanObject udfBean) throws Exception {
        return AdditionalFieldConstants.FK_CONSTRAINTS.getKey(AdditionalFieldConstants.RESTRICT);
    }
}
