/*
 * Lists approvals across the modules that support multi-level approval, and runs a few approval
 * convenience operations, including bulk approve or reject. isAuthorized reads the target module
 * from the input, and modifyListQuery rebuilds the list query on ApprovalDetails from per-module
 * joins and criteria. getSearchCriteria and getTotalCount run the parent logic with the helpdesk
 * and user thread locals cleared, and converToJSONArray fetches the rows and then adds portal,
 * title and description data. These steps pass state through request transient values such as
 * approval_module, approval_ids_list, original_approval_list_query and
 * original_approval_list_criteria, so the MSSQL path needs modifyListQuery to run before the count
 * and the conversion.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity handler that overrides the default handler's authorization, list-query, search, count and
 * convenience-operation hooks for approvals.
 */
public class AllApprovalHandler extends DefaultEntityHandler {
	private static final Logger LOGGER = Logger.getLogger(AllApprovalHandler.class.getName());
	/**
	 * Static, so every handler instance shares it; each constructor call reassigns it from the
	 * singleton, and a failed lookup leaves it null.
	 */
	private static MultiLevelApprovalUtil mlaUtil = null;

	public AllApprovalHandler(Entity entity) {
		super(entity);
		try {
			mlaUtil = MultiLevelApprovalUtil.getInstance();
		} catch (Exception e) {
			mlaUtil = null;
		}
	}
	
	/**
	 * Takes the module from the first key of the input's entity object and the record id from that
	 * key's nested id, for example {"entity":{"change":{"id":5}}} gives module change and id 5.
	 * Both are saved as transient values for modifyListQuery, and the module handler's own
	 * authorization then decides the result.
	 */
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray unconsumed_segments, EntityBeanObject entityBeanObject, APIRequest apiRequest) throws Exception {
		// Check module from entity param in case of entity approvals
		String entityName = apiRequest.getEntityOrRelationshipName();
		LOGGER.log(Level.INFO, "APIHandler isAuth is called for entity >>> {0} ::: isGetList :::: {1}", new String[]{entityName, String.valueOf(authInfo.isGetList)});
		JSONObject input_data = apiRequest.inputData.getInputJSON();
		String module = null;
		Long moduleId = null;
		if(input_data != null) {
			JSONObject entity_json = input_data.optJSONObject("entity");
			if(entity_json != null && !entity_json.equals(JSONObject.NULL) && entity_json.length() > 0) {
				Set<String> keys = entity_json.keySet();
				// Only the first key is read, so the entity object is expected to carry a single
				// module.
				module = keys.iterator().next();
				// optLong yields 0 rather than null when id is missing, so moduleId is non-null
				// whenever a module was found.
				moduleId = entity_json.optJSONObject(module).optLong("id");
				apiRequest.setTransientValue("approval_module", module);
				apiRequest.setTransientValue("approval_module_id", moduleId);
			}
			if(module != null) {
				MLAModuleHandler mlaModuleHandler = mlaUtil.getMlaModuleHandler(module);
	            return mlaModuleHandler.approvalAuthorization(authInfo, unconsumed_segments, entityBeanObject, apiRequest);
            }
		}
		// module is always null at this point, because a found module returns above, so an
		// entity_approvals request without an entity object is rejected with 4012.
		if("entity_approvals".equals(apiRequest.inputData.getContextParam()) && (module == null || moduleId == null)){
			throw new SDPAPIException(4012, "entity");
		}
		return true;
	}

	/**
	 * Fetches rows through the parent with the helpdesk and user scope cleared, then adds
	 * portal_id and portal_name when a module-to-record-ID map is present, and title and
	 * description when approval.notification_details is a required field.
	 */
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo info) throws Exception {
		JSONArray approvalJSONs = new JSONArray();
		HashMap<Long,String> approvalIdstoTitle = new HashMap<Long,String>();
		HashMap<Long,String> approvalIdstoDesc  = new HashMap<Long,String>();
		String service_cost_viewable = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost");
		// When the setting is not configured, it defaults to Approvers before being stored for
		// later readers in the same request.
		service_cost_viewable = service_cost_viewable!=null?service_cost_viewable:"Approvers";
		apiRequest.setTransientValue("service_cost_viewable", service_cost_viewable);

		// Both thread locals are saved before clearing so the finally block can restore them even
		// when the fetch throws.
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		Long threadLocaluserId = MDHThreadLocal.getUserId();
		try {
			MDHThreadLocal.setHelpdeskId(null);
			MDHThreadLocal.setUserId(null);
			// On MSSQL, modifyListQuery has already run the paged ID query and replaced the
			// criteria with an IN list of those IDs. The range is therefore dropped for this
			// fetch, because applying it a second time would page an already paged set.
			if(ConnectionUtil.getActiveDBServer().equals("mssql")) {
				Object approvalIds = apiRequest.getTransientValue("approval_ids_list");
				// A non-null but empty ID list means nothing matched, so an empty array is
				// returned without querying; a null value means no ID list was built and the fetch
				// proceeds.
				if(approvalIds != null && ((ArrayList<Long>) approvalIds).isEmpty()) {
					return approvalJSONs;
				}
				
				Range originalRange = query.getRange();
				query.setRange(null);
				approvalJSONs = super.converToJSONArray(apiRequest, query, info);
				
				// The range is put back after the fetch so that later readers of the query still
				// see the requested page.
				if(originalRange != null) {
	                DataAccessUtil.setRangeWithSort(query, originalRange);
	            }

				// Restores the full filter that was saved before the IN-list swap, so the query no
				// longer carries only the current page's IDs.
				query.setCriteria((Criteria)apiRequest.getTransientValue("original_approval_list_criteria"));
			} else {
				approvalJSONs = super.converToJSONArray(apiRequest, query, info);
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while fetching approvals list", e);
			// The exception is logged and rethrown unchanged; the finally block still restores the
			// thread locals.
			throw e;
		} finally {
			MDHThreadLocal.setHelpdeskId(helpdeskId);
			MDHThreadLocal.setUserId(threadLocaluserId);
		}
		
		// portal_id and portal name mapping for required entities 
		HashMap<String, ArrayList<Long>> moduleIdMap = (HashMap<String, ArrayList<Long>>) apiRequest.getTransientValue("Module_Id_Map");
		int approvals_length = approvalJSONs.length();
		// Record IDs from all modules go into one record-to-helpdesk map, which the loop below
		// reads once per approval.
		if(moduleIdMap != null && moduleIdMap.size() > 0) {	
			List<SDModule> allModules = mlaUtil.getApprovalSupportedModules();
			HashMap<Long,Long> modulePortalMap = new HashMap<Long,Long>();
			for(SDModule sdModule: allModules) {
				String module = sdModule.getName();
				if(moduleIdMap.containsKey(module)) {
					ArrayList<Long> moduleIdsList = moduleIdMap.get(module);
					if(moduleIdsList != null && (moduleIdsList.size() > 0)){
						// With several custom modules present, each one overwrites
						// approval_module, so the last custom module in the list wins.
						if(sdModule.isCustomModule()){
							apiRequest.setTransientValue("approval_module",  sdModule.getId().toString());
						}
						modulePortalMap.putAll(mlaUtil.getModuleHelpdeskMap(moduleIdsList, module));
					}
				}
			}
			for(int j = 0; j < approvals_length; j++) {
				JSONObject approvalJSON = approvalJSONs.getJSONObject(j);
				String module = approvalJSON.getString("associated_entity");
				// The record id sits under the module's own key, so associated_entity change reads
				// approval_level.change.id.
				Long moduleId = approvalJSON.getJSONObject("approval_level").getJSONObject(module).getLong("id");
				Long portalId = modulePortalMap.get(moduleId);
				String portalName = MDHSettings.getInstance().getHelpdeskName(portalId);
				approvalJSON.put("portal_id",portalId);
				approvalJSON.put("portal_name",portalName);
			}
		}
		
		// Release and request approvals each have their own title and description lookup, and all
		// other modules share one generic lookup; the results fill two maps keyed by approval ID.
		if(info != null && info.getRequiredFields() != null && info.getRequiredFields().contains("approval.notification_details")) {
			ArrayList<Long> approvalIds = new ArrayList<Long>();
			ArrayList<Long> releaseApprovalIDs = new ArrayList<Long>();
			ArrayList<Long> requestApprovalIDs = new ArrayList<Long>();
			for(int i = 0; i < approvals_length; i++) {
				JSONObject approvalJSON = approvalJSONs.getJSONObject(i);
				Long approvalId = approvalJSON.getLong("id");
				String module = approvalJSON.getString("associated_entity");
				if(module.equals("release")) {
					releaseApprovalIDs.add(approvalId);
				} else if(module.equals("request")) {
					requestApprovalIDs.add(approvalId);
				} else {
					approvalIds.add(approvalId);
				}
			}
			if(approvalIds.size() > 0) {
				mlaUtil.populateApprovalTitleAndDescMaps(approvalIdstoTitle,approvalIdstoDesc, approvalIds);
			}
			
			if(releaseApprovalIDs.size() > 0) {
				mlaUtil.populateReleaseApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, releaseApprovalIDs);
			}
			
			if(requestApprovalIDs.size() > 0) {
				mlaUtil.populateRequestApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, requestApprovalIDs);
			}
			// An approval ID missing from a map yields null, and org.json put with a null value
			// removes the key, so that approval gets no title or description field.
			for(int i = 0; i < approvals_length; i++) {
				JSONObject approvalJSON = approvalJSONs.getJSONObject(i);
				Long approvalId = approvalJSON.getLong("id");
				approvalJSON.put("title", approvalIdstoTitle.get(approvalId));
				approvalJSON.put("description", approvalIdstoDesc.get(approvalId));
			}
		}
		return approvalJSONs;
	}

	/**
	 * Keeps the parent query for entity_approvals and only adds status filters. Otherwise it trims
	 * joins, adds filter-specific criteria, merges each module handler's joins and criteria into a
	 * fresh query on ApprovalDetails, and on MSSQL resolves the page to an approval-ID IN list.
	 */
	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		
		query = super.modifyListQuery(input, query, apiRequest);
		// Skip the all approvals handling in case of entity_approvals getList
		apiRequest.getEntityOrRelationshipName();
		String filterName = input.getFilterName();
		// Entity approvals exclude deleted rows and, unless the module handler asks to include
		// them, rows still in the to_be_sent status.
		if("entity_approvals".equals(apiRequest.inputData.getContextParam())) {
			Criteria crit = query.getCriteria();
			Criteria is_deleted_crit = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL);
			Criteria not_tobesend_crit = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),MultiLevelApprovalUtil.to_be_sent, QueryConstants.NOT_EQUAL);
			Criteria default_crit = is_deleted_crit.and(not_tobesend_crit);
			String module = (String)apiRequest.getTransientValue("approval_module");
			if(module != null){
				MLAModuleHandler mlaModuleHandler = mlaUtil.getMlaModuleHandler(module);
            	boolean include_tobesent = mlaModuleHandler.includeTobeSentApprovalsInListAll();
            	// default_crit already holds the combined criteria, so the handler only changes
            	// the outcome when it returns true.
            	default_crit = (include_tobesent)?is_deleted_crit:(is_deleted_crit.and(not_tobesend_crit));
            }
			Criteria final_crit = (crit!=null)?crit.and(default_crit) : default_crit;
			query.setCriteria(final_crit);
		
		} else {
			query = removeUnwantedJoins(query);
			Criteria baseCriteria = query.getCriteria();
			// all_my_approvals hides to_be_sent rows. A null filter limits rows to approvals
			// assigned to the calling user that are not to_be_sent. Other filter names add nothing
			// here and rely on the module criteria built below.
			if("all_my_approvals".equals(filterName))
            {
                Criteria apprStsCrit = new Criteria(Column.getColumn("ApprovalDetails" , "STATUSID"), MultiLevelApprovalUtil.to_be_sent , QueryConstants.NOT_EQUAL);
                baseCriteria = (baseCriteria != null) ? (baseCriteria.and(apprStsCrit)) : apprStsCrit;
            }
            else if(filterName == null)
            {
                Criteria loggedin_user_crit = new Criteria(Column.getColumn("ApprovalDetails" , "APPROVERID"), apiRequest.userId , QueryConstants.EQUAL);
                Criteria not_tobesend_crit = new Criteria(Column.getColumn("ApprovalDetails" , "STATUSID"), MultiLevelApprovalUtil.to_be_sent , QueryConstants.NOT_EQUAL);
                baseCriteria = (baseCriteria != null) ? (baseCriteria.and(loggedin_user_crit.and(not_tobesend_crit))) : (loggedin_user_crit.and(not_tobesend_crit));
            }
			
			// The not-deleted condition is applied on every path of this branch.
			Criteria is_deleted_crit = new Criteria(Column.getColumn("ApprovalDetails" , "ISDELETED"), false , QueryConstants.EQUAL);
			baseCriteria = (baseCriteria != null) ? baseCriteria.and(is_deleted_crit) : is_deleted_crit;
			query.setCriteria(baseCriteria);
			
			// Keyed by referenced table name and accumulated across all modules, so a later
			// module's join for the same table replaces an earlier one.
			HashMap<String, Join> modifiedJoins = new HashMap<String, Join>();
			ArrayList<Criteria> moduleCriterias = new ArrayList<Criteria>();

			List<SDModule> allModules = mlaUtil.getApprovalSupportedModules();
			
			ArrayList<String> reqTablesCommon = new ArrayList<String>(Arrays.asList(
					"ApprovalDetails","ApprovalLevel","ApprovalStatusDefinition"));
			
			for(SDModule sdModule: allModules) {
				String module = sdModule.getName();
				// For example, module change gives my_change_pending_approvals, while
				// purchase_request and purchase_order share my_purchase_pending_approvals.
				String moduel_pending_filter_name = "my_"+sdModule.getName()+"_pending_approvals";
				if(module.equals("purchase_request") || module.equals("purchase_order")) {
					moduel_pending_filter_name= "my_purchase_pending_approvals";
				}
				// A module-specific pending filter skips every other module; my_pending_approvals
				// and filters without pending in the name keep all modules.
				if(filterName != null && filterName.contains("pending") && !"my_pending_approvals".equals(filterName) && !moduel_pending_filter_name.equals(filterName)) {
					continue;
				}
				
				MLAModuleHandler moduleHandler = mlaUtil.getMlaModuleHandler(module);
				if(sdModule.isCustomModule()){
					apiRequest.setTransientValue("approval_module",  sdModule.getId().toString());
				}
				modifiedJoins = moduleHandler.getModuleModifiedJoinForAllApprovals(query, modifiedJoins,filterName, reqTablesCommon);
				// The handler is read back from this transient value, so each module's handler
				// works on the query left by the previous one.
				query = (SelectQuery)apiRequest.getTransientValue("modified_query_for_approvals");
				// Custom modules skip the license check and always contribute criteria.
				boolean isLicensed = sdModule.isCustomModule() ? true : SDPAPIUtil.validateLicenseForEntity(module);
				if(isLicensed){
					moduleCriterias.add(moduleHandler.getModuleCriteriaForAllApprovals(baseCriteria, filterName));
				}
			}
			
			// Joins are copied in their original order. A module's join replaces the one for the
			// same referenced table, and the ApprovalLevel join is rebuilt as an inner join with
			// its own condition.
			SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
			ArrayList<Join> joins = (ArrayList<Join>) query.getJoins();
			for(Join join : joins) {
				String refTable = join.getReferencedTableName();
				if(modifiedJoins.containsKey(refTable)) {
					modifiedSql.addJoin(modifiedJoins.get(refTable));
				} else if(refTable.equals("ApprovalLevel")) {
					Criteria joinCrit = new Criteria(Column.getColumn("ApprovalDetails" , "approval_level_id"), Column.getColumn("approval_level_ApprovalLevel" , "id"), QueryConstants.EQUAL);
					// Pending filters keep only approval levels whose status is pending or
					// pending_clarification.
					if(mlaUtil.isPendingApprovalsFilter(filterName)){
						Criteria apprLvlStsCrit = new Criteria(Column.getColumn("approval_level_ApprovalLevel" , "status_id"), MultiLevelApprovalUtil.pending , QueryConstants.EQUAL);
						apprLvlStsCrit = apprLvlStsCrit.or(new Criteria(Column.getColumn("approval_level_ApprovalLevel" , "status_id"), MultiLevelApprovalUtil.pending_clarification , QueryConstants.EQUAL));
						joinCrit =  (joinCrit).and(apprLvlStsCrit);
					}
					modifiedSql.addJoin(new Join(join.getBaseTableName(),join.getBaseTableAlias(),join.getReferencedTableName(),join.getReferencedTableAlias(),joinCrit,Join.INNER_JOIN));
				} else {
					modifiedSql.addJoin(join);
				}
			}
			Criteria allModuleNotNullCriteria = null;
			// The module criteria are ORed together, so a row qualifies when it matches any
			// licensed module's condition.
			for(Criteria moduleCriteria: moduleCriterias){
				allModuleNotNullCriteria = moduleCriteria.or(allModuleNotNullCriteria);
					
			}
			Criteria origCrit = query.getCriteria().and(allModuleNotNullCriteria);
			modifiedSql.setCriteria(origCrit);
			modifiedSql.addGroupByColumns(query.getGroupByColumns());
			modifiedSql.addSortColumns(query.getSortColumns());	
			List<SortColumn> list = query.getSortColumns();		
			// The page range from the list input is applied using the query's sort columns so that
			// paging follows the requested order.
			Range rangeFromInput = getRange(input, true);
			if(rangeFromInput != null) {
				DataAccessUtil.setRangeWithSort(modifiedSql, rangeFromInput, list.toArray(new SortColumn[list.size()]));
			}
			// On MSSQL, only APPROVALID is selected at this point, because the remaining select
			// columns are added after this block; the ID query therefore returns just the page's
			// IDs.
			if(ConnectionUtil.getActiveDBServer().equals("mssql")) {
				modifiedSql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
				// The clone is saved before the criteria are replaced, so getTotalCount counts the
				// full filtered set rather than only the page.
				apiRequest.setTransientValue("original_approval_list_query", modifiedSql.clone());
				apiRequest.setTransientValue("original_approval_list_criteria", query.getCriteria().and(allModuleNotNullCriteria));
				ArrayList<Long> approvalIds = new ArrayList<Long>();
				Long helpdeskId = MDHThreadLocal.getHelpdesk();
				Long threadLocaluserId = MDHThreadLocal.getUserId();
				try {
					MDHThreadLocal.setHelpdeskId(null);
					MDHThreadLocal.setUserId(null);
					
					String pkColumn = apiRequest.entity.getIdentifierField().getColumnName();
					Map<Long, Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(modifiedSql, pkColumn);
					resultObj.remove(0L);
					approvalIds = new ArrayList<Long>(resultObj.keySet());
					apiRequest.setTransientValue("approval_ids_list", approvalIds);
				} catch(QueryConstructionException qex) {
					LOGGER.log(Level.SEVERE, qex.getMessage(), qex);
					if(qex.getMessage().contains("Improper value")){
						throw new SDPAPIException(4001);
					}
					throw new SDPAPIException(4004);
				} finally {
					MDHThreadLocal.setHelpdeskId(helpdeskId);
					MDHThreadLocal.setUserId(threadLocaluserId);
				}
				// When this ID list is empty, converToJSONArray returns an empty result without
				// running the IN query.
				modifiedSql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalIds.toArray(), QueryConstants.IN));
			}
			
			modifiedSql.addSelectColumns(query.getSelectColumns());
			query = modifiedSql;
		}
		return query;
	}
	
	/**
	 * In all-approvals mode, identified by a filter name, the count runs with the thread locals
	 * cleared and, on MSSQL, uses the saved unpaged query. Pending filters without search criteria
	 * also store the count in a cache keyed by the filter name, an underscore and the user id, for
	 * example my_pending_approvals_42.
	 */
	@Override
    public long getTotalCount(SelectQuery qry) throws SDPAPIException
	{
		long count = 0;
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.inputData.getListInfo().getFilterName() != null) {
			Long helpdeskId = MDHThreadLocal.getHelpdesk();
			Long threadLocaluserId = MDHThreadLocal.getUserId();
			try {
				MDHThreadLocal.setHelpdeskId(null);
				MDHThreadLocal.setUserId(null);
				if (apiRequest.getTransientValue("original_approval_list_query") != null) {
					qry = (SelectQuery) apiRequest.getTransientValue("original_approval_list_query");
				}
				count = super.getTotalCount(qry);
			} catch(Exception e) {    			 
				LOGGER.log(Level.SEVERE,"Exception while setting helpdeskid, userid",e);
				// Any counting failure surfaces as 4004, after the thread locals have been
				// restored.
				throw new SDPAPIException(4004);
			} finally {
				MDHThreadLocal.setHelpdeskId(helpdeskId);
				MDHThreadLocal.setUserId(threadLocaluserId);      		
			}
			// Cache problems are only logged, including a missing list_info object or a count
			// beyond int range from toIntExact, so the computed count is still returned.
			try {
				String filterName = apiRequest.inputData.getListInfo().getFilterName();
				Boolean has_scrit = (apiRequest.inputData.getInputJSON().getJSONObject("list_info").has("search_criteria"));
				if(mlaUtil.isPendingApprovalsFilter(filterName) && !has_scrit){
					mlaUtil.updatePendingApprovalsCountInCache(filterName+"_"+apiRequest.userId, Math.toIntExact(count));
				}
			} catch(Exception e) {    			 
				LOGGER.log(Level.SEVERE,"Exception while updating Pending approvals count in cache",e);
			}
		} else {
			count = super.getTotalCount(qry);
		}
		return count;
    }

	/**
	 * Copies the query onto a fresh ApprovalDetails base, dropping joins to four listed tables
	 * unless a criteria, select, group-by or sort column refers to them. Column aliases resolve to
	 * table names through the joins, and an alias not found among the joins adds only a null
	 * entry. The range is carried over along with the sort columns.
	 */
	protected SelectQuery removeUnwantedJoins(SelectQuery sql) throws Exception {
		
		ArrayList<Join> joins = (ArrayList<Join>) sql.getJoins();
		HashSet<String> unwantedTables = new HashSet<String>(Arrays.asList(
			"ReleaseToDescription","ReleaseToClosureCode","ReleaseToDefaultDescFields","POVendorCurrency"));
		HashMap<String,String> tableAliasToTable = new HashMap<String,String>();
		for(Join join : joins) {
			tableAliasToTable.put(join.getBaseTableAlias(), join.getBaseTableName());
			tableAliasToTable.put(join.getReferencedTableAlias(), join.getReferencedTableName());
		}
		HashSet<String> requiredTables = new HashSet<String>();
		Criteria criteria = sql.getCriteria();
		ArrayList<Column> criteriaColumns = new ArrayList<Column>();
		if(criteria != null)
		{	
			// criteriaColumns is filled here so that tables used only inside the criteria are
			// kept.
			mlaUtil.getCriteriaList(criteria,criteriaColumns);
			for(Column critCol : criteriaColumns) {
				requiredTables.add(tableAliasToTable.get(critCol.getTableAlias()));
			}
		}
		List<Column> selectColumns = sql.getSelectColumns();
		for(Column selectCol : selectColumns) {
			requiredTables.add(tableAliasToTable.get(selectCol.getTableAlias()));
		}
		List<Column> groupByColumns = sql.getGroupByColumns();
		for(Column gbCol : groupByColumns) {
			requiredTables.add(tableAliasToTable.get(gbCol.getTableAlias()));
		}
		List<SortColumn> orderByColumns = sql.getSortColumns();
		for(SortColumn sortCol : orderByColumns) {
			requiredTables.add(tableAliasToTable.get(sortCol.getTableAlias()));
		}
		SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		for(Join join : joins) {
			String refTable = join.getReferencedTableName();
			if(unwantedTables.contains(refTable)) {
				if(!requiredTables.contains(refTable)) {
					continue;
				}
			}
			modifiedSql.addJoin(join);
		}
		modifiedSql.setCriteria(criteria);
		modifiedSql.addSelectColumns(selectColumns);
		modifiedSql.addGroupByColumns(groupByColumns);
		modifiedSql.addSortColumns(orderByColumns);
		if(sql.getRange() != null) {
			DataAccessUtil.setRangeWithSort(modifiedSql, sql.getRange(), orderByColumns.toArray(new SortColumn[orderByColumns.size()]));
		}
		return modifiedSql;
	
	}
	
	/**
	 * In all-approvals mode, the default required fields are set on the input first, because the
	 * parent builds the select columns from that input.
	 */
	@Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query , ListInfo input) throws Exception
	{
		if(APIContext.getAPIRequest().inputData.getListInfo().getFilterName() != null) {
			mlaUtil.setDefaultReqFieldsForAllApprovals(input);
		}
		super.addSelectColumnsToSelectQuery(query, input);
	}
	
	/**
	 * _links, _total_count and metainfo go to the parent, module_approval_count and
	 * get_approval_modules are answered here, and a bulk action goes to the bulk handler. Anything
	 * else receives an empty response.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		APIResult result = new APIResult(apiRequest.er);
		String convenienceOperation = apiRequest.convenienceOperationName;
		if(convenienceOperation.equals("_links") || convenienceOperation.equals("_total_count") || convenienceOperation.equals("metainfo")){
			return super.handleOperation(apiRequest);
		}
		if(convenienceOperation.equals("module_approval_count")) {
			return getModulePendingApprovalsCountForUser(apiRequest);
		}
		if(convenienceOperation.equals("get_approval_modules")) {
			return getApprovalModulesForUser(apiRequest);
		}
		if(MultiLevelApprovalUtil.getInstance().isBulkApprovalAction()) {
			return handleBulkApprovalAction(apiRequest);
            
        }
		else return new APIResult(result.er); // Returning empty response
	}
	
	/**
	 * Follows the same pattern as the count: in all-approvals mode the parent builds the search
	 * criteria with the thread locals cleared and restores them afterwards, even on failure.
	 */
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria criteria = null;
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.inputData.getListInfo().getFilterName() != null) {
			Long helpdeskId = MDHThreadLocal.getHelpdesk();
			Long threadLocaluserId = MDHThreadLocal.getUserId();
			try {
				MDHThreadLocal.setHelpdeskId(null);
				MDHThreadLocal.setUserId(null);
				criteria = super.getSearchCriteria(input, sq);
			} catch(Exception e) {    			 
				LOGGER.log(Level.SEVERE, "Exception while building search criteria", e);
				throw e;
			} finally {
				MDHThreadLocal.setHelpdeskId(helpdeskId);
				MDHThreadLocal.setUserId(threadLocaluserId);      		
			}
		} else {
			criteria = super.getSearchCriteria(input, sq);
		}
		return criteria;
	}
	
	/**
	 * In all-approvals mode, a module_id search is translated to the parent column of the module
	 * whose pending filter matches the filter name. For example, my_change_pending_approvals with
	 * module change uses alias approval_level_ plus the handler's mapping table, while custom
	 * modules use the mapping table as the alias. The loop stops at the first match, and the
	 * method returns null when no module matches.
	 */
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.inputData.getListInfo().getFilterName() != null) {
			String filterName = apiRequest.inputData.getListInfo().getFilterName();
			if(field.getName().equals("module_id")) {
				Criteria crit = null;
				
	        	List<SDModule> allModules = mlaUtil.getApprovalSupportedModules();
				for(SDModule sdModule: allModules) {
					String module = sdModule.getName();
					if(filterName.equals("my_"+module.toLowerCase()+"_pending_approvals")){
						apiRequest.setTransientValue("approval_module", (sdModule.isCustomModule() ? sdModule.getId().toString() : module));
						MLAModuleHandler mlaModuleHandler = mlaUtil.getMlaModuleHandler(module);
						
						String table_alias = sdModule.isCustomModule() ? mlaModuleHandler.getModuleMappingTable() : "approval_level_"+mlaModuleHandler.getModuleMappingTable();
		                crit = crit == null ? new Criteria(Column.getColumn(table_alias, mlaModuleHandler.getParentColumnName()), val,comparator) :crit.and( new Criteria(Column.getColumn(table_alias, mlaModuleHandler.getParentColumnName()), val,comparator));
		                break;
					}
				}
				return crit;
			}
		}
		return super.getCriteriaForField(field, val, comparator);
	}
	
	/**
	 * The include parameter supplies the filter names whose pending counts are returned.
	 */
	private APIResult getModulePendingApprovalsCountForUser(APIRequest apiRequest) throws Exception {
		JSONArray filterNames = new JSONArray(apiRequest.inputData.getInclude());
		JSONObject modulePendingApprovalsCountObj = mlaUtil.getModulePendingApprovalsCountForUser(apiRequest.userId, filterNames);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("module_approval_count");
		er.setData(modulePendingApprovalsCountObj);
		APIResult ar = new APIResult(er);
		return ar;
	}
	
	/**
	 * Returns licensed modules keyed by name, each with its display key and the pending filter
	 * name that modifyListQuery recognizes. purchase_request and purchase_order both map to the
	 * key purchase, so the later one overwrites the earlier.
	 */
	private APIResult getApprovalModulesForUser(APIRequest apiRequest) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_approval_modules");
		JSONObject approvalModules = new JSONObject();
		mlaUtil.getApprovalSupportedModules().stream().forEach(sdModule -> {
			String module = sdModule.getName();
			boolean isLicensed = sdModule.isCustomModule() ? true : SDPAPIUtil.validateLicenseForEntity(module);;
			if(isLicensed) {
				module = (module.equals("purchase_request") || module.equals("purchase_order")) ? "purchase" : module;
				JSONObject moduleJson = new JSONObject();
				moduleJson.put("display_name", sdModule.getDisplayKey());
				moduleJson.put("filter_name", "my_"+module+"_pending_approvals");
				approvalModules.put(module, moduleJson);
			}
		});
		er.setData(approvalModules);
		APIResult ar = new APIResult(er);
		return ar;
	}
	
	/***
	 * Method to handle bulk approval action using json input
	 * @param apiRequest
	 * @return
	 */
	public APIResult handleBulkApprovalAction(APIRequest apiRequest) {
        try {
        	APIRequest updateReq = null;
            JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            JSONArray approvalInputArray = inputJSON.getJSONArray("approval");
            JSONObject[] dataArray = new JSONObject[approvalInputArray.length()];
            for(int i=0; i < approvalInputArray.length(); i++) {
            	JSONObject approvalJSON = approvalInputArray.getJSONObject(i);
            	JSONObject approvalCommentJSON = new JSONObject();
            	String module = (inputJSON.getString("module").equals("purchase"))? approvalJSON.getString("parent_module") : inputJSON.getString("module");

                Long moduleId = approvalJSON.getLong("module_id");
                Long approvalLevelId = approvalJSON.getLong("approval_level_id");
                Long approvalId = approvalJSON.getLong("id");
                // The same top-level comments value is sent with every approval in the batch.
                approvalCommentJSON.put("approval",new JSONObject().put("comments",inputJSON.getString("comments")));

                if(module.equals("change")){
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    // For change approvals, the change thread local is reset through the bridge
                    // before each item's update.
                    sdpBridge.resetChangeThreadLocal();
                }
                
                // To handle data isolation
                Long portal_id = approvalJSON.getLong("portal_id");
                
            	// For example, module change, record 7, level 3 and approval 11 give
            	// /changes/7/approval_levels/3/approvals/11/ followed by the operation name.
            	String approvalUrl = "/"+module+"s"+"/"+moduleId+"/approval_levels/"+approvalLevelId+"/approvals/"+approvalId+"/"+apiRequest.convenienceOperationName;
            	Long helpdeskId = MDHThreadLocal.getHelpdesk();

            	// Condition to continue with the bulk approval even if one fails
            	Exception invokeException = null;
            	updateReq = null;
            	try {
            		// Each update runs under the approval's own portal, and the finally block
            		// restores the caller's helpdesk before the next item.
            		MDHThreadLocal.setHelpdeskId(portal_id);
                    updateReq = SDPAPIUtil.invokeConvenienceOperation(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalUrl, EntityOperation.UPDATE,  approvalCommentJSON, apiRequest.userId, apiRequest.convenienceOperationName, null, false, false, false, false, null, false);
                } catch(Exception e){
                	invokeException = e;
                	LOGGER.log(Level.SEVERE, "Bulk approval action failed for approval id="+approvalId+", module="+module+", moduleId="+moduleId, e);
                } finally {
                	MDHThreadLocal.setHelpdeskId(helpdeskId);
                }
                JSONObject updateData = new JSONObject();
                updateData.put("approval_id", approvalId);
                updateData.put("module_id", moduleId);

                // Determine status from APIResult response messages
                MessageType finalStatus = MessageType.FAILED;
                String failureMessage = null;
                if(updateReq != null && updateReq.er != null) {
                	finalStatus = updateReq.er.getFinalStatus();
                	if(finalStatus == MessageType.FAILED && updateReq.er.getMessages() != null && !updateReq.er.getMessages().isEmpty()) {
                		EntityMessages entityMessages = updateReq.er.getMessages().get(0);
                		if(entityMessages.getMessages() != null && !entityMessages.getMessages().isEmpty()) {
                			failureMessage = entityMessages.getMessages().get(0).getMessageJSON().optString("message");
                		}
                	}
                }

                // Try to obtain user friendly failure message from exception
                if((failureMessage == null || failureMessage.isEmpty()) && invokeException != null) {
                	String exMsg = invokeException.getMessage();
                	failureMessage = (exMsg != null && !exMsg.isEmpty()) ? exMsg : invokeException.getClass().getSimpleName();
                }
                if((failureMessage == null || failureMessage.isEmpty()) && finalStatus == MessageType.FAILED) {
                	try {
						failureMessage = ServiceDeskUtil.getInstance().getI18nMessageUserLocale("sdp.change.bulk.update.error");
                	} catch(Exception ignore) {
                		failureMessage = "Bulk approval action failed.";
                	}
                	if(failureMessage == null || failureMessage.isEmpty()) {
                		failureMessage = "Bulk approval action failed.";
                	}
                }

                if(failureMessage != null && !failureMessage.isEmpty()) {
                	updateData.put("message", failureMessage);
                }
                // The status is reported both as the lowercased enum name and as its status code.
                updateData.put("status", finalStatus.name().toLowerCase());
                updateData.put("status_code", finalStatus.getStatusCode());
                dataArray[i] = updateData;
            }
            EntityOrRelationshipResponse er= new EntityOrRelationshipResponse("approvals");
            er.setData(dataArray);
            return new APIResult(er);
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
