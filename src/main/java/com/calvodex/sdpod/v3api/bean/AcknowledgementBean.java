package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accessors for an acknowledgement record. Nested objects such as created_on, reminded_on,
 * entity_id and owned_by are read directly from the lookup result, so they must be present.
 */
public class AcknowledgementBean extends EntityBeanObject {
	private static final Logger LOGGER = Logger.getLogger(AcknowledgementBean.class.getName());
	
	/**
	 * Writes display_id, the same key getDisplayId reads, so the custom id and the display id are
	 * one field here.
	 */
	public void setCustomId(Long display_id) {
		this.put("display_id",display_id);
	}

	public long getDisplayId() {
		return this.optLong("display_id");
	}

	public void setAssetCount(int assetCount) {
		this.put("assets_count",assetCount);
	}
	
	public int getAssetCount() {
		return this.optInt("assets_count");
	}
	
	public JSONObject getStatus() {
		return this.optJSONObject("status");
	}
	public Long getCreatedTime() {
		return (this.optJSONObject("created_on")).optLong("value");
	}

	public String getCreatedBy(){
		// created_by must be present because getJSONObject throws when the key is missing.
		return (this.getJSONObject("created_by")).optString("name");
	}

	public long getEntity() {
		return optJSONObject("entity_id").optLong("id");
	}

	public JSONArray getAssets() {
		return this.optJSONArray("assets");

    }

	public String getAssetOwnerName() {
        return optJSONObject("owned_by").optString("name");
    	}

	public Long getRemindedOn() {
		return (this.optJSONObject("reminded_on")).optLong("display_value");
	}

	public long getReminderCount() {
		return this.optLong("reminder_count");
	}
	
}
