/*
 * Handles software suites as software records that carry extra suite tables. When the built data
 * object holds SoftwareList, SuiteScanRule and SuiteSoftwares rows, the scan rule and every member
 * row are stamped with the software row's SOFTWAREID so they point to the suite. Deletion removes
 * the software after the parent's delete. When the request is flagged isSuite, loading by id goes
 * through the plain software handler and adds a scan-rule row.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;

import java.util.Iterator;

public class SoftwareSuiteHandler extends SoftwareHandler {
	
	public SoftwareSuiteHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dObj = super.convertToDO(apiRequest);
		// All three tables must be present; otherwise the data object is returned as the parent
		// built it.
		if(dObj.containsTable("SoftwareList") && dObj.containsTable("SuiteScanRule") && dObj.containsTable("SuiteSoftwares")){
			Row swRow = dObj.getFirstRow("SoftwareList");
			Row suiteScanRuleRow = dObj.getFirstRow("SuiteScanRule");
			suiteScanRuleRow.set("SOFTWAREID", swRow.get("SOFTWAREID"));
			dObj.updateRow(suiteScanRuleRow);
			Iterator it = dObj.getRows("SuiteSoftwares");
			while(it.hasNext()){
				Row row = (Row)it.next();
				// Each member row's SUITESOFTWAREID is set to the suite's own software id; with no
				// member rows the loop does nothing.
				row.set("SUITESOFTWAREID", swRow.get("SOFTWAREID"));
				dObj.updateRow(row);
			}
			dObj.updateRow(swRow);
		}
		return dObj;
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		super.handleDelete(entityDO, apiRequest, entityJSON);
		Long swId = apiRequest.inputData.getCurrentEntityID();
		SoftwareAPIUtil.getInstance().deleteSoftware(swId, false);
	}
	
	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		Entity softwareEntity = Entity.getByName("software");
		APIRequest apiReq = APIContext.getAPIRequest();
		// isSuite is a transient flag on the current request; when it is absent or false, the
		// parent's loading is used.
		if(apiReq.getTransientValue("isSuite") != null && (boolean)apiReq.getTransientValue("isSuite")){
			DataObject dataObject = ((SoftwareHandler)softwareEntity.getHandlerInstance()).getEntityDO(id);
			Row row = new Row("SuiteScanRule");
			row.set("SOFTWAREID", id);
			// Adds a SuiteScanRule row for id with RULEVALUE 1 to the data object loaded by the
			// software handler.
			row.set("RULEVALUE", 1L);
			dataObject.addRow(row);
			return  dataObject;
		}
		return super.getEntityDO(id);
	}
}
