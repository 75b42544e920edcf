/*
 * Validates implementation-plan requests before handing them to the default validator. Non-GET
 * requests are refused when sample data exists. They are also refused when the plan named by the
 * entity ID is "inactive". A true "sampleEntriesOp" transient value lifts both refusals. On ADD or
 * UPDATE carrying "modules", each module must be supported, and the list is written back into the
 * bean as a JSONArray. On an UPDATE that is neither internal nor an update_slide operation,
 * last_slide is reset to 0.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ImplAssistUtil;

import java.util.Map;

import org.json.JSONArray;

public class ImplPlanValidator extends DefaultEntityValidator {

	public ImplPlanValidator(Entity entity) {
		super(entity);
	}
	
	@Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		EntityOperation operation = req.operation;
		ImplAssistUtil implUtil = ImplAssistUtil.getInstance();
		req.inputData.getInputJSON();
		// A missing transient "operation" becomes an empty string, so isUpdateSlide is false
		// unless the caller set exactly "update_slide".
		String conv = (req.getTransientValue("operation") != null) ? (String)req.getTransientValue("operation") : "";
		Boolean isUpdateSlide = "update_slide".equals(conv);
		Boolean isSampleDataAdded = implUtil.checkIfSampleDataAdded();
		Boolean sampleEntriesOp = (req.getTransientValue("sampleEntriesOp") == null) ? false : (Boolean)req.getTransientValue("sampleEntriesOp") ;
		if(!sampleEntriesOp && isSampleDataAdded && !EntityOperation.GET.equals(operation)) {
    		throw new SDPAPIException("sdp.implementation.disabled", 4002);
    	}
		Long planId = req.entityId;
		// A request may carry no entity ID, so the status check applies only when one is present.
		if(planId!=null) {
			String planStatus = ImplAssistUtil.getInstance().getPlanStatus(planId);
	    	if (!sampleEntriesOp && "inactive".equals(planStatus) && !EntityOperation.GET.equals(operation)) {
	    		throw new SDPAPIException("sdp.implementation.disabled", 4002);
	    	}
		}
		if((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && currentBean.has("modules")) {
    		// modules may arrive as JSON text or as an array; either way it is rebuilt below, and
    		// any element that is not a String makes the cast throw.
    		JSONArray modules = currentBean.get("modules").getClass().equals(String.class) ?new JSONArray(currentBean.getString("modules")):currentBean.getJSONArray("modules");
    		JSONArray supported_modules = new JSONArray();
    		for(Object mdl : modules) {
    			String module = (String) mdl;
        		if(!implUtil.checkIfModuleSupported(module)) {
        			throw new SDPAPIException("impl.api.module.disabled", 4002);
        		}
        		else {
        			supported_modules.put(module);
        		}
    		}
    		currentBean.put("modules", supported_modules);
    	}
		if(EntityOperation.UPDATE.equals(operation)) {
			// External updates move the plan back to its first slide; only an update_slide
			// operation or an internal call keeps the stored slide.
			if(!isUpdateSlide && !req.isInternalCall()) {
				currentBean.put("last_slide", 0);
			}
		}
		return super.validate(diff, currentBean, req);
    }
}
