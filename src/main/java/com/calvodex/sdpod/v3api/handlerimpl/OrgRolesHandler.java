/*
 * Serves the organization role entity through the partial-data handler. List queries and single
 * gets are narrowed so the DEPT_HEAD and REPORTING_TO role IDs stay hidden. Named filters become
 * criteria objects. A delete first clears backup-group references and unresolved approvals for the
 * role, then the inherited delete runs. A record built for saving gets the role ID copied into its
 * RoleDefinition row, and asset builds refuse authorization.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgRolesHandler extends PartialDataHandler{

	/**
	 * Role IDs kept out of results as a NOT IN list on OrgRoles.ORGROLEID by both query methods
	 * below.
	 */
	private static final long DEPT_HEAD = 1;
	private static final long REPORTING_TO = 2;
	
	public OrgRolesHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
		if (filterBy != null )
		{	
			// "change" leaves out department roles, and "release" leaves out department and user
			// roles. A null filter or any other name falls through to super.
			if ("change".equals(filterBy.optString("name")))
			{
				return RuleParser.getCriteriaObject("associated_entity", "DEPARTMENT", 1);   //No Translation Req.
			}
			else if ("release".equals(filterBy.optString("name")))
			{
				JSONObject crit1 = RuleParser.getCriteriaObject("associated_entity", "DEPARTMENT", 1);   //No Translation Req.
				JSONObject crit2 = RuleParser.getCriteriaObject("associated_entity", "USER", 1);   //No Translation Req.
				// The two criteria are joined with AND, so release applies both conditions
				// together.
				return RuleParser.combine(crit1, crit2, " AND ");
			}
		}
		return super.getCriteriaForFilter(filterBy, module);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// In an asset build no caller is authorized, whatever roles they hold.
		if(ServiceDeskUtil.getInstance().isAssetBuild()) {
			return Boolean.FALSE;
		}else {
			return super.isAuthorized(info, definedRoles,eob, apiRequest);
		}
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		// Hiding is the default: a null input body or a missing include_all_roles key leaves this
		// false. For example, an empty body adds the exclusion, while {"include_all_roles": true}
		// leaves the query unchanged.
		boolean includeAllRoles = false;
		JSONObject inputJson = apiRequest.inputData.getInputJSON();
		if (inputJson != null) {
			includeAllRoles = inputJson.optBoolean("include_all_roles");
		}
		
		Criteria cri = query.getCriteria();
		if (!includeAllRoles)
		{
			Long orgRoleID[] = {DEPT_HEAD,REPORTING_TO};     
			// ANDing keeps any scoping already on the query instead of replacing it.
			if(cri != null)
			{
				cri = cri.and(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),orgRoleID, QueryConstants.NOT_IN));
			}
			else
			{
				cri = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),orgRoleID, QueryConstants.NOT_IN);
			}
			query.setCriteria(cri);
		}
	}
	
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
	{
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		Criteria cri = sql.getCriteria();
		// Unlike the list path, this has no include_all_roles override, so getting ID 1 or 2 finds
		// no row.
		Long orgRoleID[] = {DEPT_HEAD,REPORTING_TO};     
		if(cri != null)
		{
			cri = cri.and(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),orgRoleID, QueryConstants.NOT_IN));
		}
		else
		{
			cri = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),orgRoleID, QueryConstants.NOT_IN);
		}
		sql.setCriteria(cri);
		return sql;
	}
	

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// TechUnavailability rows naming this group role as their backup have BACKUPGROUPROLEID
		// cleared and saved first, so they do not point at the deleted role.
		if("GROUP".equals(entityJSON.getString("associated_entity"))) {
			DataObject dataObject = DataAccessUtil.getInstance().get("TechUnavailability",new Criteria(Column.getColumn("TechUnavailability", "BACKUPGROUPROLEID"),entityJSON.getId(),QueryConstants.EQUAL));   //No Translation Req.
			if(dataObject.containsTable("TechUnavailability")) {
				Iterator itr = dataObject.getRows("TechUnavailability");
				while(itr.hasNext()) {
					Row row = (Row)itr.next();
					row.set("BACKUPGROUPROLEID", null);
					dataObject.updateRow(row);
				}
				ResourcesUtil.getInstance().update(dataObject);
			}
		}
		// The bridge is loaded by class name on each call, and it removes unresolved approvals
		// before the role itself is deleted.
		AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();  //No I18N
		sdpBridge.deleteUnresolvedOrgRoleApprovals(entityJSON.getId());
		
		super.handleDelete(entityDO, apiRequest, entityJSON);	
	}
	
	@Override
	public JSONArray getPartialData(Long[] ids) throws Exception{
		ArrayList<Long> list = new ArrayList<Long>();

	
		// Null entries are dropped in order, so {5, null, 7} becomes {5, 7}. If nothing is left,
		// an empty JSONArray is returned without calling the parent.
		int lenght = ids.length;
		for(int i=0; i<lenght;i++)
		{
			if(ids[i] != null)
			{
				list.add(ids[i]);
			}
		}
		
		Long[] myArray = new Long[list.size()];
		list.toArray(myArray);

		if(list.size() == 0)
		{
			return new JSONArray();
		}
		
		return super.getPartialData(myArray);
	}
	
	protected Criteria getCriteriaForHistoryRecords() {
		
		// History is filtered by stored role names rather than IDs.
		Criteria criteria = new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), new String[]{"$DEPT_HEAD$", "$REPORTING_TO$"}, QueryConstants.NOT_IN);
		return criteria;
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dataObject=super.convertToDO(apiRequest);
		
		// ROLEID is taken from the first OrgRoles.ORGROLEID, tying both rows to one ID. This needs
		// super.convertToDO to have built a RoleDefinition row.
		Row row = dataObject.getRow("RoleDefinition");
		row.set("ROLEID", dataObject.getFirstValue("OrgRoles", "ORGROLEID"));
		
		return dataObject;
	}
}
