package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/**
 * Bean of a flow connector: source and target statements, attributes, and the transition it stands for
 * when it is one.
 */
public class FlowConnectorBean extends EntityBeanObject {

    public JSONArray getAttributes() {
        return optJSONArray("attributes");
    }

    public EntityBeanObject getSourceStatement() {
        return getEntityBeanObject("source_statement");
    }

    public EntityBeanObject getTargetStatement() {
        return getEntityBeanObject("target_statement");
    }

    public EntityBeanObject getTransition() {
        return getEntityBeanObject("transition");
    }

    public boolean isTransition() {
        return has("transition") && !isNull("transition");
    }
}
