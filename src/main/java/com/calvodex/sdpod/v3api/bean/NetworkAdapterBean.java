/*
 * Reads network adapter values from the underlying JSON by fixed key. Each fetch method returns
 * the stored value when its key is present and the caller's fallback otherwise, and each has
 * method reports whether the key exists.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

public class NetworkAdapterBean extends AssetSubFormBean {

	private static final Logger LOGGER = Logger.getLogger(NetworkAdapterBean.class.getName());

	@Override
	public Long fetchID(Long alt) {
		// A present id that optLongObject cannot convert to a long still yields alt.
		if(this.has("id")) {
			return this.optLongObject("id", alt);
		}
		return alt;
	}

	@Override
	public String fetchName(String alt) {
		if(this.hasName()) {
			return this.optString("name", alt);
		}
		return alt;
	}

	@Override
	public Boolean hasName() {
		return this.has("name");
	}

	public String fetchIpAddress(String alt) {
		if(this.hasIpAddress()) {
			return this.optString("ip_address", alt);
		}
		return alt;
	}

	public Boolean hasIpAddress() {
		return this.has("ip_address");
	}

	public Boolean fetchIsDhcp(Boolean alt) {
		if(this.hasIsDhcp()) {
			return this.optBooleanObject("is_dhcp", alt);
		}
		return alt;
	}

	public Boolean hasIsDhcp() {
		return this.has("is_dhcp");
	}

	public String fetchMacAddress(String alt) {
		if(this.hasMacAddress()) {
			return this.optString("mac_address", alt);
		}
		return alt;
	}

	public Boolean hasMacAddress() {
		return this.has("mac_address");
	}

}
