/*
 * Gives read access to a switch port's JSON fields through paired has and fetch methods. Each
 * fetch returns the caller's alternate value when the key is absent. The owning switch is read as
 * a nested asset bean, and its name comes from that bean's own fetchName.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SwitchPortBean extends AssetSubFormBean {
	private static final Logger LOGGER = Logger.getLogger(SwitchPortBean.class.getName());

	@Override
	public Long fetchID(Long alt) {
		if (has("id")) {
			return optLongObject("id", alt);
		}
		return alt;
	}

	@Override
	public String fetchName(String alt) {
		if (hasName()) {
			return optString("name", alt);
		}
		return alt;
	}

	@Override
	public Boolean hasName() {
		return has("name");
	}

	/**
	 * Names that CommonUtil.isValidString rejects are ignored, so any name already stored stays in
	 * place.
	 */
	@Override
	public void setName(String name) {
		if (CommonUtil.isValidString(name)) {
			put("name", name);
		}
	}

	public Long fetchIndex(Long alt) {
		if (hasIndex()) {
			return optLongObject("index", alt);
		}
		return alt;
	}

	public Boolean hasIndex() {
		return has("index");
	}

	public JSONObject fetchAdminState(JSONObject alt) {
		if (hasAdminState()) {
			return optJSONObject("admin_state", alt);
		}
		return alt;
	}

	public Boolean hasAdminState() {
		return has("admin_state");
	}

	public String fetchDescription(String alt) {
		if (hasDescription()) {
			return optString("description", alt);
		}
		return alt;
	}

	public Boolean hasDescription() {
		return has("description");
	}

	public JSONObject fetchOperationalState(JSONObject alt) {
		if (hasOperationalState()) {
			return optJSONObject("operational_state", alt);
		}
		return alt;
	}

	public Boolean hasOperationalState() {
		return has("operational_state");
	}

	public Long fetchSpeed(Long alt) {
		if (hasSpeed()) {
			return optLongObject("speed", alt);
		}
		return alt;
	}

	public Boolean hasSpeed() {
		return has("speed");
	}

	public String fetchType(String alt) {
		if (hasType()) {
			return optString("type", alt);
		}
		return alt;
	}

	public Boolean hasType() {
		return has("type");
	}

	public Boolean hasSwitch() {
		return has("switch");
	}

	public AllAssetBean fetchSwitch(AllAssetBean alt) {
		if (hasSwitch()) {
			// The cast expects the stored switch value to already be an AllAssetBean instance.
			return (AllAssetBean) optJSONObject("switch", alt);
		}
		return alt;
	}

	public String fetchSwitchName(String alt) {
		if (hasSwitch()) {
			// Passing null as the alternate makes a missing switch come back as null, and the
			// isValid check handles that before the name lookup; in every other case alt is
			// returned.
			AllAssetBean switchBean = fetchSwitch(null);
			if (CommonUtil.isValid(switchBean)) {
				return switchBean.fetchName(alt);
			}

		}
		return alt;
	}
}
