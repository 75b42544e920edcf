/*
 * Overrides the id and name accessors for processor sub-form records so reads fall back to the
 * caller's default when the key is absent. setName ignores any value that CommonUtil.isValidString
 * rejects, leaving the stored name as it was.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class ComputerProcessorBean extends AssetSubFormBean {

	private static final Logger LOGGER = Logger.getLogger(ComputerProcessorBean.class.getName());


	@Override
	public Long fetchID(Long alt) {
		if(has("id")) {
			return optLongObject("id", alt);
		}
		return alt;
	}
	@Override
	public String fetchName(String alt) {
		if(hasName()) {
			return optString("name", alt);
		}
		return alt;
	}
	@Override
	public Boolean hasName() {
		return has("name");
	}
	@Override
	public void setName(String name) {
		if(CommonUtil.isValidString(name)) {
			put("name", name);
		}
	}

}
