/*
 * Validates tour entries by language before default processing. The language must be one of the
 * selected languages, and it must be en_US unless localization is supported. An add fails when a
 * tour_detail in the SSP module already uses that language. An update that is not an internal call
 * requires the SDAdmin role.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourEntityValidator extends  DefaultEntityValidator {

	public TourEntityValidator(Entity entity) {
		super(entity);
	}
	
	@Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception 
    {
    	String lang;
    	// Keys of the selected languages, which the bean's language must be among. getString
    	// throws if the bean has no language.
    	Set keys = ServiceDeskUtil.getInstance().getSelectedLanguages().keySet();
    	lang = newBean.getString("language");
    	APIRequest apirequest = APIContext.getAPIRequest();
    	// Two conditions must both hold: the language is en_US or localization is supported, and
    	// the language is selected. For example, fr_FR with localization off fails even if it is
    	// selected.
    	if(!(lang.equals("en_US")||(ResourcesUtil.getInstance().isLocalizationSupported())) || !(keys.contains(lang))){
    		throw new SDPAPIException("api.invalid.input", 4001, "language");
    	}
    	if(apirequest.operation.equals(EntityOperation.ADD)){
			// Builds a list query for tour_detail where module is SSP and language equals the
			// requested one. Any match means the language already has a tour.
			JSONObject listInfo = new JSONObject();
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "module");
			searchCriteria.put("condition", "is");
			searchCriteria.put("values", "SSP");
			JSONArray child_cri = new JSONArray();
			child_cri.put(new JSONObject().put("field", "language").put("condition", "=").put("value", lang).put("logical_operator", "AND"));		
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);
			APIResult apiresult = SDPAPIUtil.invokeListAPICall("tour_detail", listInfo, null, null, false, false).result;
    		// Only the tour_details array of the result is read, and a non-empty array rejects the
    		// add.
    		JSONArray tours = apiresult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details");
    		if(tours.length() > 0){
    			throw new SDPAPIException("api.invalid.input", 4001, "language");
    		}
    	}
    	if(apirequest.operation.equals(EntityOperation.UPDATE)){
    		// Internal calls skip the role check, while external edits need SDAdmin and fail with
    		// 4002 otherwise.
    		if(!apirequest.isInternalCall()){
    			boolean isSDAdmin = MDHUsers.getInstance().isUserContainsRole("SDAdmin");
    			if(!isSDAdmin){
    				throw new SDPAPIException("sdp.api.exception.unauthorized.for.edit", 4002);
    			}
    		}
    	}
    	// Default preprocessing runs only after all of these checks pass.
    	super.validateAndPreProcess(oldBean, newBean);
    }

}
