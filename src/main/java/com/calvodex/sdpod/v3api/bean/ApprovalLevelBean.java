package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of an approval level; its status is a referred approval status.
 */
public class ApprovalLevelBean extends EntityBeanObject {

    public Long getStatus() {
        return refID("status", null);
    }
}
