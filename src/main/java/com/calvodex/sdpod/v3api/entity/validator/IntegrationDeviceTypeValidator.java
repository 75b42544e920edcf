/*
 * Validates an integration device type's meta_info before the inherited checks. meta_info is
 * parsed and checked only when the diff is null or contains meta_info, so updates that leave it
 * alone skip the parse. The fields object must be non-empty. Every field needs a non-empty
 * display_name and a display_type, and no two fields may share a display name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationDeviceType;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class IntegrationDeviceTypeValidator extends DefaultEntityValidator {

	public IntegrationDeviceTypeValidator(Entity entity) {
		super(entity);
	}
	
	@Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
    	
    	// The bean must be an IntegrationDeviceType; any other bean type fails the cast.
    	IntegrationDeviceType deviceType = (IntegrationDeviceType)currentBean;
    	
    	// A null diff also triggers the check.
    	if(diff == null || diff.containsKey("meta_info")) {
    		validateMetaInfo(deviceType.getMetaInfo());
    	}
   
    	return super.validate(diff, currentBean, apiRequest);
    }


	private void validateMetaInfo(String metaInfo) throws Exception {
		JSONObject metaInfoJSON = new JSONObject(metaInfo);	
		JSONObject fields = metaInfoJSON.getJSONObject("fields");
		
		// An empty fields object, {}, is rejected with the same error.
		if(fields == null || fields.length() == 0) {
			throw new SDPAPIException("sdp.cmdb.datasync.deviceType.error", 4001, "meta_info");
		}

		HashSet<String> fieldList = new HashSet<>();
		
		for(String key : fields.keySet()) {
			JSONObject field = fields.getJSONObject(key);
			String displayName = field.getString("display_name");
		
			if(displayName == null || displayName.isEmpty()) {
				throw new SDPAPIException("sdp.cmdb.datasync.deviceType.error.display.name.not.provided", new Object[] {key} , 4001, "meta_info");
			}
			
			if(!field.has("display_type")) {
				throw new SDPAPIException("sdp.cmdb.datasync.deviceType.error.display.name.not.provided", new Object[] {displayName} , 4001, "meta_info");
			}
			
			// Duplicates are detected by exact, case-sensitive display name, so Name and name
			// count as distinct.
			if(fieldList.contains(displayName)) {
				throw new SDPAPIException("sdp.cmdb.datasync.deviceType.error.duplicate.display.name", new Object[] {displayName} , 4001, "meta_info");
			}
			
			fieldList.add(displayName);
		}
	}
}
