package com.calvodex.sdpod.v3api.workflow.util;

/**
 * Meta details of one action type of a rule: where its meta information is read from.
 */
public class WorkFlowMetaHolder {

    private final String metaInfoURL;

    public WorkFlowMetaHolder(String metaInfoURL) {
        this.metaInfoURL = metaInfoURL;
    }

    public String getMetaInfoURL() {
        return metaInfoURL;
    }
}
