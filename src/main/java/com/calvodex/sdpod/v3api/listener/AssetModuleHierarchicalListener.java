/*
 * Adds booking and report upkeep for asset product types on top of the base hierarchical-module
 * handling. After any event except a delete, SDModuleUtil.resetSDModule is called with the type's
 * name. An add copies booking fields from the parent, and an update whose diff includes "fields"
 * adds or deletes booking fields. A delete is passed to the base class only when fetchIsDefault
 * fails isValidBoolean; otherwise replenishment cleanup for hidden types runs for the entity id.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.AssetReplenishmentUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetModuleHierarchicalListener extends HierarchicalModuleListener {
	private static final Logger LOGGER = Logger.getLogger(AssetModuleHierarchicalListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		// The name comes from the new bean, so this step is skipped for deletes.
		if(!type.equals(EventType.DELETE)) {
			EntityBeanObject entityBeanObject = event.new_beanobj;
			String name = entityBeanObject.getString("name");
			SDModuleUtil.resetSDModule(name);
		}
		if (EventType.ADD.equals(type)) {
			AssetBookingUtil.getInstance().addBookingFieldsFromParent(event.new_beanobj);
		}
		if (EventType.UPDATE.equals(type)) {
			Map<String, FieldDiff> differingValues = event.differingValues;
			JSONObject newJson = event.new_beanobj;
			// optLong yields 0 when the new bean has no id.
			Long productTypeId = newJson.optLong("id");
			if (differingValues != null && differingValues.containsKey("fields")) {
				AssetBookingUtil.getInstance().addOrDeleteBookingFields(productTypeId, differingValues);
			}
		}
		if (EventType.DELETE.equals(type)) {
			AssetModuleBean productTypeBeanObject = (AssetModuleBean) event.old_ro_beanobj;
			// If the old bean fails this check, a delete does nothing more and the base class is
			// not called.
			if (CommonUtil.isValidEntityBeanObject(productTypeBeanObject)) {
				if (!CommonUtil.isValidBoolean(productTypeBeanObject.fetchIsDefault(null))) {
					super.afterDBEvent(event);
				} else {
					AssetReplenishmentUtil.getInstance().handleProdTypeDeletionOfHiddenTypesForReplenishments(event.request.entityId);
				}
			}
		} else {
			// Every event except a delete reaches the base handling.
			super.afterDBEvent(event);
		}
	}
	
	@Override
	protected void addEntriesForReport(EntityBeanObject ebo) throws Exception {
		super.addEntriesForReport(ebo);
		addMatricReportForProductType(ebo);
	}

	private void addMatricReportForProductType(EntityBeanObject ebo) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row reportModuleMapping = new Row("ReportModuleMapping");
		reportModuleMapping.set("TYPE_ID", Long.valueOf(ReportAPI.getInstance().getReportType("Matrix Reports")));
		// Looks up the Report_Modules row whose ENTITY_NAME equals the type's name and uses its
		// MODULE_ID for the mapping.
		Long moduleId = DataAccessUtil.getInstance().get("Report_Modules", new Criteria(new Column("Report_Modules", "ENTITY_NAME"), ebo.getString("name"), QueryConstants.EQUAL)).getRow("Report_Modules").getLong("MODULE_ID");
		reportModuleMapping.set("MODULE_ID", moduleId);
		dObj.addRow(reportModuleMapping);
		ResourcesUtil.getInstance().add(dObj);
	}	
}
