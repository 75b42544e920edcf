package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetAcknowledgementBean extends EntityBeanObject {
	private static final Logger LOGGER = Logger.getLogger(AssetAcknowledgementBean.class.getName());
	public long getAsset() {
		return optJSONObject("asset").optLong("id");
	}	
	
	public String getComments() {
        return this.optString("comments");
    }

    public String getStatus() {
        return this.optString("status");
    }

	/**
	 * Returns the formatted display_value string. reminded_on must be present for the nested
	 * lookup.
	 */
	public String getRemindedOn() {
		return (this.optJSONObject("reminded_on")).optString("display_value");
	}

	public String getAcknowledgedOn() {
		return (this.optJSONObject("acknowledged_on")).optString("display_value");
	}

	public String getAcknowledgedBy() {
		return (this.optJSONObject("acknowledged_by")).optString("name");
	}
	
    /**
     * Wraps the parent id as {"id": parentId} under acknowledgement, the shape
     * getAcknowledgementId reads back.
     */
    public void setAcknowledgementId(Long parentId) {
        JSONObject ackParentIdObj = new JSONObject();
        ackParentIdObj.put("id", parentId);
        this.put("acknowledgement", ackParentIdObj);
    }


    public long getAcknowledgementId() {
        return optJSONObject("acknowledgement").optLong("id");
    }

}
