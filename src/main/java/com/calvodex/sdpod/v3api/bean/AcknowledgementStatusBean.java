package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

/**
 * Read-only accessors for an acknowledgement status's display name and internal name.
 */
public class AcknowledgementStatusBean extends EntityBeanObject {
	private static final Logger LOGGER = Logger.getLogger(AcknowledgementStatusBean.class.getName());
    
    public String getDisplayName() {
        return this.optString("display_name");
    }

    public String getInternalName() {
        return this.optString("internal_name");
    }
}
