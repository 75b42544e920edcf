/*
 * Guards writes to answers that belong to an implementation plan, and then hands off to the
 * default validation. It first loads the parent plan's MODULES column. It then rejects any non-GET
 * request while sample data is present, or while the plan status is anything other than "ongoing".
 * For ADD and UPDATE, the answer's module must also be supported, and must either be listed in the
 * plan's modules or be "General".
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ImplAssistUtil;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;

public class ImplPlanAnswerValidator extends DefaultEntityValidator {

	public ImplPlanAnswerValidator(Entity entity) {
		super(entity);
	}
	
	@Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		EntityOperation operation = req.operation;
		// The plan ID is taken from the navigation parent, so the answer is addressed beneath its
		// plan.
		Long planID = req.navigationInfo.getParentId();
		ImplAssistUtil implUtil = ImplAssistUtil.getInstance();
		
		Criteria crit = new Criteria(new Column("ImplementationPlan", "ID"), planID, QueryConstants.EQUAL);
		DataObject modulesDO = implUtil.getTableDataObject("ImplementationPlan", new JSONArray(Arrays.asList("ID", "MODULES")), crit, null, null);
		Row mod_row = modulesDO.getFirstRow("ImplementationPlan");
		// MODULES holds JSON array text, so it is parsed here; for example, ["incident","change"]
		// lets module "change" pass the membership check below.
		JSONArray plan_modules = new JSONArray(mod_row.get("MODULES").toString());
		
		Boolean isSampleDataAdded = implUtil.checkIfSampleDataAdded();
		if(isSampleDataAdded && !EntityOperation.GET.equals(operation)) {
    		throw new SDPAPIException("sdp.implementation.disabled", 4002);
    	}
		
		String planStatus = ImplAssistUtil.getInstance().getPlanStatus(planID);
    	// Any status other than "ongoing", including a null status, blocks writes here.
    	if (!"ongoing".equals(planStatus) && !EntityOperation.GET.equals(operation)) {
    		throw new SDPAPIException("sdp.implementation.inactive", 4002);
    	}
    	if(EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation) ) {
    		String module = currentBean.getString("module");
    		if(!implUtil.checkIfModuleSupported(module)) {
    			throw new SDPAPIException("impl.api.module.disabled", 4002);
    		}
    		// "General" is accepted even when the plan's module list does not contain it.
    		if(!plan_modules.toList().contains(module) && !"General".equals(module)) {
    			throw new SDPAPIException("impl.api.module.choose", 4002);
    		}
    	}
		
        
		return super.validate(diff, currentBean, req);
    }
}
