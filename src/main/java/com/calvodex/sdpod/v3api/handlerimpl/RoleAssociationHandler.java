/*
 * Customizes the generic admin handling for the role-to-user association entities: region, site,
 * department, organization and support group. It writes its own audit rows, which record only the
 * user change for each role. It limits support-group associations for non-SDAdmin users with a
 * site-scoped join on QueueDefinition. It also routes two convenience operations to
 * RoleAssociationUtil and recomputes totals for grouped support-group lists. handleSortField
 * stores the grouped query as a transient request value that getMetrics reads later, so sort
 * handling must run before metrics for the total to be replaced.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RoleAssociationHandler extends AdminEntityHandler {

	public RoleAssociationHandler(Entity entity) {
		super(entity);
	}

	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(RoleAssociationHandler.class.getName());

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{

		//operation : entityname_operation_roleid

		String entityName = entity.getName().substring(0, entity.getName().indexOf("_role_association")); //no i18n
		// The prefix before "_role_association" is the audited entity, e.g.
		// "site_role_association" gives "site". Organization entries are audited as
		// "organization_detail", which also makes the delete and edit branches skip the entity
		// lookup.
		entityName = entityName.equals("organization") ? "organization_detail" : entityName; //no i18n
		Row historyRow = new Row("AdminAuditHistory"); //No I18N
		Row historyDiffRow = new Row("AdminAuditHistoryDiff"); //No I18N

		historyRow.set("ENTITY", entityName); //No I18N
		// The default of 1 stays as ENTITYID for organization deletes and edits. -1 marks a bean
		// that lacks its entity object.
		long entityID = 1;
		// Zero means no user on that side; it is written as null in the diff row.
		long orgRoleID = 0, newUserID = 0, oldUserID = 0;
		if(operation.equals("add")){
			//add operation
			newUserID = newBean.getJSONObject("user").getLong("id");
			// Support groups reference their role through "group_role"; every other association
			// type uses "org_role".
			orgRoleID = newBean.getJSONObject(entityName.equals("support_group") ? "group_role" : "org_role").getLong("id");
			entityID = newBean.has(entityName) ? newBean.getJSONObject(entityName).getLong("id") : -1l;
		}
		else if(operation.equals("delete")){
			//delete operation
			oldUserID = oldBean.getJSONObject("user").getLong("id");
			orgRoleID = oldBean.getJSONObject(entityName.equals("support_group") ? "group_role" : "org_role").getLong("id");
			if( ! entityName.equals("organization_detail"))
			{
				entityID = oldBean.has(entityName) ? oldBean.getJSONObject(entityName).getLong("id") : -1l;
			}
		}
		else{
			//edit operation

			newUserID = newBean.getJSONObject("user").getLong("id");
			oldUserID = oldBean.getJSONObject("user").getLong("id");
			// Only a user change is audited, so an edit that keeps the same user writes no rows.
			if(oldUserID == newUserID){
				//user edit not requested 
				return new ArrayList<FieldDiff>();
			}
			orgRoleID = newBean.getJSONObject(entityName.equals("support_group") ? "group_role" : "org_role").getLong("id");
			if( ! entityName.equals("organization_detail"))
			{
				entityID = newBean.has(entityName) ? newBean.getJSONObject(entityName).getLong("id") : -1l;
			}

		}

		// Site associations may be recorded with ENTITYID -1; any other entity without an id in
		// the bean aborts the audit.
		if(entityID == -1 && !entityName.equals("site")) //no i18n
		{
			throw (new Exception("Invalid entityId"));
		}

		// Follows the pattern above, e.g. site_role_association, add and role 5 give
		// "site_role_association_add_5".
		String operationName = entity.getName() +"_"+ operation +"_"+ orgRoleID; //no i18n

		historyDiffRow.set("COLUMNNAME", "user"); //No I18N
		historyDiffRow.set("PREV_VALUE", oldUserID != 0 ? oldUserID : null); //No I18N
		historyDiffRow.set("CURRENT_VALUE", newUserID != 0 ? newUserID : null); //No I18N
		historyRow.set("OPERATIONTIME",  System.currentTimeMillis());
		historyRow.set("ENTITYID",  entityID); //No I18N
		historyRow.set("OPERATION",  operationName ); //No I18N
		historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
		newdo.addRow(historyRow);
		// HISTORYID is read from the history row after that row is added to newdo, which links the
		// diff row to it inside the same data object.
		historyDiffRow.set("HISTORYID",  historyRow.get("HISTORYID")); //No I18N
		newdo.addRow(historyDiffRow);
		// The audit data lives only in the two rows added to newdo, so no FieldDiff entries are
		// returned.
		return new ArrayList<FieldDiff>();
	}

	/**
	 * Asset builds are denied every association entity. For support-group associations, the
	 * metainfo and allowed_values calls also require SDAdmin or SDSiteAdmin. Every other request
	 * falls through to the parent check.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

		if(ServiceDeskUtil.getInstance().isAssetBuild())
		{
			return false;
		}
		if("support_group_role_association".equals(this.entity.getName()) && ("metainfo".equals(apiRequest.convenienceOperationName) || "allowed_values".equals(apiRequest.convenienceOperationName)) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))
		{
			return false;
		}

		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	/**
	 * When a DeptRoleToUserMapping row is present, the value is built as "Department : <department
	 * name> - User Id : 42". Otherwise the parent's value is used.
	 */
	@Override
	protected String getPrimaryFieldValue(Entity entity, com.adventnet.persistence.DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {

		if (dataObject.containsTable("DeptRoleToUserMapping"))
		{
			Row row = dataObject.getRow("DeptRoleToUserMapping");
			if(row != null){
				Long deptId = (Long)row.get("DEPTID");
				Long userId = (Long)row.get("USERID");
				String currentValue = "Department : "+ServiceDeskUtil.getInstance().getDepartmentName(deptId)+" - User Id : "+userId.toString();
				return currentValue;
			}
		}
		return super.getPrimaryFieldValue(entity, dataObject, historyDiffValues);
	}

	/**
	 * The user, technician and orguser references keep their raw value; other references are
	 * resolved to their "name" field from the ids.
	 */
	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		if("user".equals(field.getRefEntityName()) || "technician".equals(field.getRefEntityName()) || "orguser".equals(field.getRefEntityName())){
			return value;
		}
		return APIFrameworkUtil.getNameForReferEntityFromIds(value, field, "name");
	}
	
	/**
	 * When a non-SDAdmin user fetches a support-group association, the query is left-joined to
	 * QueueDefinition. It is then limited to the user's restricted sites and to groups that are
	 * not deleted, merged with the existing criteria.
	 */
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception{
		SelectQuery query = super.getSelectQueryForEntityGet(id);
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && "support_group_role_association".equals(entity.getName())) {
			Join join1 = new Join("QueueRoleToUserMapping", "QueueDefinition", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, Join.LEFT_JOIN);
			query.addJoin(join1);
			Criteria siteCrit = SDPAPIUtil.mergeCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("QueueDefinition","SITEID"), new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),false, QueryConstants.EQUAL));
			query.setCriteria(SDPAPIUtil.mergeCriteria(siteCrit, query.getCriteria()));
		}
		return query;
	}

	/**
	 * Applies the same site and deletion restriction as the single-record fetch, on top of the
	 * parent's list scoping.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && "support_group_role_association".equals(entity.getName())) {
			Join join1 = new Join("QueueRoleToUserMapping", "QueueDefinition", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, Join.LEFT_JOIN);
			query.addJoin(join1);
			Criteria siteCrit = SDPAPIUtil.mergeCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("QueueDefinition","SITEID"), new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),false, QueryConstants.EQUAL));
			query.setCriteria(SDPAPIUtil.mergeCriteria(siteCrit, query.getCriteria()));
		}
	}
	
	/**
	 * On asset builds, convenience operations on support-group associations fail with error 4002.
	 * Two operation names are served by RoleAssociationUtil; any other name goes to the parent
	 * handler.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if("support_group_role_association".equals(apiRequest.entity.getName()) && apiRequest.convenienceOperationName!=null)
		{
			if(ServiceDeskUtil.getInstance().isAssetBuild())
			{
				throw new SDPAPIException(4002);
			}
			if("remove_grouproletouser_associations".equals(apiRequest.convenienceOperationName))
			{
				return RoleAssociationUtil.getInstance().deleteSupportGroupRoleToUserAssociations(apiRequest);
			}
			else if("get_unassociated_supportgroups".equals(apiRequest.convenienceOperationName))
			{
				return RoleAssociationUtil.getInstance().getUnassociatedSupportGroups(apiRequest);
			}
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception
	{
		super.handleSortField(input, query);
		// This applies only to grouped support-group lists that ask for a total count.
		if("support_group_role_association".equals(entity.getName()) && input.getTotalCount() && input.getGroupByFields()!=null)
		{
			// Each sort column missing from the GROUP BY is appended, so every ordered column is
			// also a grouping column.
			List<Column> groupByColumns = query.getGroupByClause().getGroupByColumns();;
			List<SortColumn> sortColumns = query.getSortColumns();
			for(int i=0;i<sortColumns.size();i++) {
				if(!groupByColumns.contains(sortColumns.get(i).getColumn())) {
						groupByColumns.add(sortColumns.get(i).getColumn());
				}
			}
			query.setGroupByClause(new GroupByClause(groupByColumns));
			APIRequest apiRequest = APIContext.getAPIRequest();
			// The grouped query is kept on the request so that getMetrics can count its groups.
			apiRequest.setTransientValue("for_total_count", query);
		}
	}
	
	@Override
	public ListResponse getMetrics(ListInfo input,APIRequest apiRequest) {
		ListResponse response = super.getMetrics(input, apiRequest);
		// The same condition as in handleSortField decides whether the stored query is used.
		if("support_group_role_association".equals(entity.getName()) && input.getTotalCount() && input.getGroupByFields()!=null)
		{
			Long count = null;
			// If no query was stored, the failure is caught below and the parent's total is kept.
			SelectQuery query = (SelectQuery) apiRequest.getTransientValue("for_total_count");
			try
			{
				Range range = query.getRange();
				// The page range is reset so the query returns every group. One result row per
				// group makes the size the total; e.g. 37 groups shown 10 per page still give 37.
				Range range_reset = new Range(1, -1);
				DataAccessUtil.setRangeWithSort(query, range_reset, null);
				List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(query, false);
				count = Long.valueOf(result.size());
				// The original page range is restored on the shared query object.
				DataAccessUtil.setRangeWithSort(query, range, null);
			}
			catch(Exception e)
			{
				// The count stays null here, so the parent's total is left as it was.
				logger.log(java.util.logging.Level.INFO,"Exception in getting total_count for {0} entity getlist call.",this.entity.getName());
			}
			if(count != null)
			{
				response.setTotalCount(count);
			}
		}
		return response;
	}
	
	/**
	 * Allowed values for the role field are narrowed by OrgRoles.ASSOCIATEDENTITY matching the
	 * association type, e.g. site_role_association offers only roles matching "SITE". Unmatched
	 * names return baseCrit unchanged.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
		String associatedEntity = null;
		if("org_role".equals(referringField.getName())){
			String entityName = entity.getName();
			if("region_role_association".equals(entityName)) {
				associatedEntity = "REGION";
			}else if("site_role_association".equals(entityName)) {
				associatedEntity = "SITE";
			}else if("department_role_association".equals(entityName)) {
				associatedEntity = "DEPARTMENT";
			}else if("organization_role_association".equals(entityName)) {
				associatedEntity = "ORG";
			}
		}
		else if("group_role".equals(referringField.getName()) && "support_group_role_association".equals(entity.getName()))
		{
			associatedEntity = "GROUP";
		}
		if(associatedEntity != null){
			return new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), associatedEntity,QueryConstants.LIKE).and(baseCrit);
		}
		return baseCrit;
	}

}
