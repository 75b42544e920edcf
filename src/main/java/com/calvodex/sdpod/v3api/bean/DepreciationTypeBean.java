/*
 * Resolves a depreciation type's id and name from each other. fetchID uses the stored id and
 * otherwise looks the id up by the stored name through DepreciationTypeDOUtil, while fetchName
 * does the reverse. optID and optName read only the stored JSON.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DepreciationTypeDOUtil;

import java.util.logging.Logger;

public class DepreciationTypeBean extends EntityBeanObject {

	private static final Logger LOGGER = Logger.getLogger(DepreciationTypeBean.class.getName());


	public Long fetchID(Long alt) {
		Long id = null;
		if(has("id")) {
			return optLongObject("id", alt);
		}
		
		// optName reads only the stored name, so this lookup never calls back into fetchName.
		String name = optName(null);
		
		id = DepreciationTypeDOUtil.getInstance().getDepreciationTypeID(name);
		if(CommonUtil.isValidLong(id)) {
			return id;
		}
		return alt;
	}
	
	public Long optID(Long alt) {
		if(has("id")) {
			return optLongObject("id", alt);
		}
		return alt;
	}
	
	public String fetchName(String alt) {
		String name = null;
		
		if(has("name")) {
			return optString("name", alt);
		}
		
		// optID is used here rather than fetchID so fetchName and fetchID never call each other.
		Long id = optID(null);
		
		name = DepreciationTypeDOUtil.getInstance().getDepreciationTypeName(id);
		
		if(CommonUtil.isValidString(name)) {
			return name;
		}
		
		return alt;
	}

	public String optName(String alt) {
		if(has("name")) {
			return optString("name", alt);
		}
		return alt;
	}
	
	public String getName() {
		return optString("name");
	}

	public void setName(String name) {
		if(CommonUtil.isValidString(name)) {
			put("name", name);
		}
	}

}
