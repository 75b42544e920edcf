/*
 * Reads software fields from the underlying JSON entity: its name, its type object, the
 * manufacturer id taken from a nested reference, and a compliance flag derived from the type's
 * name.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class SoftwareBean extends EntityBeanObject{

	public String getName(){
		return optString("name");
		
	}

	public Long getIDForRefEntity(String entity){
		EntityBeanObject refereEntity = getEntityBeanObject(entity);
		if(refereEntity != null && !refereEntity.isEmpty()){
			return refereEntity.optLong("id");
		}
		return null;
	}
	public Long getManufacturerId(){
		return getIDForRefEntity("manufacturer");
	}

	public JSONObject getType(){
		return optJSONObject("type");
	}

	public Boolean isComplianceEnabled(){
		JSONObject swType=getType();
		// The flag is true only when type.name equals "Managed"; getString throws when the type
		// object has no name key.
		if(swType!=null&&swType.getString("name").equals("Managed")){
			return true;
		}
		return false;
	}
	
	
	
	
}
