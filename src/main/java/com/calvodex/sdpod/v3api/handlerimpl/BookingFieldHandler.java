/*
 * Serves booking fields: per product type, the fields offered for bookings. Partial data is
 * enriched with a localized display name and the product type bean. The convenience operation
 * "get_values" returns field values only while booking is enabled. References to product types are
 * narrowed to Asset or Component resource types. History is recorded only for edits, and each diff
 * gains product type and display key entries. Authorization denies everything in an asset build
 * and denies updates under restricted access.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;

public class BookingFieldHandler extends CachedEntityHandler{


	public BookingFieldHandler(Entity entity){
        super(entity);
    }
	
	/**
	 * The display field is resolved from product type id, group name and field name. If it is not
	 * found, the display name stays null.
	 */
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception{
		EntityBeanObject beanObj = super.getPartialData(id);
		BookingFieldBean bean = (BookingFieldBean)beanObj;
		Field f = AssetBookingUtil.getInstance().getFieldDetailsToDisplay(bean.getProductTypeId(),bean.getGroupName(),bean.getFieldName());
		String displayName = null; 
		if(f != null) {
			displayName = SDPAPIUtil.getI18NString(f.getDisplayValue());
		}
		// A failure loading the product type is only logged, so the display name is still set and
		// the bean is still returned.
		try {
			AssetModuleBean productTypeBean = null;
			// Without a product type id, the product type is explicitly set to null.
			if (bean.getProductTypeId() != null) {
				AssetModuleHandler assetHandler = (AssetModuleHandler) EntityLocator.getEntityHandler(Entity.getByName("asset_module"));
				productTypeBean = (AssetModuleBean)assetHandler.getPartialData(bean.getProductTypeId());
			}
			bean.setProductType(productTypeBean);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception on getting bookingfield partialdata: ",e);
		}
		bean.setDisplayName(displayName);
		return beanObj;
	}
	
	/**
	 * After a base approval, an asset build denies every operation, while restricted access denies
	 * only UPDATE, judged by the original operation in the auth info.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		EntityOperation operation = info.originalEntityOperation;
		if (isAuthorized) {
			if (ServiceDeskUtil.getInstance().isAssetBuild()) {
				isAuthorized = false;
			}
			if (operation == EntityOperation.UPDATE && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				isAuthorized = false;
			}
		}
		return isAuthorized;
	}


	@Override
	public APIResult handleOperation  (APIRequest apiRequest) throws Exception {
		
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		
		// Settings are read for every request inside the try, so a failure reading them turns any
		// operation into error 4004.
		try{
			BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
			// Only GET with "get_values" is handled here; anything else falls through to the base
			// handler. With booking disabled, the request fails with code 4007.
			if (operation == EntityOperation.GET  && "get_values".equals(operationName)) {
				if (!settings.isBookingEnabled()) {
					throw new SDPAPIException("booking.operations.restrict", 4007, "get_values");
				}				
				ListResponse fields = AssetBookingUtil.getInstance().getBookingFieldValues(apiRequest);
				AssetModuleAPIUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest, "Get Values", true);
				return new APIResult(fields);
			}

		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"Exception while invoking booking operation - getFieldvalues : ", ex);

			// SDPAPIExceptions such as the 4007 rejection pass through unchanged; any other
			// exception is replaced by code 4004.
			if (ex instanceof SDPAPIException) 
				throw ex;
			else 
				throw new SDPAPIException(4004);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Only "edit" produces history; every other operation returns null and records nothing.
        if("edit".equals(operation)){
			return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean); 
		}
		return null;
    }

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if(referEnt.getName().equals("asset_module")){
			// comparator 8 matches any of the listed types; join type 1 keeps rows without a resource type, 2 requires one
			Criteria productTypeCri = QueryUtil.getCriteria("ResourceType", "TYPE", new String[] {"Asset","Component"}, 8);
			// When a booking field is being created over POST, a null TYPE is also accepted. For
			// example, a new field may reference a product type with no resource type, while other
			// requests require one.
			if(apiRequest!=null && apiRequest.entity != null && apiRequest.operation != null && "booking_field".equals(apiRequest.entity.getName()) && "post".equals(apiRequest.operation.getHttpMethod())){
				productTypeCri = productTypeCri.or(QueryUtil.getCriteria("ResourceType", "TYPE", null, 0));
				joins.add(QueryUtil.getJoin("ComponentType","ResourceType", "RESOURCETYPEID","RESOURCETYPEID", 1));
			}
			else{
				joins.add(QueryUtil.getJoin("ComponentType","ResourceType", "RESOURCETYPEID","RESOURCETYPEID", 2));	
			}
			// The resource-type restriction is merged with, not substituted for, the base
			// criteria.
			cri = SDPAPIUtil.mergeCriteria(cri, productTypeCri);
		}
		return cri;
	}


	
	@Override
    protected List<FieldDiff>  getDiff( DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
		// Extra entries are added only when the base diff has changes. display_key is appended
		// even when newdo is null, in which case its value is null.
		if(historyDiffValues != null && !historyDiffValues.isEmpty()){
			Field f =null;
			if(newdo != null){
				Long productTypeId = newdo.getRow("BookingField").getLong("PRODUCTTYPEID");
				String group = newdo.getRow("BookingField").getString("GROUP_NAME");
				String field = newdo.getRow("BookingField").getString("FIELD_NAME");
				f= AssetBookingUtil.getInstance().getFieldDetailsToDisplay(productTypeId, group, field);
				historyDiffValues.add(new FieldDiff("product_type_display_name", null, AssetApiUtil.getProductType(productTypeId)));
			}
			String display_key=null;
			if(f!= null) {
				display_key = f.getDisplayKey();
			}
			historyDiffValues.add(new FieldDiff("display_key", null, display_key));
		}
        return historyDiffValues;
    }
	
	/**
	 * History of adds and deletes is keyed by the identifier field's name.
	 */
	protected String getColNameValueForHisDiffAddDelOper(Entity entityObj) {
		return entityObj.getIdentifierField().getName();
	}
	
	/**
	 * Builds the label "Display key : ... - Display name : ...". A set COLUMNID is looked up in
	 * ColumnAliases; otherwise the label comes from product type, group and field. The result is
	 * null when the BookingField table or row is absent or the field is not resolved.
	 */
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		String currentValue = null;
		if(dataObject.containsTable("BookingField")) {
			Row row = dataObject.getRow("BookingField");
			if (row != null) {
				Long fieldId = row.getLong("COLUMNID");
				if (fieldId != null) {
					Criteria additonalFieldCri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldId, QueryConstants.EQUAL);
					Row addFieldRow = DataAccessUtil.getInstance().get("ColumnAliases",additonalFieldCri).getRow("ColumnAliases");
					currentValue = "Display key : "+addFieldRow.getString("ALIASNAME")+" - Display name : "+ addFieldRow.getString("ALIASNAME");
				} else {
					String group = row.getString("GROUP_NAME");
					String field = row.getString("FIELD_NAME");
					Long productTypeId = row.getLong("PRODUCTTYPEID");
					Field f = AssetBookingUtil.getInstance().getFieldDetailsToDisplay(productTypeId,group,field);
					if(f != null) {
						currentValue = "Display key : "+f.getDisplayKey()+" - Display name : "+ f.getDisplayValue();
					}
				}
			}
		}
		return currentValue;
	}

	/**
	 * The identifier field also serves as the primary field.
	 */
	@Override
	public Field getPrimaryField(Entity entity) {
		return entity.getIdentifierField();
	}
}
