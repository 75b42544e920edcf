/*
 * Adjusts a note's last-updated audit fields before it is saved, once the inherited pre-save
 * workflow steps have run. If a business rule applied in this request changed the description, the
 * note is attributed to the system user and last_updated_by is removed from the tracked keys.
 * Otherwise both audit fields are removed from the bean, unless this is an update whose own
 * changes include the description.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

public class NoteWorkFlowListener extends ExtendedEntityWorkFlowListener{
	
	@Override
	protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
		super.procedureTrailingToPreDBFlows(event);
		NotesBean bean = (NotesBean) event.new_beanobj;
		boolean isContentModifiedInBR=false;
		
		WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
		if( bean != null && workFlowTransientObject.currentWorkFlowOperationInfo!=null) {
			// Only the differences made by business rules are read, not those in the caller's
			// input.
			Map<String, FieldDiff> fieldDiffMap=workFlowTransientObject.currentWorkFlowOperationInfo.getDifferingValuesForAppliedWorkFlow(WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
			if(fieldDiffMap!=null &&  !fieldDiffMap.isEmpty() && fieldDiffMap.containsKey("description")) {
				isContentModifiedInBR=true ;
				bean.setLastUpdatedBy(ServiceDeskUtil.getInstance().getSystemUser());
				bean.getTrackedJSONKeys().remove("last_updated_by");
			}
		}	
		Map<String, FieldDiff> fieldDiff = event.differingValues;
		// For example, an ADD, or an UPDATE with no description diff, loses both fields. An UPDATE
		// whose diff contains the description keeps them.
		if( bean != null && !isContentModifiedInBR && ((!event.getType().equals(EventType.UPDATE) || (fieldDiff == null || !fieldDiff.containsKey("description"))))) {
			bean.remove("last_updated_by");
			bean.remove("last_updated_time");
		}
	}

}
