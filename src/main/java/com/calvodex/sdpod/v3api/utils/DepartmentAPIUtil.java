/*
 * Reads department details as JSON, taking them from the department LRU cache or else from the
 * department entity handler. It uses them to build a display name with the site, to report active
 * or deleted state and site id, and to decide whether a user may use the department. Most methods
 * go through getDepartmentJSON, so an unknown department reaches each of them as null JSON, but
 * they differ in what they return for it. isDeptHead instead builds a cached head-to-department
 * map from DepartmentDefinition.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class DepartmentAPIUtil {
	
	protected static final Logger LOGGER = Logger.getLogger(DepartmentAPIUtil.class.getName());
	private static DepartmentAPIUtil util = null;
	
	public static DepartmentAPIUtil getInstance() {
		if(util == null) {
			util = new DepartmentAPIUtil();
		}
		return util;
	}

	/**
	 * The cache name is the department entity's cache key plus "_MAP", and the lookup key is the
	 * department id; on a miss, the handler's partial data is returned.
	 */
	public JSONObject getDepartmentJSON(Long deptId) throws Exception {
		JSONObject deptJSON = (JSONObject) CacheUtil.getFromLRUCache(Entity.getByName("department").getCacheKey()+"_MAP", deptId);
		if(deptJSON == null) {
			APIHandler deptHandler = Entity.getByName("department").getHandlerInstance();
			deptJSON = ((PreDefaultEntityHandler) deptHandler).getPartialData(deptId);
		}
		return deptJSON;
	}
	
	/**
	 * Builds "<department name>, <site name>", e.g. "Finance, Austin", taking the site name from
	 * the JSON when present, else looking it up by site id. An unknown department gives "", and a
	 * department with no site object gives just its name.
	 */
	public String getDepartmentSiteName(Long deptId) throws Exception {
		String toReturn = "";
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON == null) {
			return toReturn;
		}
		toReturn = deptJSON.optString("name");
		JSONObject siteJSON = deptJSON.optJSONObject("site");
		if(siteJSON != null) {
			if(siteJSON.has("name")) {
                toReturn = toReturn+", "+siteJSON.optString("name");
			}
			else if(siteJSON.has("id")) {
                toReturn = toReturn+", "+ServiceDeskUtil.getInstance().getSiteName(siteJSON.optLong("id"));
			}
		}
		return toReturn;
	}
	
	/**
	 * An unknown department gives null from isActiveDepartment, which Boolean.TRUE.equals treats
	 * as false, so it is rejected like an inactive one. A userId of 0 means the current user.
	 * Users without restricted asset access are allowed; restricted users are allowed only when
	 * the department's site id is a key in their site map.
	 */
	public boolean isUserAllowedForDepartment(Long userId, Long deptId) throws Exception {
		if(Boolean.TRUE.equals(isActiveDepartment(deptId))) {
			userId = userId != 0 ? userId : ServiceDeskUtil.getInstance().getUserId();
			if(ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
				JSONObject deptJSON = getDepartmentJSON(deptId);
				if(deptJSON != null) {
					JSONObject siteJSON = deptJSON.optJSONObject("site");
					if(siteJSON != null) {
						Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
						Long siteId = siteJSON.optLong("id");
						if(siteId != null && siteDetails.containsKey(siteId)) {
							return true;
						}
					}
				}
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the department is not found, otherwise the inverse of its "deleted" flag;
	 * a missing flag reads as false, so the department counts as active.
	 */
	public Boolean isActiveDepartment(Long deptId) throws Exception {
		Boolean isActive = null;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON != null) {
			isActive = !deptJSON.optBoolean("deleted");
		}
		return isActive == null ? null : isActive;
	}
	
	public String getDepartmentNameFromLRUCache(Long deptId) throws Exception {
		String deptName = null;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON != null) {
			deptName = deptJSON.optString("name");
		}
		return deptName;
	}
	
	/**
	 * Returns false only when the key is present, is not JSON null, and holds an object with an
	 * "id" entry; e.g. {"id":5} gives false, while a plain string or {} gives true.
	 */
	public boolean isNull(EntityBeanObject eob, String key){
		if(eob.has(key)){
			if(eob.get(key)!=null && !JSONObject.NULL.equals(eob.get(key))){
				if(eob.optJSONObject(key)!=null){
					JSONObject keyObj = eob.getJSONObject(key);
					if(keyObj.has("id") && keyObj.get("id")!=null){
						return false;
					}else{
						return true;
					}
				}else{
					return true;
				}
			}else{
				return true;
			}
		}
		return true;
	}
	
	/**
	 * A null id returns null without a lookup; a site object lacking "id" yields 0 here through
	 * optLong, whereas getSite returns null in that case.
	 */
	public Long getSiteDepartment(Long deptid) throws Exception {
		Long siteId = null;
		if(deptid == null) {
			return siteId;
		}
		JSONObject deptJSON = getDepartmentJSON(deptid);
		if(deptJSON != null) {
			JSONObject siteJSON = deptJSON.optJSONObject("site");
			if(siteJSON != null) {
				siteId = siteJSON.optLong("id");
			}
		}
		return siteId;
	}
	
	/**
	 * With a department, the bean gets that department and, when changeAssetSite is true, the
	 * department's site; without one, only the state is set.
	 */
	public JSONObject getInputDataForPendingAssociations(Long deptId, Long stateId, Boolean changeAssetSite) throws Exception {
		AssetBean assetBean = (AssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName("asset_asset"));
		if(deptId != null) {
			assetBean.setDepartmentID(deptId);
			if(changeAssetSite) {
				assetBean.setSiteID(getSiteDepartment(deptId));
			}
		}
		else {
			assetBean.setState(stateId);
		}
		return assetBean;
    } 
	
	public Long getSite(Long deptId) throws Exception {
		Long siteId = null;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON != null) {
			JSONObject siteJSON = deptJSON.optJSONObject("site");
			if(siteJSON != null && siteJSON.has("id")) {
				siteId = siteJSON.getLong("id");
			}
		}
		return siteId;
	}
	
	/**
	 * Unlike isActiveDepartment, an unknown department gives false rather than null.
	 */
	public Boolean isInActiveDepartment(Long deptId) throws Exception {
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON != null) {
			return deptJSON.optBoolean("deleted");
		}
		return false;
	}
	
	/**
	 * Only whether the user id is a key matters; if a user heads several departments, the map
	 * keeps the last department read, which leaves the result unchanged.
	 */
	public Boolean isDeptHead(Long userId) throws Exception {
		// department head id -> department id, cached until DepartmentDefinition changes
		HashMap deptHM = (HashMap) CacheUtil.getFromCache("DEPARTMENT_HEAD_TO_DEPTID");
		if(deptHM == null){
			deptHM = new HashMap();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
			sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTHEADID"));
			sql.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTHEADID"),null,QueryConstants.NOT_EQUAL));
			DataObject deptDO = DataAccessUtil.getInstance().get(sql);
			if(deptDO!=null && !deptDO.isEmpty() && deptDO.containsTable("DepartmentDefinition")){
				Iterator itr = deptDO.getRows("DepartmentDefinition");
				while(itr.hasNext()){
					Row r = (Row) itr.next();
					Long deptId = r.getLong("DEPTID");
					Long user_Id = r.getLong("DEPTHEADID");
					deptHM.put(user_Id, deptId);
				}
			}
			ArrayList dependentTables = new ArrayList();
			dependentTables.add("DepartmentDefinition");
			CacheUtil.addToCache("DEPARTMENT_HEAD_TO_DEPTID", deptHM, dependentTables);
		}
		if(deptHM.get(userId)!=null){
			return true;
		}
		return false;
	}
}
