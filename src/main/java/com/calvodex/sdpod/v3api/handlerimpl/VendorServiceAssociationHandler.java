/*
 * Admin handler for vendor–service associations stored as ServiceVendor rows, with the remaining
 * behaviour left to AdminEntityHandler. For history it labels a record with the vendor's and
 * service's names, loaded from their entity beans. Deleting an association is refused while a
 * purchase order for that vendor contains that service and its status is neither Canceled nor
 * Closed. Two named operations are passed to VendorServicesUtil to list unassociated services or
 * vendors. Field metadata is relabelled for import requests, and the two service period fields are
 * marked as neither searchable nor sortable.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.cli.config.DataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONObject;

public class VendorServiceAssociationHandler extends AdminEntityHandler {
	public VendorServiceAssociationHandler (Entity entity) {
		super(entity);
	}
	
	@Override
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception{
		// Stays null when the data object has no ServiceVendor table or row.
		String currentValue = null; 
		if (dataObject.containsTable("ServiceVendor")) {
			Row row = dataObject.getRow("ServiceVendor");
			if (row!=null) {
				Long vendorId = (Long) row.get("VENDORID");
				Long serviceId = (Long) row.get("SERVICEINFOID");
				JSONObject vendor = SDPAPIUtil.getEntityBeanObject("vendor", vendorId);
				JSONObject service = SDPAPIUtil.getEntityBeanObject("vendor_service", serviceId);
				// optString gives an empty string for a missing name, so vendor "Acme" and service
				// "Backup" yield "Vendor : Acme - Service : Backup".
				currentValue = "Vendor : "+vendor.optString("name")+" - Service : "+service.optString("name");
			}
		}
		return currentValue;
	}
	
	@Override
	protected void handleDelete(DataObject dataObject,APIRequest apiRequest, EntityBeanObject entityObj) throws DataAccessException, Exception {
		try {
		// Reloads the stored association by the request's id, so the vendor and service ids come
		// from the database rather than from the input.
		DataObject dObj = VendorServicesUtil.getInstance().getAssociatedVendorServiceDO(null, null, entityObj.getLong("id"));
		if (dObj.containsTable("ServiceVendor")) {
			Row row = dObj.getRow("ServiceVendor");
			// Looks for purchase orders of the association's vendor that have an item for the
			// association's service, joined to items and to status by PURCHASEORDERID and
			// STATUSID.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
			sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
			sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
			sql.addSelectColumn(Column.getColumn("POStatus", "STATUSID"));
			Join piJoin = new Join("PurchaseOrder", "PurchaseOrderItem", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, Join.LEFT_JOIN);
			sql.addJoin(piJoin);
			Join psJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN);
			sql.addJoin(psJoin);
			Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "VENDORID"), (Long) row.get("VENDORID"), QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("PurchaseOrderItem", "SERVICEINFOID"), (Long) row.get("SERVICEINFOID"), QueryConstants.EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Canceled", QueryConstants.NOT_EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Closed", QueryConstants.NOT_EQUAL));
			sql.setCriteria(cri);
			DataObject poDO = DataAccessUtil.getInstance().get(sql);
			// Any matching order blocks the delete with error code 4001 on field "id"; only then
			// does the parent delete run.
			if(poDO.containsTable("PurchaseOrder")) {
				throw new SDPAPIException("ae.admin.vendorserviceassociation.deletepoerror", 4001, "id");
			}
			super.handleDelete(dataObject, apiRequest, entityObj);
		}
		} catch (DataException e){
			throw new SDPAPIException("ae.admin.vendorassociation.delete.commonerrormeesage", 4001, "id");
		}
	}
	
	@Override
	public Field getPrimaryField(Entity entity) {
		// Falls back to the "service" field when the entity has no "name" field; null if it has
		// neither.
		Field field = EntityFields.getFieldByName(entity, "name");
		if (field == null) {
			field = EntityFields.getFieldByName(entity, "service");
		}
		return field;		
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		// The first name is compared case-sensitively and the second ignoring case; any other
		// operation goes to the parent handler.
		if(operationName.equals("get_unassociated_services")) {
			return VendorServicesUtil.getInstance().getUnassociatedServicesforVendor(apiRequest);
		}
		else if(operationName.equalsIgnoreCase("get_unassociated_vendors")) {
			return VendorServicesUtil.getInstance().getUnassociatedVendorsforService(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject toReturn = super.getMetaInfoFor(apiRequest);
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		// Only when the input's "for" value is "import", in any case, do the three fields get
		// import-specific display names.
		if(inputJSON!=null && inputJSON.optString("for").equalsIgnoreCase("import")) {
			toReturn.optJSONObject("fields").optJSONObject("comments").put("display_name", SDPAPIUtil.getI18NString("admin.import.service.comments"));
			toReturn.optJSONObject("fields").optJSONObject("service_period_years").put("display_name", SDPAPIUtil.getI18NString("admin.import.service.warranty.years"));
			toReturn.optJSONObject("fields").optJSONObject("service_period_months").put("display_name", SDPAPIUtil.getI18NString("admin.import.service.warranty.months"));
		}
		// Applied to every metadata request, not only imports.
		toReturn.getJSONObject("fields").getJSONObject("service_period_years").put("searchable", false);
		toReturn.getJSONObject("fields").getJSONObject("service_period_months").put("searchable", false);
		toReturn.getJSONObject("fields").getJSONObject("service_period_years").put("sortable", false);
		toReturn.getJSONObject("fields").getJSONObject("service_period_months").put("sortable", false);
		
		return toReturn;
	}
}
