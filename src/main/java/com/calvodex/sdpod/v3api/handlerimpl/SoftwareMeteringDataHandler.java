/*
 * Limits API reads of software metering records to resources the caller may see, and gates access
 * to the entity on the Assets module. The scoping method left-joins the metering table through
 * software info and system info to the resource table, adds site criteria for restricted users,
 * then ANDs a resource-state filter onto the query. Authorization runs the parent check first and
 * applies the module and role tests only when that check passes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class SoftwareMeteringDataHandler extends DefaultEntityHandler {
	
	public SoftwareMeteringDataHandler(Entity entity){
		super(entity);
	}
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// These joins must come first, because the state filter below refers to the Resources
		// table, which the query reaches only through SoftwareInfo and SystemInfo.
		query.addJoin(new Join("SWMeteringData","SoftwareInfo",new String []{"SOFTWAREINFOID"},new String[]{"SOFTWAREINFOID"},Join.LEFT_JOIN));
		query.addJoin(new Join("SoftwareInfo","SystemInfo",new String []{"WORKSTATIONID"},new String[]{"WORKSTATIONID"},Join.LEFT_JOIN));
		query.addJoin(new Join("SystemInfo","Resources",new String []{"WORKSTATIONID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
		}
		// Exclude resources in disposed or expired states
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates().toArray(new Long[]{}), QueryConstants.NOT_IN);
		// ANDs onto any existing criteria instead of replacing it, so the site criteria added
		// above still applies.
		cri = query.getCriteria()!=null?query.getCriteria().and(cri):cri;
		query.setCriteria(cri);
	}
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isAuthorized =  super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(!isAuthorized) {
			return isAuthorized;
		}
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			return false;
		}
		// Under restricted access, holding either role is enough; a user with neither role is
		// denied.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewSoftware")) {
			return false;
		}
		return isAuthorized;
	}
}
