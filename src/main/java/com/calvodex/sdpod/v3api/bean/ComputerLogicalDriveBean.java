/*
 * Reads a logical drive's capacity and free space. Each is stored as a nested JSON object whose
 * numeric base_value the Value methods extract.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ComputerLogicalDriveBean extends AssetSubFormBean {

	private static final Logger LOGGER = Logger.getLogger(ComputerLogicalDriveBean.class.getName());

	public JSONObject fetchDriveCapacity(JSONObject alt) {
		if(hasDriveCapacity()) {
			return optJSONObject("drive_capacity", alt);
		}
		return alt;
	}

	/**
	 * Passing null to fetchDriveCapacity makes a missing key yield null, which CommonUtil.isValid
	 * rejects, so alt comes back. For example, {"drive_capacity":{"base_value":500.0}} gives
	 * 500.0, and a nested object lacking base_value also gives alt.
	 */
	public Double fetchDriveCapacityValue(Double alt) {
		JSONObject driveCapacity = fetchDriveCapacity(null);
		if(CommonUtil.isValid(driveCapacity)) {
			return driveCapacity.optDoubleObject("base_value", alt);
		}
		return alt;
	}
	public Boolean hasDriveCapacity() {
		return has("drive_capacity");
	}

	public JSONObject fetchFreeSpace(JSONObject alt) {
		if(hasFreeSpace()) {
			return optJSONObject("free_space", alt);
		}
		return alt;
	}

	/**
	 * Same two-step read as fetchDriveCapacityValue, applied to the free_space object.
	 */
	public Double fetchFreeSpaceValue(Double alt) {
		JSONObject freeSpace = fetchFreeSpace(null);
		if(CommonUtil.isValid(freeSpace)) {
			return freeSpace.optDoubleObject("base_value", alt);
		}
		return alt;
	}

	public Boolean hasFreeSpace() {
		return has("free_space");
	}
	public Boolean hasDescription() {
		return has("description");
	}

}
