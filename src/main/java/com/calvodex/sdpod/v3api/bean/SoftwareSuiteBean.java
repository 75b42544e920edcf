/*
 * Adds suite data to the software reading: the ids of the suite components, which are parsed from
 * suite_components and cached, plus the numeric rule_value.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareSuiteBean extends SoftwareBean{
	ArrayList<Long> componentIds = null;
	public ArrayList<Long> getComponents(){
		if(componentIds != null) 
			return componentIds;
		
		JSONArray components =optJSONArray("suite_components");
		// A missing or empty array leaves the cache null, so the method returns null and parses
		// again on the next call.
		if(components != null && !components.isEmpty()){
			componentIds = new ArrayList<Long>();
			for(Object componentObj : components){
				componentIds.add(((JSONObject)componentObj).getLong("id")); 
			}
		}
		return componentIds;
	}
	
	public Long getRuleValue(){
		return optLong("rule_value");
	}
}
