/*
 * Manages edits and conversion of an operational day whose "hours" may be standard shared hours or
 * custom hours of its own. An edit rejects custom hours without an id and queues a DELETE
 * sub-request for old custom hours that will no longer be used. Conversion shares a
 * standard_hours_id transient value between an operational_hour parent request and its
 * sub-requests, and the first standard working day converted records that id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class OperationalDayHandler extends DefaultEntityHandler {
	
	public OperationalDayHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj)throws Exception {
		super.updateDOForEdit(apiRequest, dobj);

		EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		
		// optBoolean treats a missing key as false, so a bean without is_working counts as a
		// non-working day.
		boolean new_isWorking = newBean.optBoolean("is_working");		
		boolean old_isWorking = oldBean.optBoolean("is_working");
		
		boolean old_isStandard = false;
		boolean customToStandard = false;
		
		EntityBeanObject old_OperTime= null;
		EntityBeanObject operTimeObj = null;
		if(old_isWorking) {
			// This assumes any old working day carries an "hours" bean.
			old_OperTime = (EntityBeanObject) oldBean.opt("hours");
			old_isStandard = old_OperTime.optBoolean("is_standard");
		}
		
		if(new_isWorking && old_isWorking) {
			operTimeObj = (EntityBeanObject) newBean.opt("hours");
			boolean new_isStandard = operTimeObj.optBoolean("is_standard");
			Long newOperId = operTimeObj.getId();
			//Both new & old has custom hours but no id
			if(!old_isStandard && !new_isStandard && newOperId == null) {
				throw new SDPAPIException(4001,"hours");
			}
			// Once the check passes, operTimeObj points at the old hours. customToStandard is true
			// only for custom old hours with standard new hours.
			operTimeObj = old_OperTime;
			customToStandard=(!old_isStandard &&new_isStandard);

		}
		
		// Old custom hours are no longer used, so delete them through a sub-request
		if((old_isWorking && !new_isWorking && !old_isStandard) || customToStandard) {
			// The delete is queued in two cases: a working day with custom hours becomes
			// non-working, or custom hours are replaced by standard ones. Standard old hours are
			// never deleted here.
			EntityBeanObject oldOperTime = (EntityBeanObject) oldBean.opt("hours");
			Entity hrOp = Entity.getByName("hours_of_operation");
			InputData inputData = new InputData(hrOp);
			inputData.setEntityId(oldOperTime.getId());
			APIRequest.SubApiRequest subReq = (APIRequest.SubApiRequest) apiRequest.addSubRequest(inputData);
			subReq.operation = EntityOperation.DELETE;
		}

	}


	@Override
	protected  DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
		// The id is looked up first on this request, then on the parent when the parent is an
		// operational_hour request. It is copied onto this request so that later lookups find it
		// directly.
		Object stdID = apiRequest.getTransientValue("standard_hours_id");
		if(stdID == null && apiRequest.isSubRequest()) {
			APIRequest.SubApiRequest cloneApiRequest = (APIRequest.SubApiRequest) apiRequest;
			if(cloneApiRequest!=null && "operational_hour".equals(cloneApiRequest.getParentRequest().entity.getName())) {
				stdID = cloneApiRequest.getParentRequest().getTransientValue("standard_hours_id");
				if(stdID!=null) {
					apiRequest.setTransientValue("standard_hours_id",stdID);
				}
			}
		}
		DataObject dob =  super.convertToDO(apiRequest);
		if(newBean.optBoolean("is_working")) {
			EntityBeanObject hop = (EntityBeanObject) newBean.opt("hours");
			// When is_standard is absent the hours count as standard. Only the first standard
			// working day, seen while no id is recorded, stores its HOURSOFOPERATIONID.
			boolean isStandard =true;
			if(hop.has("is_standard")) {
				isStandard = hop.optBoolean("is_standard");
			} 
		
			if(stdID== null &&isStandard ) {
				Long hopId = dob.getRow("DaysOfOperation").getLong("HOURSOFOPERATIONID");
				apiRequest.setTransientValue("standard_hours_id", hopId);
			}
		}
		
		return dob;
	}
	

}
