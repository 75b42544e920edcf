package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Each fetchX returns alt when its key is absent, and passes alt as the lookup default when the
 * key is present. Each getX has no caller-supplied fallback.
 */
public class AllAssetBean extends AssetBean {
	private static final Logger LOGGER = Logger.getLogger(AllAssetBean.class.getName());
	public String fetchServiceTag(String alt) {
		if (this.hasServiceTag()) {
			return this.optString("service_tag", alt);
		} else {
			return alt;
		}
	}

	public String getServiceTag() {
		return this.optString("service_tag");
	}

	public Boolean hasServiceTag() {
		return this.has("service_tag");
	}

	public void setServiceTag(String serviceTag) {
		this.put("service_tag", serviceTag);
	}

	public Long fetchRamSlotsCount(Long alt) {
		if (this.hasRamSlotsCount()) {
			return this.optLongObject("ram_slots_count", alt);
		} else {
			return alt;
		}
	}

	public Long getRamSlotsCount() {
		return this.optLongObject("ram_slots_count");
	}

	public Boolean hasRamSlotsCount() {
		return this.has("ram_slots_count");
	}

	public void setRamSlotsCount(Long ramSlotsCount) {
		this.put("ram_slots_count", ramSlotsCount);
	}

	public Long fetchFreeSlots(Long alt) {
		if (this.hasFreeSlots()) {
			return this.optLongObject("free_slots", alt);
		} else {
			return alt;
		}
	}

	public Long getFreeSlots() {
		return this.optLongObject("free_slots");
	}

	public Boolean hasFreeSlots() {
		return this.has("free_slots");
	}

	public void setFreeSlots(Long freeSlots) {
		this.put("free_slots", freeSlots);
	}

	/**
	 * The array fetchers return arr itself when the key is absent, so a caller passing an empty
	 * array never gets null back for a missing key.
	 */
	public JSONArray fetchMemoryModules(JSONArray arr) {
		if (this.hasMemoryModules()) {
			return this.optJSONArray("memory_modules", arr);
		} else {
			return arr;
		}
	}

	public JSONArray getMemoryModules() {
		return this.optJSONArray("memory_modules");
	}

	public Boolean hasMemoryModules() {
		return this.has("memory_modules");
	}

	public JSONArray fetchProcessors(JSONArray arr) {
		if (this.hasProcessors()) {
			return this.optJSONArray("processors", arr);
		} else {
			return arr;
		}
	}

	public JSONArray getProcessors() {
		return this.optJSONArray("processors");
	}

	public Boolean hasProcessors() {
		return this.has("processors");
	}

	public JSONArray fetchHardDisks(JSONArray arr) {
		if (this.hasHardDisks()) {
			return this.optJSONArray("hard_disks", arr);
		} else {
			return arr;
		}
	}

	public JSONArray getHardDisks() {
		return this.optJSONArray("hard_disks");
	}

	public Boolean hasHardDisks() {
		return this.has("hard_disks");
	}

	public void setProcessorNames(String processorNames) {
		this.put("processor_names", processorNames);
	}

	public void setTotalProcessorCount(Long totalProcessorCount) {
		this.put("total_processor_count", totalProcessorCount);
	}

	public void setTotalProcessorCoreCount(Long totalProcessorCoreCount) {
		this.put("total_processor_core_count", totalProcessorCoreCount);
	}

	/**
	 * Takes any type, so total_disk_space is stored in whatever form the caller passes.
	 */
	public void setTotalDiskSpace(Object totalDiskSpace) {
		this.put("total_disk_space", totalDiskSpace);
	}

	public String fetchOsName(String alt) {
		if (this.hasOsName()) {
			return this.optString("os_name", alt);
		} else {
			return alt;
		}
	}

	public String getOsName() {
		return this.optString("os_name");
	}

	public Boolean hasOsName() {
		return this.has("os_name");
	}

	public String fetchBiosDate(String alt) {
		if (this.hasBiosDate()) {
			return this.optString("bios_date", alt);
		} else {
			return alt;
		}
	}

	public String getBiosDate() {
		return this.optString("bios_date");
	}

	public Boolean hasBiosDate() {
		return this.has("bios_date");
	}

	public void setBiosDate(String biosDate) {
		this.put("bios_date", biosDate);
	}

	/**
	 * Writes only when CommonUtil.isValidString accepts the value. Otherwise any bios_date already
	 * stored is kept, whereas setBiosDate always overwrites.
	 */
	public void setNotNullBiosDate(String biosDate) {
		if (CommonUtil.isValidString(biosDate)) {
			this.put("bios_date", biosDate);
		}
	}

	public void setIcon(String icon) {
		this.put("icon", icon);
	}

	/**
	 * Same guard as setNotNullBiosDate: a rejected icon leaves the stored one in place.
	 */
	public void setNotNullIcon(String icon) {
		if (CommonUtil.isValidString(icon)) {
			this.put("icon", icon);
		}
	}

	public void setLastLoggedUser(String lastLoggedUser) {
		this.put("last_logged_user", lastLoggedUser);
	}

	public void setLoggedOnUser(String loggedOnUser) {
		this.put("logged_on_user", loggedOnUser);
	}

	public Integer fetchAllowedVms(Integer alt) {
		if (this.hasAllowedVms()) {
			return this.optIntegerObject("allowed_vms", alt);
		} else {
			return alt;
		}
	}

	public Integer getAllowedVms() {
		return this.optIntegerObject("allowed_vms");
	}

	public Boolean hasAllowedVms() {
		return this.has("allowed_vms");
	}

	public void setAllowedVms(Integer allowedVms) {
		this.put("allowed_vms", allowedVms);
	}
}
