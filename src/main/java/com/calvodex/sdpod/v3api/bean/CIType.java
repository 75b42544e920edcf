package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of a CI type: name, display_name, parent CI type and its features.
 */
public class CIType extends EntityBeanObject {

    public String getName() {
        return optString("name", null);
    }

    public String getDisplayName() {
        return optString("display_name", null);
    }

    public EntityBeanObject getParent() {
        return ref("parent", EntityBeanObject.class, null);
    }

    public Long getParentId() {
        return refID("parent", null);
    }

    public void setFeatures(EntityBeanObject features) {
        put("features", features);
    }
}
