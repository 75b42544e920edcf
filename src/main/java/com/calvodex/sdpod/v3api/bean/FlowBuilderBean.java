package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of a flow builder (a workflow drawn as statements joined by connectors).
 */
public class FlowBuilderBean extends EntityBeanObject {

    public String getName() {
        return optString("name", null);
    }
}
