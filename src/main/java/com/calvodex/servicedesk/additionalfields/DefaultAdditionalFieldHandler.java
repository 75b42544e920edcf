/*
 * Concrete handler for additional fields with no behaviour of its own: each overridden add,
 * update, delete, name-check, form-load and count method only calls the parent implementation. The
 * two-argument constructor passes the field details and entity name to the parent, and the
 * no-argument one implicitly calls the parent's no-argument constructor.
 */
package com.calvodex.servicedesk.additionalfields;

import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultAdditionalFieldHandler extends AdditionalFieldHandler {
    private static Logger logger = Logger.getLogger(DefaultAdditionalFieldHandler.class.getName());

    public DefaultAdditionalFieldHandler(AdditionalFieldDetails udfObject, String entity_name) {
        super(udfObject,entity_name);
    }

    public DefaultAdditionalFieldHandler(){
    }

    @Override
    public boolean addUDF() {
        return super.addUDF();
    }

    @Override
    public boolean deleteUDF() {
        return super.deleteUDF();
    }

    @Override
    protected boolean setUDFFromJsontoForm(JSONObject obj) {
        return super.setUDFFromJsontoForm(obj);
    }

    @Override
    public boolean updateUDF() {
        return super.updateUDF();
    }

    @Override
    protected boolean isUdfNameAvailable() {
        return super.isUdfNameAvailable();
    }

    @Override
    public JSONObject getUDFCount() {
        return super.getUDFCount();
    }
}
