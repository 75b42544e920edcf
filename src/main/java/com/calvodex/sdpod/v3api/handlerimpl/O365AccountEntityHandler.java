/*
 * Manages Office 365 account configuration and the scan schedule tied to each tenant. On create
 * and edit, the account row gets the credential id from its credentials row when it has none. When
 * both a start date and a frequency are set, a tenant scan schedule is created and its SCHEDULE_ID
 * is stored on the account. An edit that clears either value removes the schedule instead. Two
 * custom operations, fetch_graphdata and sync_now, go to O365Util. Validation refuses the entity
 * when the Office 365 feature is off in MSP/SCP setups, or when the helpdesk portal is not "it".
 * Written history shows the tenant name and masks client secrets.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.O365AccountBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.setup.util.O365Util;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365AccountEntityHandler extends AdminEntityHandler{

	public O365AccountEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj= super.convertToDO(apiRequest);
		if(dobj != null) {
			Row o365Row=dobj.getFirstRow("O365Account");
			Row o365CredentialRow=dobj.getFirstRow("O365AccountCredentials");
			// The credential id is copied only when both rows exist and the account does not
			// already reference a credential, so an existing link is never overwritten.
			if(o365CredentialRow != null && o365Row != null) {
				if(o365Row.get("O365CREDENTIALID") == null) {
					o365Row.set("O365CREDENTIALID", o365CredentialRow.get("CREDENTIALID"));
					dobj.updateRow(o365Row);
				}
			}
			// A schedule is created only when STARTDATE and FREQUENCY are both non-null and
			// non-empty; both are passed as strings together with the tenant id.
			if(o365Row.get("STARTDATE") != null && !"".equals(o365Row.get("STARTDATE")) && o365Row.get("FREQUENCY") != null && !"".equals(o365Row.get("FREQUENCY"))) {
				String startDate = o365Row.get("STARTDATE").toString();
				String frequency = o365Row.get("FREQUENCY").toString();
				String tenantId = (String) o365Row.get("TENANTID");
				DataObject scheduleDO = O365Util.getInstance().addO365ScanSchedule(tenantId, startDate, frequency);
				// SCHEDULE_ID is taken from the Task_Input table of the returned schedule data; if
				// that is null or lacks the table, the account row is left unchanged.
				if(scheduleDO != null && scheduleDO.containsTable("Task_Input")) {
					o365Row.set("SCHEDULE_ID", scheduleDO.getFirstValue("Task_Input", "SCHEDULE_ID"));
					dobj.updateRow(o365Row);
				}
			}
		}		
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// The base edit update runs first, so the rows examined here already carry the edited
		// values.
		super.updateDOForEdit(apiRequest, dobj);
		if(dobj != null) {
			Row o365Row=dobj.getFirstRow("O365Account");
			Row o365CredentialRow=dobj.getFirstRow("O365AccountCredentials");
			if(o365CredentialRow != null && o365Row != null) {
				if(o365Row.get("O365CREDENTIALID") == null) {
					o365Row.set("O365CREDENTIALID", o365CredentialRow.get("CREDENTIALID"));
					dobj.updateRow(o365Row);
				}
			}
			// The schedule is touched only when the request's O365AccountBean reports that
			// schedule data changed.
			O365AccountBean o365AccountBean = (O365AccountBean) apiRequest.inputData.getCurrentBeanObject();
			Boolean isScheduleDataChange = o365AccountBean.getIsScheduleDataChange();
			if(isScheduleDataChange) {
				if(o365Row.get("STARTDATE") != null && !"".equals(o365Row.get("STARTDATE")) && o365Row.get("FREQUENCY") != null && !"".equals(o365Row.get("FREQUENCY"))) {
					String startDate = o365Row.get("STARTDATE").toString();
					String frequency = o365Row.get("FREQUENCY").toString();
					String tenantId = (String) o365Row.get("TENANTID");
					DataObject scheduleDO = O365Util.getInstance().addO365ScanSchedule(tenantId, startDate, frequency);
					if(scheduleDO != null && scheduleDO.containsTable("Task_Input")) {
						o365Row.set("SCHEDULE_ID", scheduleDO.getFirstValue("Task_Input", "SCHEDULE_ID"));
						dobj.updateRow(o365Row);
					}
				}
				else {
					// An incomplete start date or frequency turns the change into a removal:
					// schedule id and next sync time are cleared, and the schedule named from the
					// tenant id is deleted.
					o365Row.set("SCHEDULE_ID", null);
					o365Row.set("NEXTSYNCTIME", null);
					dobj.updateRow(o365Row);
					O365Util.getInstance().deleteO365ScanSchedule("O365_Tenant_" +(String) o365Row.get("TENANTID"));
				}
			}
		}		
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// Only GET fetch_graphdata and UPDATE sync_now are handled here, and any exception they
		// raise is printed and rethrown as SDPAPIException 4004. Every other request goes to the
		// parent outside the try, so its errors keep their own form.
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		try {
			if(operation == EntityOperation.GET && "fetch_graphdata".equals(operationName)) 
			{
				return O365Util.getInstance().fetchGraphData(apiRequest.entityId,operationName);
			}
			else if(operation == EntityOperation.UPDATE && "sync_now".equals(operationName)) 
			{
				return O365Util.getInstance().syncNow(apiRequest.entityId,operationName);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw new SDPAPIException(4004);
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	public Field getPrimaryField(Entity entityObj) {
		// tenant_name is preferred, with title as the fallback when the entity defines no
		// tenant_name field.
		Field field = EntityFields.getFieldByName(entityObj, ("tenant_name"));
		if (field == null) {
			field = EntityFields.getFieldByName(entityObj, ("title"));
		}
		return field;
	}
	
	@Override
	public String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		{
			// The same tenant_name-then-title choice decides which table and column supply the
			// value.
			Field field = EntityFields.getFieldByName(entityObj, ("tenant_name"));
			if (field == null) {
				field = EntityFields.getFieldByName(entityObj, ("title"));
			}
			Row newRow = dataObject.getRow(field.getTableName());
			return (String) newRow.get(field.getColumnName());
		}
	}
	
	@Override
	public String getReferringColumnName(Field refField) throws Exception {
	    String toReturn= super.getReferringColumnName(refField);
	    // ACCOUNTID is used only when the parent resolves no column and the field is named
	    // domains.
	    if(toReturn == null && "domains".equals(refField.getName())) {
	        toReturn = ("ACCOUNTID");
	    }
	    return toReturn;   
	}
	
	@Override
	protected void validateURL(APIRequest request) throws Exception {
		// In MSP/SCP setups with Office 365 disabled, the request is refused with 4002 before the
		// base validation runs.
		if(ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_OFFICE_365_ENABLED) {
			throw new SDPAPIException(4002);
		}
		else {
			super.validateURL(request);			
		}
		// With MDH set up, only a helpdesk whose portal short name is "it", in any letter case,
		// may use this entity.
		if (MDHSettings.getInstance().isMDHSetup()) {
			String portalShortname = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
			if (!("it").equalsIgnoreCase(portalShortname)) {
				throw new SDPAPIException("sdp.api.exception.unauthorized.for.entity", 4002);
			}
		}	
	}
	
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception{
    	super.transformHistoryJson(historyJson, historyRowData);
    	// optString yields an empty string when tenant_name is missing, so name is still set.
    	if(historyJson.has("o365_account")) {
        	String tenantName = historyJson.getJSONObject("o365_account").optString("tenant_name");
        	historyJson.getJSONObject("o365_account").put("name", tenantName);
        }
        if(historyJson.has("diff")) {
            JSONArray newArray = new JSONArray();
            JSONArray diffJSONArray = historyJson.getJSONArray("diff");
            int diffJSONArrayLength = diffJSONArray.length();
            // Entries keep their order, and only entries whose field name is client_secret get
            // both values replaced with a fixed mask.
            for(int i=0;i<diffJSONArrayLength;i++) {
                JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
                String field = unitJSONObject.getJSONObject("field").optString("name");
                if("client_secret".equals(field)) {
                    unitJSONObject.put("previous_value", "xxxxxxx");
                    unitJSONObject.put("current_value", "xxxxxxx");
                }
                newArray.put(unitJSONObject);
            }
            historyJson.put("diff", newArray);
        }
		return historyJson;
    }
	
}
