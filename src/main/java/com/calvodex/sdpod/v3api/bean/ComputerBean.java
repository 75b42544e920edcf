/*
 * Wraps a computer asset record with typed accessors for its hardware and OS fields, each stored
 * under a snake_case key. The fetch methods return the caller's alt when the key is absent. When
 * the key is present they use the opt read with alt as its fallback. The get methods read without
 * a fallback, has checks key presence, and set puts the value. Memory modules, processors and hard
 * disks are read-only arrays here, while processor names, counts and total disk space are
 * write-only.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

public class ComputerBean extends AssetBean {

	private static final Logger LOGGER = Logger.getLogger(ComputerBean.class.getName());

	/**
	 * The has check returns alt outright for a missing key; a present key still goes through
	 * optString, which can itself fall back to alt.
	 */
	public String fetchServiceTag(String alt) {
		if(hasServiceTag()) {
			return optString("service_tag", alt);
		}
		return alt;
	}

	public String getServiceTag() {
		return optString("service_tag");
	}

	public Boolean hasServiceTag() {
		return has("service_tag");
	}

	public void setServiceTag(String serviceTag) {
		put("service_tag", serviceTag);
	}
	/**
	 * Results are boxed Longs, so alt may be null and a missing count then reads as null rather
	 * than zero.
	 */
	public Long fetchRamSlotsCount(Long alt) {
		if(hasRamSlotsCount()) {
			return optLongObject("ram_slots_count", alt);
		}
		return alt;
	}
	public Long getRamSlotsCount() {
		return optLongObject("ram_slots_count");
	}
	public Boolean hasRamSlotsCount() {
		return has("ram_slots_count");
	}
	public void setRamSlotsCount(Long ramSlotsCount) {
		put("ram_slots_count", ramSlotsCount);
	}
	public Long fetchFreeSlots(Long alt) {
		if(hasFreeSlots()) {
			return optLongObject("free_slots", alt);
		}
		return alt;
	}
	public Long getFreeSlots() {
		return optLongObject("free_slots");
	}
	public Boolean hasFreeSlots() {
		return has("free_slots");
	}
	public void setFreeSlots(Long freeSlots) {
		put("free_slots", freeSlots);
	}
	/**
	 * Reads the nested array of module records under the memory_modules key; no setter exists for
	 * it in this class.
	 */
	public JSONArray fetchMemoryModules(JSONArray arr) {
		if(hasMemoryModules()) {
			return optJSONArray("memory_modules", arr);
		}
		return arr;
	}
	public JSONArray getMemoryModules() {
		return optJSONArray("memory_modules");
	}
	public Boolean hasMemoryModules() {
		return has("memory_modules");
	}
	public JSONArray fetchProcessors(JSONArray arr) {
		if(hasProcessors()) {
			return optJSONArray("processors", arr);
		}
		return arr;
	}
	public JSONArray getProcessors() {
		return optJSONArray("processors");
	}
	public Boolean hasProcessors() {
		return has("processors");
	}
	public JSONArray fetchHardDisks(JSONArray arr) {
		if(hasHardDisks()) {
			return optJSONArray("hard_disks", arr);
		}
		return arr;
	}
	public JSONArray getHardDisks() {
		return optJSONArray("hard_disks");
	}
	public Boolean hasHardDisks() {
		return has("hard_disks");
	}
	/**
	 * Write-only setters: this class has no getters for these summary keys.
	 */
	public void setProcessorNames(String processorNames) {
		put("processor_names", processorNames);
	}
	public void setTotalProcessorCount(Long totalProcessorCount) {
		put("total_processor_count", totalProcessorCount);
	}
	public void setTotalProcessorCoreCount(Long totalProcessorCoreCount) {
		put("total_processor_core_count", totalProcessorCoreCount);
	}
	/**
	 * Takes Object, so callers may store a number, string or nested object under total_disk_space.
	 */
	public void setTotalDiskSpace(Object totalDiskSpace) {
		put("total_disk_space", totalDiskSpace);
	}
	public String fetchOsName(String alt) {
		if(hasOsName()) {
			return optString("os_name", alt);
		}
		return alt;
	}
	public String getOsName() {
		return optString("os_name");
	}
	public Boolean hasOsName() {
		return has("os_name");
	}
	public String fetchBiosDate(String alt) {
		if(hasBiosDate()) {
			return optString("bios_date", alt);
		}
		return alt;
	}
	public String getBiosDate() {
		return optString("bios_date");
	}
	public Boolean hasBiosDate() {
		return has("bios_date");
	}
	public void setBiosDate(String biosDate) {
		put("bios_date", biosDate);
	}
	/**
	 * Unlike setBiosDate, an input rejected by CommonUtil.isValidString leaves any existing
	 * bios_date untouched, so this variant can never clear the field.
	 */
	public void setNotNullBiosDate(String biosDate) {
		if(CommonUtil.isValidString(biosDate)) {
			put("bios_date", biosDate);
		}
	}
	public void setIcon(String icon) {
		put("icon", icon);
	}
	/**
	 * As with setNotNullBiosDate, a rejected icon leaves the current value in place.
	 */
	public void setNotNullIcon(String icon) {
		if(CommonUtil.isValidString(icon)) {
			put("icon", icon);
		}
	}
	public void setLastLoggedUser(String lastLoggedUser) {
		put("last_logged_user", lastLoggedUser);
	}

}
