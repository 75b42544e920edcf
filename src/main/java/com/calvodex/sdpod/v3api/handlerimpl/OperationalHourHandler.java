/*
 * Serves operational hour records through the v3 API, adding checks and query limits on top of the
 * admin handler it extends. handleOperation handles two custom operations, mark_default and
 * get_operational_hours. It runs isAuthorized first and then hands the request to
 * OperationalHourUtil. For mark_default it first loads the stored record into info.oldBean,
 * because isAuthorized reads that bean to refuse base, deleted or special hours. Single-record
 * gets only match standard hours. Lookups for referring fields are narrowed by the special flag,
 * and a few referring fields map to fixed column names.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourHandler extends AdminEntityHandler {
	
	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
	
	public OperationalHourHandler(Entity entity) {
		super(entity);
	}
	
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The parent's verdict is worked out first but only returned when neither check below
		// denies. When authorization is skipped, or the caller is the system user in the API, the
		// method returns true whatever the parent said.
		boolean isAuthorized=super.isAuthorized(info, definedRoles,eob, apiRequest);
		if (!apiRequest.requestPolicy.skipAuthorization && !ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			/*A base, deleted or special operational hour cannot be marked as default.*/
			if(EntityOperation.UPDATE.equals(apiRequest.operation) && "mark_default".equals(info.operationName)) {
				// oldBean is set only by handleOperation, and only when the request carries an
				// entity id. A null bean skips this check.
				EntityBeanObject oldBean=info.oldBean;
				if(oldBean != null && (oldBean.optBoolean("is_base") || oldBean.optBoolean("deleted") || oldBean.optBoolean("is_special"))) {
					return false;
				}
			}
			if(apiRequest.convenienceOperationName != null && "get_operational_hours".equals(apiRequest.convenienceOperationName)) {
				// A user who is not SDAdmin needs at least one of three things: the
				// ViewResourceManagement role, permission to view the projects tab, or access to
				// the release module. A user with none of them is denied.
				if(!apiRequest.isUserInRole("SDAdmin")) { //NO I18N
					// The bridge implementation is loaded by class name, and a new instance is
					// made on every call.
					AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					if(!apiRequest.isUserInRole("ViewResourceManagement") && !sdpBridge.isUserAllowedToViewProjectsTab() && !sdpBridge.toAccessReleaseModule()) { //NO I18N
						return false;						
					}
				}
			}
		}else {
			return true;
		}
		return isAuthorized;
	}
	
	/**
	 * associated_operational_hours only offers non-special hours, and special_operational_hours
	 * only offers special ones. Any other field returns baseCrit as it came, possibly null.
	 * Example: with a null baseCrit and associated_operational_hours, the result is ISSPECIAL =
	 * false on its own.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Criteria returnCrit = baseCrit;
		if("associated_operational_hours".equals(referringField.getName())) { // For Key Based associated_operational_hours
			Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISSPECIAL"), false, QueryConstants.EQUAL);
			returnCrit = returnCrit != null ? returnCrit.and(crit) : crit;
		}
		else if("special_operational_hours".equals(referringField.getName())) { //  For Key Based special_operational_hours
			Criteria crit = new Criteria(Column.getColumn("OperationalHoursDef", "ISSPECIAL"), true , QueryConstants.EQUAL);
			returnCrit = returnCrit != null ? returnCrit.and(crit) : crit;
		}
		return returnCrit;
	}
	
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
	{
		SelectQuery query = super.getSelectQueryForEntityGet(id);
		Criteria crit = query.getCriteria();
		// A single-record get is limited to rows with ISSTANDARD = true. This is ANDed with the
		// parent criteria when they exist, and used alone otherwise.
		Criteria hopCrit = new Criteria(Column.getColumn("HoursOfOperation", "ISSTANDARD"), true, QueryConstants.EQUAL);
		crit = crit == null ? hopCrit : crit.and(hopCrit);
		query.setCriteria(crit);
		return query;
	}
		
	public boolean isSubReqErrorMsgNeeded()
	{
		return true;
	}
	
	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		// associated_operational_hours joins on SPECIALOPERATIONALHOURID, while associated_groups
		// and associated_sites both join on OPERATIONALHOURID. Any other field uses the parent's
		// column.
		if ("associated_operational_hours".equals(refField.getName())) {
			return "SPECIALOPERATIONALHOURID";
		}
		else if ("associated_groups".equals(refField.getName())) {
			return "OPERATIONALHOURID";
		}
		else if ("associated_sites".equals(refField.getName())) {
			return "OPERATIONALHOURID";
		}
		return super.getReferringColumnName(refField);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		AuthInfo info=APIFrameworkUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
		// mark_default is matched ignoring case, but get_operational_hours must match exactly.
		// Anything else goes to the parent handler.
		if("mark_default".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
			EntityBeanObject opHour=null;
			if(apiRequest.entityId != null) {
				// The loaded record becomes info.oldBean so that isAuthorized can see its is_base,
				// deleted and is_special flags. Without an entity id, opHour stays null and that
				// check is skipped.
				opHour=EntityBeanUtil.getTempObject("operational_hour", apiRequest.entityId);
				info.oldBean=opHour;
			}
			if(!isAuthorized(info, null, opHour, apiRequest)) {
				// A denial stops the request with SDPAPIException code 4002, before
				// OperationalHourUtil is reached.
				throw new SDPAPIException(4002);
			}
			return OperationalHourUtil.getInstance().markAsDefault(apiRequest);  
		}
		else if("get_operational_hours".equals(apiRequest.convenienceOperationName)) {
			if(!isAuthorized(info, null, null, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			return OperationalHourUtil.getInstance().getOHDataForSites(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		// For references to site, support_group or region, the value is returned as the name
		// itself, with no lookup.
		if("site".equals(field.getRefEntityName()) || "support_group".equals(field.getRefEntityName()) || "region".equals(field.getRefEntityName())) {
			return value;
		}
		return super.getNameForReferEntity(value, field);
	}
}
