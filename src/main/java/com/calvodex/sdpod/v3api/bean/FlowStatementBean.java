/*
 * Gives typed read access to a flow statement's JSON, accepting the module and the action in more
 * than one stored form.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;

import org.json.JSONArray;

/**
 * Bean of a flow statement: its type, attributes, the module it works on and its action.
 */
public class FlowStatementBean extends EntityBeanObject {

    public JSONArray getAttributes() {
        return optJSONArray("attributes");
    }

    public WFStatement.STATEMENT_TYPES getType() {
        String type = optString("type", null);
        return type == null ? null : WFStatement.STATEMENT_TYPES.getValueForString(type);
    }

    public String getModuleName() {
        Object module = opt("module");
        // The module is either an object whose name is read or a plain value stored directly under
        // the key.
        return module instanceof org.json.JSONObject ? ((org.json.JSONObject) module).optString("name", null) : optString("module", null);
    }

    public WFActionBean getAction() {
        // Only an action held as a WFActionBean is returned; a plain JSONObject there gives null.
        return ref("action", WFActionBean.class, null);
    }
}
