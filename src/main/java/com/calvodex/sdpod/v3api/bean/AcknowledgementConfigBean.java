package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

public class AcknowledgementConfigBean extends EntityBeanObject {
	private static final Logger LOGGER = Logger.getLogger(AcknowledgementConfigBean.class.getName());

    /**
     * Returns the entity definition named acknowledgement_config, not a bean holding its data.
     */
    public static Entity getAcknowledgementConfig() throws Exception {
        Entity acknowledgementConfig = Entity.getByName("acknowledgement_config");
        return acknowledgementConfig;
    }

    public boolean getIsEnabled() {
        return this.optBoolean("enabled");
    }

    public void setIsEnabled(boolean isEnabled) {
        this.put("enabled",isEnabled);
    }

    public String getAppliesTo() {
        return this.optString("applies_to");
    }

    public String getCriteria() {
        return this.optString("criteria");
    }

    public void setCriteria(String criteria) {
        this.put("criteria",criteria);
    }

    public void setAppliesTo(String appliesTo) {
        this.put("applies_to",appliesTo);
    }

    /**
     * Reads custom_acknowledgement_id, a different key from the display_id used by
     * AcknowledgementBean.
     */
    public long getDisplayID() {
        return this.optLong("custom_acknowledgement_id");
    }
}
