/*
 * Handles REST requests for asset records by layering asset rules over the generic hierarchical
 * handler. It covers URL and license checks, joins and scoping for list, get and allowed-value
 * queries, named list filters, field metadata, add and edit conversion into data objects, history
 * writing and rendering, and convenience operations. Hooks pass state through the APIRequest's
 * transient values. For example, convertToJSON reads parentId and loan_id from rows that
 * getSelectQueryForEntityGet joins only for deletes. History rows written through fillHistoryRow
 * are tied to AssetHistoryGroup rows, and getHistoryJSON reads them back with their diff and
 * sub-history rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetDetailApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTableUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetFieldUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import java.util.Iterator;
import java.util.Map;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.utils.AssetCostAPIUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.TabResponse;
import com.calvodex.sdpod.v3api.utils.AssetActivityDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetAssociationDO;
import com.calvodex.sdpod.v3api.utils.AssetAssociationUtil;
import com.calvodex.sdpod.v3api.utils.AssetContractAssociationDO;
import com.calvodex.sdpod.v3api.utils.AssetDO;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityDefinitionDO;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeDOUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDOUtil;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDOUtil;
import java.util.Collection;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.AssetActivityUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstants;
import com.calvodex.sdpod.v3api.utils.AssetHistoryConstant;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDiffDO;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryMappingDO;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.logging.Level;
import org.json.JSONException;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetCopyUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import java.util.Comparator;
import java.util.HashSet;
import com.calvodex.sdpod.v3api.utils.AcknowledgementUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Asset-specific overrides for allowed-value criteria, field custom attributes, child-field
 * selection and parent column names.
 * Handler for the asset entity. Covers the asset entity's scoping, query
 * joins, data-object conversion and the handling of convenience operations
 * such as copy, state history and summaries.
 */
public class AssetHandler extends HierarchicalEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(AssetHandler.class.getName());
	/**
	 * Refer-entity names whose partial child fields includeChildFields exposes both in the filter
	 * contexts and elsewhere; a child field is kept only when it is partial, non-identifier and
	 * non-internal.
	 */
	List<String> defaultAssetReferEntities = Arrays.asList(new String[] {"asset_category", "asset_type", "asset_depreciation_detail", "product", "asset_module"});
	/**
	 * Refer entities whose partial child fields are exposed only outside the advanced_filter and
	 * list_view_filter contexts; in those filter contexts these entities fall through to the
	 * parent's rule.
	 */
	List<String> assetReferEntitiesForChildFields = Arrays.asList(new String[] {"department"});
	/**
	 * Upper bound on the merged state and owner history entries in getStateHistoryDetails; with
	 * more than 100 entries the response carries only its messages and no data.
	 */
	public static final long MAX_ASSETHISTORY = 100;

	/**
	 * Registers asset-specific history columns on the inherited historyColumns map, keyed by JSON
	 * name with the table column as value. Keys ending in "_entity" are turned by getHistoryJSON
	 * into a partial object of the referenced entity and renamed through APIFrameworkUtil; the
	 * others pass through transformHistoryValue.
	 */
	public AssetHandler(Entity entity) {
		super(entity);
		historyColumns.put("description", "DESCRIPTION");
		historyColumns.put("operation_identifier", "OPERATION_IDENTIFIER");
		historyColumns.put("asset_operation_source_entity","SOURCE");
		historyColumns.put("asset_operation_status_entity","STATUS");
		historyColumns.put("asset_operation_trigger_entity","TRIGGERED_BY");
		historyColumns.put("asset_operation_data_source_info_entity","DATASOURCE_INFO_ID");
	}

	/**
	 * Rejects requests for an asset module marked inactive with error 4007, naming the module's
	 * display name or "Asset" when it has none. The check runs only for a valid request whose
	 * license allows the API; the parent's URL validation runs afterwards whenever no exception
	 * was thrown.
	 */
	@Override
	protected void validateURL(APIRequest request) throws Exception {
		if (CommonUtil.isValid(request) && isApiAllowedForCurrentLicense(request)) {
			String entityName = CommonUtil.isValid(AssetAPIRequestUtil.getEntity(request)) ? request.entity.getName() : null;
			if(CommonUtil.isValidString(entityName)) {
				AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(entityName);
				// The module counts as inactive whenever isActive's answer fails isValidBoolean,
				// so a null answer blocks the request just as false does.
				Boolean isInactive = !CommonUtil.isValidBoolean(assetModuleEntityUtil.isActive(entityName));
				if (CommonUtil.isValidBoolean(isInactive)) {
					throw new SDPAPIException("asset.invalid.add.operation.error", new Object[]{CommonUtil.isValidString(assetModuleEntityUtil.getDisplayName(entityName)) ? assetModuleEntityUtil.getDisplayName(entityName) : "Asset"}, 4007, "module");
				}
			}
		}
		super.validateURL(request);
	}

	/**
	 * Adds one LEFT join from Resources for a field whose table the query lacks:
	 * ComponentDefinition on COMPONENTID for product_depreciation, and ResourceAssociation or
	 * ResourceOwner on RESOURCEID for fields stored there. When it adds a join it returns without
	 * calling the parent, otherwise the parent decides; a null field or query leaves the query
	 * untouched.
	 */
	@Override
	public void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception {
		if (CommonUtil.isValid(field) && CommonUtil.isValid(selectQuery)) {
			List<Table> tables = selectQuery.getTableList();
			if(CommonUtil.isValidCollection(tables)) {
				Join join = null;
				String fieldName = field.getName();
				switch (fieldName) {
					case "product_depreciation" -> {
						// Skipping a table already in the query keeps the same table from being
						// joined twice.
						if(!tables.contains(Table.getTable("ComponentDefinition"))) {
							join = new Join("Resources","ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"},Join.LEFT_JOIN);
						}
					}
					default -> {
						String tableName = field.getTableName();
						if(CommonUtil.isValidString(tableName) &&  !tables.contains(Table.getTable(tableName))) {
							switch (tableName) {
								case "ResourceAssociation" -> join = new Join("Resources","ResourceAssociation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},Join.LEFT_JOIN);
								case "ResourceOwner" -> join = new Join("Resources","ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},Join.LEFT_JOIN);
							}
						}
					}
				}
				// Returning here stops the parent from adding a second join for the same field.
				if(CommonUtil.isValid(join)) {
					selectQuery.addJoin(join);
					return;
				}
			}
			super.addJoinToQuery(selectQuery, field);
		}
	}

	/**
	 * Builds the bare list query from the module's prerequisite tables followed by the list-view
	 * tables, deduplicated in insertion order. Besides the query, it edits the current ListInfo in
	 * place so that a request for is_loaned also selects both loan dates.
	 */
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		Set<String> tableNames = new LinkedHashSet<>();
		tableNames.addAll(AssetTableUtil.getInstance().getPreRequisiteTables(entity.getName()));
		tableNames.addAll(entity.getAllTablesForListView());
		// EntityInstanceAssociation is left out here; applyEntityScope joins it only when the list
		// input names a linked entity.
		tableNames.removeIf(table -> "EntityInstanceAssociation".equals(table));
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(new ArrayList<>(tableNames));

		ListInfo listInfo = AssetAPIRequestUtil.getListInfo();
		if (listInfo != null) {
			List<String> fieldsRequired = listInfo.getRequiredFields();
			// the loan dates are needed whenever the loan status is requested
			if (CommonUtil.isValidCollection(fieldsRequired) && fieldsRequired.contains("is_loaned")) {
				if (!fieldsRequired.contains("loan_start")) {
					fieldsRequired.add("loan_start");
				}
				if (!fieldsRequired.contains("loan_end")) {
					fieldsRequired.add("loan_end");
				}
				// Example: required fields ["name", "is_loaned"] become ["name", "is_loaned",
				// "loan_start", "loan_end"]; dates already present are not added twice.
				listInfo.setFieldsRequired(fieldsRequired);
			}
		}
		return query;
	}

	/**
	 * Adds a GET link to the asset that uses this one, when there is one and the requesting user
	 * may access it, then lets ScanDataAPIUtil process the link array. The href argument is only
	 * overwritten locally. Checked exceptions are rethrown unchecked because the signature
	 * declares none.
	 */
	protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView,
								  List<String> fields, JSONArray links, String href) {
		try {
			if (CommonUtil.isValidEntityBeanObject(eob)) {
				Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
				AllAssetBean allAssetBean = (AllAssetBean) eob;
				Long usedByAssetID = allAssetBean.fetchUsedByAssetID(null);
				if (CommonUtil.isValidLong(usedByAssetID) &&
						AssetUtil.getInstance().isUserAllowed(userId, usedByAssetID)) {
					AllAssetBean usedByAssetBean = allAssetBean.fetchUsedByAsset(null);
					String moduleName = AssetModuleEntityUtil.getInstance().getApiPluralName(usedByAssetBean.getModuleID());
					// Example: a used-by asset 501 in a module whose plural API name is P yields
					// href "/P/501" and a link named "asset_501".
					href = "/"+moduleName+"/"+usedByAssetID;
					links.put(apiRequest.er.getLinkAsObject("asset_"+usedByAssetID, href, EntityOperation.GET.getHttpMethod()));
				}
			}
			ScanDataAPIUtil.getInstance().processLinks(apiRequest, links);
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Decides whether an operation link is hidden for the current request's entity. A link without
	 * a name is kept. Otherwise the rules run in order, and each later rule is consulted only
	 * while the link is still shown, so the first rule that hides it wins. Checked failures become
	 * RuntimeException.
	 */
	protected boolean excludeLink(JSONObject oper){
		APIRequest apiRequest=APIContext.getAPIRequest();
		String method=oper.optString("method");
		String name=oper.optString("name");
		String entity=apiRequest.entity.getName();
		// Falls back to the link name when the link has no HTTP method, so the remote-server rule
		// still has a key to match.
		String method_name= method.isEmpty()?name:method;

		boolean is_excluded=false;
		try {
			if(!CommonUtil.isValidString(name)){
				return is_excluded;
			}

			// On a remote server, operations in the remote-control exclusion list are hidden
			// unless the link is one of the scan links.
			if( CommonUtil.isValidString(method_name) && ServiceDeskUtil.getInstance().isRemoteServer()
					&& AssetConstant.REMOTE_CONTROL_EXCLUDED_OPERATIONS.contains(method_name) && !AssetConstant.SCAN_LINKS.contains(name)){
				return true;
			}

			// Bean of the asset the links are built for; it can be absent, so the attach and
			// disposed-state rules test it before use.
			AllAssetBean allAssetBean = AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
			// The generic all-assets entity never offers reconcile, add or copy links.
			if ("asset_asset".equalsIgnoreCase(apiRequest.entity.getName()) && ("reconcile".equalsIgnoreCase(name)
					|| "add".equalsIgnoreCase(name) || "copy".equalsIgnoreCase((name)))) {
				return true;
			}
			if (AssetConstant.ASSET_LINKS.contains(name)) {
				DynamicEntity dynEntity = (DynamicEntity) apiRequest.entity;
				// A sub-module ID, when set, takes precedence over the module ID; asset-only links
				// are hidden when that module is not an asset module.
				Long moduleId = CommonUtil.isValidLong(dynEntity.getSubModuleId()) ? dynEntity.getSubModuleId() : dynEntity.getModuleId();
				is_excluded = !CommonUtil.isValidBoolean(AssetModuleEntityUtil.getInstance().isAsset(moduleId));
			}
			if (!is_excluded && AssetConstant.ATTACH_LINKS.contains(name) && CommonUtil.isValid(allAssetBean)) {
				// Attach links are hidden once this asset is already used by another asset.
				is_excluded = CommonUtil.isValidLong(allAssetBean.fetchUsedByAssetID(null));
			}

			if (!is_excluded && AssetConstant.NON_DISPOSED_LINKS.contains(name) && CommonUtil.isValid(allAssetBean)) {
				Long stateId = allAssetBean.fetchAssetStateID(null);
				// Links meant for non-disposed assets are hidden when the asset's state is one
				// excluded for links.
				is_excluded = AssetEntityUtil.getInstance().isStateExcludedForLinks(stateId);
			}

			if (!is_excluded && AssetConstant.SITE_LINKS.contains(name)) {
				// Site links are hidden when sites are disabled.
				is_excluded = !ServiceDeskUtil.getInstance().isSiteEnabled();
			}
			if (!is_excluded && (AssetConstant.COMPUTER_ONLY_LINKS.contains(name))) {
				// Computer-only links are hidden outside the computer module hierarchy.
				is_excluded = !AssetModuleEntityUtil.getInstance().isComputerHierarchy(this.entity);
			}

			if(!is_excluded && "links_get_ci".equals(name)) {
				// The CI link needs the CMDB module enabled.
				is_excluded = !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
			}

			// Links in the IN_ACTIVE_USER set are hidden when the asset's owner is no longer an
			// active user.
			if(!is_excluded && AssetConstant.IN_ACTIVE_USER.contains(name)  && CommonUtil.isValidLong(allAssetBean.getUserID()) && !AssetApiUtil.getInstance().isActiveUser(allAssetBean.getUserID())){
				is_excluded = true;
			}
			// Barcode actions that belong to the list view are hidden on the generic asset entity.
			if(entity.equals("asset_asset") && !is_excluded && AssetDetailApiUtil.ASSET_LIST_VIEW_BARCODE_ACTIONS.contains(name))
			{
				is_excluded = true;
			}
			// Barcode printing is hidden on remote servers.
			if(!is_excluded && ServiceDeskUtil.getInstance().isRemoteServer() && "print_barcodes".equalsIgnoreCase(name)) {
				is_excluded = true;
			}
			return is_excluded;
		}catch (Exception exception){
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Narrows the candidates for reference fields chosen under an asset's attachment or connection
	 * sub-resource, and for used_by_asset and virtual_machine, on top of the parent's criteria. In
	 * the navigation branches the grandparent ID is the asset whose sub-resource list is open.
	 * Each branch builds subqueries on ResourceAssociation, ResourceConnection or LoanResources
	 * and compares Resources.RESOURCEID with them through QueryUtil's numbered comparators.
	 * Without navigation info the parent's criteria are returned unchanged.
	 */
	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Criteria criteria =  super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
		NavigationInfo navInfo = AssetAPIRequestUtil.getNavigationInfo(apiRequest);
		if(navInfo != null) {
			String parentEntityName = AssetAPIRequestUtil.getParentEntityName(apiRequest);
			String referFieldName=referringField.getName();
			if("child_asset".equals(referFieldName) && "asset_attachment".equals(parentEntityName)) {//ASSET ATTACHMENT
				// Asset attachments are restricted to resources of the asset type, with a second
				// RESOURCEID condition against the grandparent's own ID.
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId = AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources","RESOURCETYPEID",assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources","RESOURCEID",entityId,1));
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetCriteria);
				
				// Subqueries over every RESOURCEID and every ASSTTORESOURCEID in
				// ResourceAssociation, so candidates are tested against both sides of existing
				// associations.
				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedColumn,9);
				
				SelectQuery associatedToQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedToQuery.addSelectColumn(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"));
				Column associatedToColumn = new DerivedColumn("ASSTTORESOURCEID",associatedToQuery);
				Criteria assetAssociatedToCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedToColumn,9);
				
				// and() is safe here because criteria is non-null after the merge above.
				criteria = criteria.and(assetAssociatedCriteria).and(assetAssociatedToCriteria);
				
				// Subquery of resources in LoanResources rows whose ISRETURNED matches false,
				// compared with the candidate's RESOURCEID.
				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources","RESOURCEID"));  //No I18N
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources","ISRETURNED",false,0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources","RESOURCEID",new DerivedColumn("RESOURCEID",usedByAssetQuery),9); //No I18N
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
				
			}else if("child_asset".equals(referFieldName) && "component_attachment".equals(parentEntityName)) { //COMPONENT ATTACHMENT
				// Same shape as the asset case but for the component type, and the association
				// subquery is limited to rows attached to the grandparent.
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long componentTypeId = AssetTypeEntityUtil.getInstance().getIDForComponent();
				Criteria componentCriteria = QueryUtil.getCriteria("Resources","RESOURCETYPEID",componentTypeId);
				componentCriteria = componentCriteria.and(QueryUtil.getCriteria("Resources","RESOURCEID",entityId,1));
				criteria = SDPAPIUtil.mergeCriteria(criteria, componentCriteria);
				
				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation","ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedColumn,9);
				
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);
				
				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources","RESOURCEID"));  //No I18N
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources","ISRETURNED",false,0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources","RESOURCEID",new DerivedColumn("RESOURCEID",usedByAssetQuery),9); //No I18N
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
				
			}else if("parent_asset".equals(referFieldName) && "asset_attachment".equals(parentEntityName)) { //parent_asset 
				// Parent candidates for an asset attachment are assets of the asset type, compared
				// against the grandparent and against the resources already associated to it.
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId = AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources","RESOURCETYPEID",assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources","RESOURCEID",entityId,1));
				
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetCriteria);
				
				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation","ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedColumn,8);
				
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);
			}else if("parent_asset".equals(referFieldName) && "component_attachment".equals(parentEntityName)) { //COMPONENT ATTACHMENT
				// Same as the asset-attachment parent case, using the component type.
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long componentTypeId = AssetTypeEntityUtil.getInstance().getIDForComponent();
				Criteria componentCriteria = QueryUtil.getCriteria("Resources","RESOURCETYPEID",componentTypeId);
				componentCriteria = componentCriteria.and(QueryUtil.getCriteria("Resources","RESOURCEID",entityId,1));
				criteria = SDPAPIUtil.mergeCriteria(criteria, componentCriteria);
				
				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation","ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedColumn,8);
				
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);
			}else if("child_asset".equals(referFieldName) && "asset_connection".equals(parentEntityName)) { //child_asset
				// Child candidates for a connection are assets of the asset type, compared against
				// both sides of every ResourceConnection row and against open loans.
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId = AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources","RESOURCETYPEID",assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources","RESOURCEID",entityId,1));
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetCriteria);

				SelectQuery connectedQuery = new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedQuery.addSelectColumn(Column.getColumn("ResourceConnection","RESOURCEID"));
				Column connectedColumn = new DerivedColumn("RESOURCEID",connectedQuery);
				Criteria assetConnectedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",connectedColumn,9);
				
				SelectQuery connectedToQuery = new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedToQuery.addSelectColumn(Column.getColumn("ResourceConnection","CONNECTEDRESOURCEID"));
				Column connectedToColumn = new DerivedColumn("CONNECTEDRESOURCEID",connectedToQuery);
				Criteria assetConnectedToCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",connectedToColumn,9);
				criteria = criteria.and(assetConnectedCriteria).and(assetConnectedToCriteria);
				
				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources","RESOURCEID"));  //No I18N
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources","ISRETURNED",false,0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources","RESOURCEID",new DerivedColumn("RESOURCEID",usedByAssetQuery),9); //No I18N
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
	
			}else if("parent_asset".equals(referFieldName) && "asset_connection".equals(parentEntityName)) { //parent_asset
				// Parent candidates for a connection are compared only with the resources already
				// connected to the grandparent; no type restriction is added.
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				SelectQuery connectedQuery = new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedQuery.addSelectColumn(Column.getColumn("ResourceConnection","RESOURCEID"));
				connectedQuery.setCriteria(QueryUtil.getCriteria("ResourceConnection","CONNECTEDRESOURCEID", entityId));
				Column connectedColumn = new DerivedColumn("RESOURCEID",connectedQuery);
				Criteria assetConnectedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",connectedColumn,8);
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetConnectedCriteria);
				
			}else if("used_by_asset".equals(referFieldName)) { //used_by_asset
				// used_by_asset candidates are compared against resources in unreturned loans and
				// against resources on the child side of any association.
				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources","RESOURCEID"));  //No I18N
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources","ISRETURNED",false,0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources","RESOURCEID",new DerivedColumn("RESOURCEID",usedByAssetQuery),9); //No I18N
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
				
				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources","RESOURCEID",associatedColumn,9);
				
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);
				
			}else if("virtual_machine".equals(referFieldName)) { //virtual_machine
				// Subquery of resources having neither a VMInfo nor a VMHosts row: after the LEFT
				// joins both WORKSTATIONID columns are null.
				SelectQuery vmQuery = new SelectQueryImpl(Table.getTable("Resources"));
				vmQuery.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
				vmQuery.addJoin(new Join("Resources","VMInfo",new String[] {"RESOURCEID"},new String[] {"WORKSTATIONID"},Join.LEFT_JOIN));
				vmQuery.addJoin(new Join("Resources","VMHosts",new String[] {"RESOURCEID"},new String[] {"WORKSTATIONID"},Join.LEFT_JOIN));
				Criteria vmCriteria = new Criteria(Column.getColumn("VMInfo","WORKSTATIONID"),null,QueryConstants.EQUAL);
				vmCriteria = vmCriteria.and(new Criteria(Column.getColumn("VMHosts","WORKSTATIONID"),null,QueryConstants.EQUAL));
				vmQuery.setCriteria(vmCriteria);
				
				Column vmColumn = new DerivedColumn("RESOURCEID",vmQuery);
				Criteria vmCrit = QueryUtil.getCriteria("Resources","RESOURCEID",vmColumn,8);
				criteria = SDPAPIUtil.mergeCriteria(criteria, vmCrit);
			}
		}
		return criteria;
		
	}

	/**
	 * Adds asset display attributes to the parent's custom attributes. These are a "GHz" unit for
	 * processor speed, the memory base unit during import, the for_detail_view, for_filter_view
	 * and for_list_view flags from their field lists, and show_progress_bar for Percentage display
	 * types. A field without an entity gets only the parent's attributes.
	 */
	@Override
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
		JSONObject customAttributeObject =  super.getCustomAttributesForField(f, includeSubFields, apiRequest, parentInfo);

		if(CommonUtil.isValid(f))
		{
			Entity entity = f.getEntity();
			if(CommonUtil.isValid(entity))
			{
				String fieldName = f.getName();
				String entityName = entity.getName();
				if("asset_sub_processor".equals(entityName) && "speed".equals(fieldName)) {
					customAttributeObject.put("unit","GHz");
				}
				// The memory unit is reported only when the request's context param is "import".
				if(apiRequest != null && apiRequest.inputData != null  &&  "import".equals(apiRequest.inputData.getContextParam())){
					if(FieldType.MEMORY.equals(f.getFieldType())) {
						customAttributeObject.put("unit", AssetUtil.getInstance().getBaseUnitForMemoryField(f.getName()));
					}
				}
				
				customAttributeObject.put("for_detail_view", AssetField.includedForView(f, "for_detail_view", AssetDetailApiUtil.DETAILS_VIEW_FIELDS));
				
				customAttributeObject.put("for_filter_view", AssetField.includedForView(f, "for_filter_view", AssetFieldUtil.getInstance().getFilterViewFieldList(entity,apiRequest)));
				
				customAttributeObject.put("for_list_view", AssetField.includedForView(f, "for_list_view", AssetFieldUtil.getInstance().getListViewFieldList(entity,apiRequest)));
				
				if("Percentage".equals(f.getDisplayType())) {
					customAttributeObject.put("show_progress_bar", true);
				}
			}
		}
		return customAttributeObject;
	}

	/**
	 * Picks which child fields of a reference field are exposed, by context. Import includes only
	 * the children listed for the parent field in CHILD_FIELDS_FOR_IMPORT. Collections that allow
	 * adding referenced entities include non-internal, non-identifier children. Other contexts use
	 * the refer-entity lists, with extra exclusions in the filter contexts. Cases not decided here
	 * go to the parent.
	 */
	@Override
	protected boolean includeChildFields(Field f,Field childfield, InputData inputData, NavigationInfo parentInfo) {
		
		if(CommonUtil.isValid(f) && CommonUtil.isValid(childfield)) {
			String contextParam = AssetAPIRequestUtil.getContextParam(inputData);
			if("import".equals(contextParam)) {
				HashMap<String, ArrayList<String>> childEntityFieldsMap = AssetConstant.CHILD_FIELDS_FOR_IMPORT;
				List<String> fields = childEntityFieldsMap.get(f.getName());
				// Example: in import, if the map lists ["name", "serial"] for field F, child
				// "serial" is included and every other child of F is excluded without consulting
				// the parent.
				if(fields != null && fields.contains(childfield.getName())) {
					return true;
				}else {
					return false;
				}
			}else if(f.isCollection() && f.isAddRefEntityEnabled() && !f.isInternal()) {
				// Internal or identifier children of such a collection do not return false here;
				// they fall through to the parent's rule.
				if(!childfield.isInternal() && !childfield.isIdentifier()) {
					return true;
				}
			}else if(!"advanced_filter".equals(contextParam) && !"list_view_filter".equals(contextParam)) {
				Entity referEntity = f.getRefEntity();
				if(CommonUtil.isValid(referEntity)) {
					String referEntityName = referEntity.getName();
					if(defaultAssetReferEntities.contains(referEntityName) || assetReferEntitiesForChildFields.contains(referEntityName)) {
						return (childfield.isPartialField()  && !childfield.isIdentifier() && !childfield.isInternal());
					}
				}
			}else {
				Entity referEntity = f.getRefEntity();
				if(CommonUtil.isValid(referEntity)) {
					String referEntityName = referEntity.getName();
					if(defaultAssetReferEntities.contains(referEntityName)) {
						// Filter contexts also drop children that refer to media and the
						// all_product_type child.
						return (childfield.isPartialField()  && !childfield.isIdentifier() && !childfield.isInternal() && !"media".equals(childfield.getRefEntityName()) && !"all_product_type".equals(childfield.getName()));
					}
				}
			}
		}
		return super.includeChildFields(f, childfield, inputData, parentInfo);
	}

	/**
	 * Names the fields returned for allowed-value lookups of this entity: id and name, plus the
	 * entity's inactive-marker field when it has one. Under a booked_asset parent, ten
	 * booking-related fields are appended.
	 */
	public String[] getFieldsForAllowedValues() {
		Field deletedField = APIFrameworkUtil.getInactiveField(entity);
		String[] fields = null;
		if (deletedField != null) {
			fields = new String[] { "id", "name", deletedField.getName() };
		} else {
			fields = new String[] { "id", "name" };
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if(navInfo != null) {
			String name = apiRequest.navigationInfo.getParentEntity().getName();
			if ("booked_asset".equals(name)) {
				// Example: with an inactive field, fields has length 3, so the copy has length 13
				// and the extra names fill indices 3 to 12; without one, they fill indices 2 to
				// 11.
				String[] extraFields = Arrays.copyOf(fields, fields.length + 10);
				extraFields[fields.length] = "product";
				extraFields[fields.length+1] = "product_type";
				extraFields[fields.length+2] = "user";
				extraFields[fields.length+3] = "department";
				extraFields[fields.length+4] = "site";
				extraFields[fields.length+5] = "is_loanable";
				extraFields[fields.length+6] = "barcode";
				extraFields[fields.length+7] = "org_serial_number";
				extraFields[fields.length+8] = "loan_start";
				extraFields[fields.length+9] = "loan_end";
				
				
				return extraFields;
			}
		}
		return fields;
	}

	/**
	 * Maps a child table to its column pointing at the parent asset. VMInfo uses HOSTID, the scan
	 * tables SoftwareInfo, SystemHotFixInfo and SystemInfo use WORKSTATIONID, and every other
	 * non-empty name uses RESOURCEID. The parent's rule is reached only for a null or empty table
	 * name.
	 */
	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		 if(CommonUtil.isValidString(childTable))
		  {
		   switch(childTable)
		   {
		   case "ResourceCost":
		    return "RESOURCEID";
		   case "VMInfo":
			return "HOSTID";  
		   case "SoftwareInfo":
		   case "SystemHotFixInfo":
		   case "SystemInfo":
			return "WORKSTATIONID";
		   case "MobileAppInfo":
			return "RESOURCEID";
		   default:
		    return "RESOURCEID";
		   }
		  }
		 return super.getParentColumnName(identifierField, parentTable, childTable);
	}

	/**
	 * Returns the column in a related table that refers back to the asset. It matches first by the
	 * referring field's name and then by its referenced entity's name. Scan-based hardware and
	 * software sub-entities use WORKSTATIONID, hosted virtual machines use HOSTID, and the other
	 * listed entities use RESOURCEID. Unmatched fields go to the parent.
	 */
	@Override
	public String getReferringColumnName(Field refField) throws Exception{

		String columnName = null;
		if (CommonUtil.isValid(refField)) {
			String refFieldName = refField.getName();
			if (CommonUtil.isValidString(refFieldName)) {
				switch(refFieldName){
					case "costs":
						columnName = "RESOURCEID";
						break;
					case "child_assets":
						// Child assets point at their parent through ASSTTORESOURCEID; a
						// field-name match here takes precedence over any refer-entity mapping
						// below.
						columnName = "ASSTTORESOURCEID";
						break;
					case "asset_attachments":
						columnName = "RESOURCEID";
						break;
					case "asset_connections":
						columnName = "RESOURCEID";
						break;
					case "business_service_connections":
						columnName = "RESOURCEID";
						break;
					case "component_attachments":
						columnName = "RESOURCEID";
						break;
				}
			}

			if (!CommonUtil.isValidString(columnName)) {
				String refEntityName = refField.getRefEntityName();
				if (CommonUtil.isValidString(refEntityName)) {
					switch(refEntityName){
						case "attachment":
							columnName = "RESOURCEID";
							break;
						case "asset_depreciation_detail":
							columnName = "RESOURCEID";
							break;
						case "depreciation_values":
							columnName = "RESOURCEID";
							break;
						case "asset_sub_cost":
							columnName = "RESOURCEID";
							break;
						case "contract":
							columnName = "RESOURCEID";//contract
							break;
						case "asset_sub_network_adapter":
							columnName = "WORKSTATIONID";//network adapter
							break;
						case "asset_sub_hard_disk":
							columnName = "WORKSTATIONID";//hard disk
							break;
						case "asset_sub_keyboard":
							columnName = "WORKSTATIONID";//Keyboard
							break;
						case "asset_sub_logical_drive":
							columnName = "WORKSTATIONID";//logical drive
							break;
						case "asset_sub_memory_module":
							columnName = "WORKSTATIONID";//memory module
							break;
						case "asset_sub_monitor":
							columnName = "WORKSTATIONID";//monitor
							break;
						case "asset_sub_motherboard":
							columnName = "WORKSTATIONID";//motherboard
							break;
						case "asset_sub_mouse":
							columnName = "WORKSTATIONID";//mouse
							break;
						case "asset_sub_multimedia":
							columnName = "WORKSTATIONID";//multimedia
							break;
						case "asset_sub_physical_drive":
							columnName = "WORKSTATIONID";//physical drive
							break;
						case "asset_sub_port":
							columnName = "WORKSTATIONID";//port
							break;
						case "asset_sub_printer":
							columnName = "WORKSTATIONID";//printer
							break;
						case "asset_sub_processor":
							columnName = "WORKSTATIONID";//processor
							break;
						case "asset_sub_usb_controller":
							columnName = "WORKSTATIONID";//usb controller
							break;
						case "asset_sub_user_account":
							columnName = "WORKSTATIONID";//user account
							break;
						case "asset_sub_sound_card":
							columnName = "WORKSTATIONID";//sound card
							break;
						case "asset_sub_network_domain":
							columnName = "WORKSTATIONID";//Network Domain
							break;
						case "asset_sub_network_dns":
							columnName = "WORKSTATIONID";// DNS Connection
							break;
						case "service_pack_installation":
							columnName = "WORKSTATIONID";// Installed Service pack
							break;
						case "software_installation":
							columnName = "WORKSTATIONID";// Installed Software
							break;
						/**
						 * 	Virtual machine sub resources refer to their host through HOSTID.
						 */
						case "asset_sub_virtual_machine":
							columnName= "HOSTID";// Hosted Virtual Machines
							break;
						case "asset_sub_input_unit":
							columnName = "RESOURCEID";// Input unit
							break;
						case "asset_sub_marker_supply_unit":
							columnName = "RESOURCEID";// Marker supply unit
							break;
						case "asset_sub_marker_sub_unit":
							columnName = "RESOURCEID";// Marker sub unit
							break;
						case "asset_sub_output_unit":
							columnName = "RESOURCEID";//output unit
							break;
						case "asset_sub_sensor":
							columnName = "RESOURCEID";//sensor
							break;
						case "asset_sub_device_interface":
							columnName = "RESOURCEID";// Device Interface
							break;
						case "asset_sub_netapp_aggregator":
							columnName = "RESOURCEID";//aggregator
							break;
						case "asset_sub_netapp_physical_disk":
							columnName = "RESOURCEID";//disk
							break;
						case "asset_sub_netapp_volume":
							columnName = "RESOURCEID";// volume
							break;
						case "asset_sub_switch_port":
							columnName = "RESOURCEID";// switch port
							break;
						case "asset_sub_camera":
							columnName = "RESOURCEID";// cameras
							break;
						case "asset_sub_mobile_network":
							columnName = "RESOURCEID";// network
							break;
						case "asset_sub_mobile_certificate":
							columnName = "RESOURCEID";// certificates
							columnName = "RESOURCEID";
							break;
						case "mobile_application_installation":
							columnName = "RESOURCEID";// installed apps
							break;
					}
				}
			}
		}
		return CommonUtil.isValidString(columnName) ? columnName : super.getReferringColumnName(refField);
	}

	/**
	 * Adds row-level scoping to list queries. Users with restricted asset access get site
	 * criteria. The owned_assets or loaned_assets filter, read from the asset_filter_by transient
	 * value, adds a LEFT join to ResourceOwner limited to rows owned by the request's user. A null
	 * request adds nothing.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(com.adventnet.ds.query.SelectQuery query, APIRequest apiRequest) throws Exception{

		if (apiRequest != null) {
			Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
			Object transientValueObj = apiRequest.getTransientValue("asset_filter_by");
			if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
				ServiceDeskUtil.getInstance().addSiteCriteria(query, null, userId);
			}
			if (transientValueObj != null) {
				String filterBy = transientValueObj.toString();
				if("owned_assets".equals(filterBy) || "loaned_assets".equals(filterBy)) {
						// The owner join and criterion are added only when getJoins returns a
						// list.
						List<com.adventnet.ds.query.Join> ownerJoin = query.getJoins();
						if (ownerJoin != null) {
							com.adventnet.ds.query.Join joinOwner = new com.adventnet.ds.query.Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
							query.addJoin(joinOwner);
							Criteria scopeCri = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, QueryConstants.EQUAL);
							query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), scopeCri));
						}
					}
			}

		}
	}

	/**
	 * For users without the ViewInventoryWS role, outside allowed-value lookups, limits the
	 * selected fields to the cached requester field list for the current asset_filter_by value. A
	 * requested list is intersected with the cache; an empty request takes the whole cached list.
	 * Example: requested [name, state, cost] with cached [name, state] gives [name, state]. A null
	 * or empty cache changes nothing.
	 */
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception{

		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && input.getAllowedValuesInfo() == null && APIContext.getAPIRequest() != null) {
			Object transientObj = APIContext.getAPIRequest().getTransientValue("asset_filter_by") ;
			String filterBy = transientObj != null ? transientObj.toString() : null ;
			ArrayList<String> globalPersonalizationList = AssetApiUtil.getInstance().getRequesterFieldsFromCache(filterBy) ;
			ArrayList<String> requiredFields = (ArrayList<String>)input.getRequiredFields() ;

			if (globalPersonalizationList != null && !globalPersonalizationList.isEmpty()) 
			{
				if (requiredFields != null && !requiredFields.isEmpty()) 
				{
					// retainAll edits the list obtained from ListInfo in place before it is set
					// back.
					requiredFields.retainAll(globalPersonalizationList) ;	
					input.setFieldsRequired(requiredFields);
				}
				else 
				{
					input.setFieldsRequired(new ArrayList<String>(globalPersonalizationList));
				}
			}
		}

		super.addSelectColumnsToSelectQuery(query,input);
	}

	/**
	 * Allowed-value queries get the same site restriction as list queries for users with
	 * restricted asset access.
	 */
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception{
		SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, userId);
		}
		return sql;
	}

	/**
	 * Builds the single-asset query. An invalid ID fails with 4001 naming the identifier field. A
	 * personality entity uses its personality query; otherwise every get-operation table is
	 * left-joined, and EntityInstanceAssociation is joined through CMDBApiUtil with three of its
	 * columns selected. UDF tables are appended in both cases. For deletes, the parent association
	 * and any open loan are also joined so convertToJSON can record them.
	 */
	public SelectQuery getSelectQueryForEntityGet(Long id)throws Exception{

		Long assetID = CommonUtil.getLongValue(id);
		if (!CommonUtil.isValidLong(assetID)) {
			throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
		}

		SelectQuery selectQuery;
		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String personalityName = entity.getPersonalityName();
		String colName = field.getColumnName();
		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);
		if (personalityName != null) {
			selectQuery = QueryConstructor.getForPersonality(personalityName, crit);
		}
		else {
			List<String> allTables = entity.getAllTablesForGetOperation();
			List<String> allTables1 = new ArrayList<String>();
			allTables1.addAll(allTables);
			allTables1.removeIf(table -> "EntityInstanceAssociation".equals(table));
			// Every table is a LEFT join, so an asset missing a row in an optional table is still
			// returned.
			boolean isLeftJoins[] = new boolean[allTables1.size()]; //left join true
			Arrays.fill(isLeftJoins, true);
			selectQuery = QueryConstructor.get(allTables1 , isLeftJoins, crit);
			CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(selectQuery, "asset_asset", "Resources", "RESOURCEID");
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
		}
		List<Field> fields = EntityFields.getUDFHolderFields(entity);
		for(Field udfField : fields){
			UDFValueHandler.appendTableToQuery(selectQuery,udfField,true);
		}

		APIRequest apiRequest = APIContext.getAPIRequest();
		if (EntityOperation.DELETE.equals(apiRequest.operation)){
			// The alias ResourceAssociation_delete keeps this join apart from any
			// ResourceAssociation table already in the query; convertToJSON reads its row under
			// that alias.
			Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), Column.getColumn("ResourceAssociation_delete", "RESOURCEID"), QueryConstants.EQUAL);
			selectQuery.addJoin(new com.adventnet.ds.query.Join("Resources", "Resources", "ResourceAssociation", "ResourceAssociation_delete", cri, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("ResourceAssociation_delete", "*"));

			cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), Column.getColumn("LoanResources", "RESOURCEID"), QueryConstants.EQUAL);
			// Only loans whose ISRETURNED is false, that is still open, are joined.
			cri = cri.and(new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), Boolean.valueOf(false), QueryConstants.EQUAL));
			selectQuery.addJoin(new com.adventnet.ds.query.Join("Resources", "LoanResources", cri, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources","LOANRESOURCEID"));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources","LOANID"));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources","RESOURCEID"));
		}
		return selectQuery;
	}

	/**
	 * Replaces the system log message for deletes; other operations keep the parent's message.
	 * Example: deleting an asset named "Laptop-7" logs "Deleted the assets[Laptop-7]".
	 */
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff){
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		StringBuffer assetBuffer =  new StringBuffer();
		if (EntityOperation.DELETE.equals(operation)){
			assetBuffer.append("Deleted the assets[" + resultJSON.optString("name") + "]");
			sysLogInfo.put("message", assetBuffer.toString());
		}
		return sysLogInfo;
	}

	/**
	 * Applies the module hierarchy scoping to partial-data queries of dynamic entities, merged
	 * with the criteria the parent already set.
	 */
	@Override
	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired)throws Exception{
		SelectQuery partialSql = super.getSelectQueryForPartialData(referringEntity, referringField, partialFieldsRequired);
		if (entity.isDynamicEntity()) {
			Criteria crit = hierarchyScopingCriteria();
			Criteria origCrit = partialSql.getCriteria();
			partialSql.setCriteria(SDPAPIUtil.mergeCriteria(origCrit,crit));
		}
		return partialSql;
	}

	/**
	 * Appends the asset prerequisite tables to the parent's list; applyEntityScope uses this for
	 * "Resources" when it has to join the asset tables itself.
	 */
	@Override
	public List<String> getPreRequisiteTables(String tableName){
		List<String> tableNames = super.getPreRequisiteTables(tableName);
		tableNames.addAll(AssetUtil.getInstance().getPreRequisiteTables(entity));
		return tableNames;
	}

	/**
	 * After the parent handles the error, a delete failure other than code 4005 is stored in the
	 * issueWhileDeleting transient value.
	 */
	@Override
	protected void handleError(APIRequest apiRequest, SDPAPIException exception){
		super.handleError(apiRequest, exception);
		if (exception.getErrorCode() == 4005) return;
		else if (EntityOperation.DELETE.equals(apiRequest.operation)) {
			apiRequest.setTransientValue("issueWhileDeleting", exception);
		}


	}

	/**
	 * A grouped list is sorted by each group-by column, in group-by order. This applies only when
	 * the request gives no sort field and no sort field list, and is not an allowed-value lookup.
	 */
	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception{
		super.handleSortField(input, query);
		if(!CommonUtil.isValidString(input.getSortField()) && !CommonUtil.isValidJSONArray(input.getSortFields()) &&  !CommonUtil.isValid(input.getAllowedValuesInfo()))
		{
			List<String> fieldNames  = input.getGroupByFields();
			GroupByClause groupByClause = query.getGroupByClause();
			if(CommonUtil.isValidCollection(fieldNames) && CommonUtil.isValid(groupByClause))
			{
				List<Column> columns = groupByClause.getGroupByColumns();
				if(CommonUtil.isValidCollection(columns))
				{
					List<SortColumn> sortColumnList = new ArrayList<>();
					Iterator<Column> iterator =  columns.iterator();
					while (iterator.hasNext()) {
						Column column = iterator.next();
						SortColumn sortColumn = new SortColumn(column, true, true, true);
						sortColumnList.add(sortColumn);
					}
					query.addSortColumns(sortColumnList);
				}
			}
		}
	}

	/**
	 * Selects a count over the identifier field and sorts by it; nothing is added when no
	 * functional column can be built.
	 */
	protected void addDefaultMetricColumns(SelectQuery query) {
		Column column = getFunctionalColumn(EntityFields.getIdentifierField(entity), "count" );
		if(CommonUtil.isValid(column)) {
			SortColumn sortColumn = new SortColumn(column, true, true, true);
			query.addSelectColumn(column);
			query.addSortColumn(sortColumn);
		}
	}

	/**
	 * After the parent propagates history, add and delete operations on a child data object that
	 * holds SpaceToAssetMapping rows also record history. They do this through a bridge class
	 * loaded by name at run time.
	 */
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
		if (CommonUtil.isValidString(operation) && ("add".equals(operation) || "delete".equals(operation)) && childDO.containsTable("SpaceToAssetMapping")) {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.addHistoryForChildEntity(operation,desc,childDO);
		}
	}

	/**
	 * Ignores the operation and returns the description stored on the bean, which handleOperation
	 * sets for copies just before writing history.
	 */
	protected String getHistoryDescription(String operation, EntityBeanObject entityJson){
		AllAssetBean bean = (AllAssetBean) entityJson;
		String d = bean.fetchHistoryDescription(null);
		return d;
	}

	/**
	 * Turns each history row into a JSON entry. It maps the configured history columns, caching
	 * user objects per user ID and parent partial data per foreign key so each is built once. It
	 * copies ADDITIONAL_INFO keys into the entry, names the operation from its diff rows, and
	 * builds a diff array. Diff rows with sub-history mappings are rendered per secondary key,
	 * with edits delegated to the sub-entity's handler.
	 */
	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		Iterator<Row> iter = dob.getRows(historyTable);
		JSONArray list = new JSONArray();
		Map<String, JSONObject> partialDataHolder = new HashMap();
		String historyFKColumnName = getHistoryFKColumnName();
		while (iter.hasNext()) {
			Row r = iter.next();
			JSONObject row = new JSONObject();
			String operationName = null;
			Map<String, String> historyCols = getHistoryColumns();
			Iterator<String> hisIter = historyCols.keySet().iterator();
			while (hisIter.hasNext()) { //Iterating through all the history columns(by, time, comment, additional_info) which correspond to conditional columns
				String hisField = hisIter.next();
				String colName = historyCols.get(hisField); //table column name
				Object val = r.get(colName);
				if (hisField.equals("by")) { //History table by field.
					if (historyCols.get("by").equals(colName)) {
						// Cache key example: user 42 is stored under "user_partial_data42", and
						// every later row by the same user reuses that object.
						long userId = (long) r.get(historyCols.get("by"));
						if (partialDataHolder.get("user_partial_data"+userId) != null) {
							val = partialDataHolder.get("user_partial_data"+userId);
						} else {
							val = getPartialObjForHistory(dob, historyTable, colName, r, null);
							partialDataHolder.put("user_partial_data"+userId, (JSONObject) val);
						}
					} else {
						val = getPartialObjForHistory(dob, historyTable, colName, r, null);
					}
				} else if (hisField.contains("_entity")) { //Gets the entity that has fkcol as its pk
					Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(hisField);
					hisField = APIFrameworkUtil.getFieldNameForHistory(hisField);	//setting hisField 'xxx_entity' to just 'xxx' for json
					val = getPartialObjForHistory(dob, historyTable, colName, r, refEntity);
				} else {
					val = transformHistoryValue(hisField, val);
				}

				// The raw operation value is held aside; the entry's operation is replaced further
				// down by transformOperationName.
				if (hisField.equals("operation")) {
					operationName = (String)val;
				} else if (hisField.equals("time")) {
					val = APIFrameworkUtil.getDateTimeObject(val);
				}
				if (val != null) {
					row.put(hisField, val);
				}
			}
			if (partialFields != null) {	//For parent/custom fk column in history views
				Long id = (Long) r.get(historyFKColumnName);
				// The cache key is the entity name, an underscore and the foreign key, for example
				// "asset_computer_1001".
				if (partialDataHolder.get(entity.getName()+"_"+id) != null) {
					row.put(entity.getName(), partialDataHolder.get(entity.getName()+"_"+id));
				} else {
					JSONObject tempObj = new JSONObject();
					for (Field pField : partialFields) {
						String pFieldTable = pField.getTableName();
						String pFieldCol = pField.getColumnName();
						Criteria partialDataCriteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), r.get(entity.getHistoryFKCol()), QueryConstants.EQUAL);
						Row pRow = dob.getRow(pFieldTable, partialDataCriteria);
						if (pRow != null) {
							Object tempVal = pRow.get(pFieldCol);
							tempObj.put(pField.getName(), APIFrameworkUtil.convertDataType(tempVal));
						}
					}
					// Only non-empty partial data is cached, so a row with no matching data is
					// looked up again for the next history row.
					if (tempObj.length() > 0) {
						row.put(entity.getName(), tempObj);
						partialDataHolder.put(entity.getName()+"_"+id, tempObj);
					}
				}
			}
			// ADDITIONAL_INFO is parsed as a JSON object and its keys copied onto the entry,
			// overwriting same-named keys. A missing or unparsable value is skipped by the empty
			// catch.
			try {
				JSONObject additionalInfo = new JSONObject(r.get("ADDITIONAL_INFO").toString());
				Iterator keys = additionalInfo.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					row.put(key, additionalInfo.get(key));
				}
			} catch (Exception e) {
			}
			// transformOperationName receives the diff rows of this HISTORYID, or null when there
			// is no diff data.
			operationName = transformOperationName(operationName, historyDiffDO != null && !historyDiffDO.isEmpty() ? historyDiffDO.getDataObject(hisdiff,new Criteria(Column.getColumn(hisdiff, "HISTORYID"), r.get("HISTORYID"), QueryConstants.EQUAL)) : null);
			row.put("operation", operationName);
			if (historyDiffDO != null && !historyDiffDO.isEmpty()) {
				Iterator<Row> diffiter = historyDiffDO.getRows(hisdiff, r);
				JSONArray diff = null;
				diff = new JSONArray();
				while (diffiter.hasNext()) {
					Row diffrow = diffiter.next();
					String fieldName = (String) diffrow.get("COLUMNNAME");
					Field field = EntityFields.getFieldByName(entity, fieldName);
					String diffOperationName = diffrow.getString("OPERATION");
					String secPKValue = null;
					String fieldDisplayName = diffrow.getString("FIELD_DISPLAY_NAME");
					// A field known to the entity supplies its current display value; otherwise
					// the stored FIELD_DISPLAY_NAME is kept.
					if(field != null){
						fieldDisplayName = field.getDisplayValue();
					}
					HashMap<Long,String> subHistoryIDtoSecPK = new HashMap<>();
					// Each mapping row records sub-history ID to secondary key. For operations
					// other than edit, one diff entry per mapping is built with current value
					// {"sec_pk_value": key}, which constructHistoryDiffJSON flattens.
					if(historyDiffDO.containsTable("AssetSubHistoryMapping")){
						Criteria subHistoryMappingcriteria = new Criteria(new Column("AssetSubHistoryMapping", "ASSETHISTORYDIFFID"),diffrow.get("DIFFID") , QueryConstants.EQUAL);
						Iterator<Row> subHistoryMappingIterator = historyDiffDO.getRows("AssetSubHistoryMapping",subHistoryMappingcriteria);
						while(subHistoryMappingIterator.hasNext()){
							Row subHistoryMappingRow = subHistoryMappingIterator.next();
							Long subHistoryID = subHistoryMappingRow.getLong("ASSETSUBHISTORYID");
							// A null secondary key is stored as an empty string.
							secPKValue = subHistoryMappingRow.getString("SEC_PK_VALUE") != null ? subHistoryMappingRow.getString("SEC_PK_VALUE") : "";
							subHistoryIDtoSecPK.put(subHistoryID,secPKValue);
							if(!"edit".equals(diffOperationName)) {
								constructHistoryDiffJSON(fieldName, null, new JSONObject().put("sec_pk_value", secPKValue),diffOperationName, diff,diffrow);
							}
						}
						// For edits, the changed sub-fields of every mapped sub-history are
						// fetched with one IN criterion. They are rendered by the handler of the
						// field's referenced entity.
						if(diffOperationName != null && "edit".equals(diffOperationName) && historyDiffDO.containsTable("AssetSubHistoryDiff") && !subHistoryIDtoSecPK.isEmpty()){
							Criteria subHistoryDiffCriteria = new Criteria(new Column("AssetSubHistoryDiff", "HISTORYID"),subHistoryIDtoSecPK.keySet().toArray(),QueryConstants.IN);
							Iterator<Row> subHistoryDiffIterator = historyDiffDO.getRows("AssetSubHistoryDiff",subHistoryDiffCriteria);
							while (subHistoryDiffIterator.hasNext()){
								Row subHistoryDiffRow = subHistoryDiffIterator.next();
								Long subHistoryIDFromRow = subHistoryDiffRow.getLong("HISTORYID");
								String subFieldName = (String) subHistoryDiffRow.get("COLUMNNAME");
								Object previousValue =  subHistoryDiffRow.get("PREV_VALUE");
								Object currentValue =  subHistoryDiffRow.get("CURRENT_VALUE");
								String secPKValueFromRow = subHistoryIDtoSecPK.get(subHistoryIDFromRow);
								// When the column is not a field of this entity, the
								// asset_sub_template entity and its handler are used.
								String refEntityName = field != null ? field.getRefEntityName() : "asset_sub_template";
								Object handlerInstance = field != null ? field.getRefEntity().getHandlerInstance() : Entity.getByName("asset_sub_template").getHandlerInstance();
								switch(refEntityName){
									case "software_installation" :
										((SoftwareInfoHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName,secPKValueFromRow,subFieldName,previousValue,currentValue,diffOperationName,diff,subHistoryDiffRow);
										break;
									case "service_pack_installation" :
										((ServicePackEntityHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName,secPKValueFromRow,subFieldName,previousValue,currentValue,diffOperationName,diff,subHistoryDiffRow);
										break;
									case "mobile_application_installation" :
										((MobileApplicationInstallationHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName,secPKValueFromRow,subFieldName,previousValue,currentValue,diffOperationName,diff,subHistoryDiffRow);
										break;
									default :
										((AssetSubHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName,secPKValueFromRow,subFieldName,previousValue,currentValue,diffOperationName,diff,subHistoryDiffRow);
								}
							}
						}

						// A diff row in this branch that had no mapping rows is rendered as a
						// plain diff.
						if(subHistoryIDtoSecPK.isEmpty()){
							constructHistoryDiffJSON(fieldName,diffrow.get("PREV_VALUE"),diffrow.get("CURRENT_VALUE"),diffOperationName,diff,diffrow);
						}
						// Skips the plain rendering below so a diff row from this branch is not
						// added twice.
						continue;
					}
					Object previousValue =  diffrow.get("PREV_VALUE");
					Object currentValue =  diffrow.get("CURRENT_VALUE");
					constructHistoryDiffJSON(fieldName,previousValue,currentValue,diffOperationName,diff,diffrow);
				}
				row.put("diff", diff);
			}
			list.put(transformHistoryJson(row, r));
		}
		return list;
	}

	/**
	 * Builds the partial object for one referencing history column. The "by" column yields the
	 * user object. Any other column yields the partial fields of the referenced entity's row
	 * related to the history row, transformed with this entity's transformer. Returns null when
	 * that row is not in the data object.
	 */
	protected JSONObject getPartialObjForHistory(DataObject dobj, String historyTable, String historyCol, Row historyRow, Entity refEntity) throws Exception {
		JSONObject obj = new JSONObject();
		Map<String, String> historyCols = getHistoryColumns();
		if (historyCols.containsKey("by") && historyCols.get("by").equals(historyCol)) {
			Long userId = (Long) historyRow.get(historyCols.get("by"));
			obj = getUserObject(dobj, userId);
		} else {
			Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
			Row row = dobj.getRow(refEntityIdField.getTableName(), historyRow);
			if (row == null) {
				return null;
			}
			List<Field> partialFields = EntityFields.getPartialFields(refEntity);
			for (Field field : partialFields) {
				if (field.getTableName() != null) {
					Object val = row.get(field.getColumnName());
					EntityTransformer transformer = entity.getTransformer();
					Object value = transformer.getTransformedValue(field, val, null);
					obj.put(field.getName(), value);
				}
			}
		}

		return obj;
	}

	/**
	 * The asset license decides; internal calls made while the SAMPLE_ENTRIES additional info is
	 * set are allowed without it.
	 */
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		Boolean isEnabled = SDPAPIUtil.validateLicenseForEntity("asset");
		if (isEnabled == false && apiRequest != null && apiRequest.isInternalCall() &&  MDHThreadLocal.getAdditionalInfo("SAMPLE_ENTRIES") != null ) {
			isEnabled = true;
		}
		return isEnabled;
	}

	/**
	 * Requests flagged to skip authorization pass outright. Otherwise the parent's verdict stands,
	 * except that a restricted user is refused an asset bean outside their allowed assets. Role
	 * checks can only turn the result to false: upload updates need ModifyInventoryWS, attachment
	 * reads need ViewInventoryWS, and attachment deletes need ModifyInventoryWS or
	 * DeleteInventoryWS.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

		if(apiRequest.requestPolicy.skipAuthorization){
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(isAuthorized) {
			Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
			boolean isAssetRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId);
			if (isAssetRestricted && eob instanceof AssetBean) {
				Long resourceID = ((AssetBean) eob).fetchID(null);
				if (CommonUtil.isValidLong(resourceID) && !AssetUtil.getInstance().isUserAllowed(userId, resourceID)) {
					return false;
				}
			}
		}
		String operationName = info.operationName;
		String entityName = apiRequest.entity.getName();
		if (apiRequest.operation == EntityOperation.UPDATE && "upload".equals(operationName) && !apiRequest.isUserInRole("ModifyInventoryWS")) {
			return false;
		} else if (apiRequest.operation == EntityOperation.GET && "attachment".equals(entityName) && !apiRequest.isUserInRole("ViewInventoryWS")) {
			return false;
		} else if (apiRequest.operation == EntityOperation.DELETE && "attachment".equals(entityName) && !apiRequest.isUserInRole("ModifyInventoryWS") && !apiRequest.isUserInRole("DeleteInventoryWS")) {
			return false;
		}
		return isAuthorized;
	}

	/**
	 * Adds the technician's site restriction on Resources.SITEID to the base allowed-value
	 * criteria; when TechSiteMappingUtil returns null the criteria pass through unchanged. The
	 * other arguments are not read.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn,
													   Entity referringEntity, Field referringField, Long referringEntityId,
													   JSONObject thisEntityJSON,
													   ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		Criteria siteRestrictionCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId, "Resources", "SITEID");
		if(siteRestrictionCriteria != null) {
			toReturn = SDPAPIUtil.mergeCriteria(toReturn, siteRestrictionCriteria);
		}
		return toReturn;
	}

	/**
	 * Global search needs Lucene and fails with 4001 without it. asset_asset uses the parent's
	 * search, and asset_computer searches the asset_asset index and limits Resources to the
	 * matched IDs. Any other entity, or an empty search string, gets no criterion.
	 */
	@Override
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
		if(input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {
			if(!LuceneIndexUtil.getInstance().isLuceneSearchEnabled()){
				throw new SDPAPIException("Search will be applied only when lucene is enabled", 4001);
			}
			if (entity.getName().equals("asset_asset")) {
				return super.getGlobalSearchCriteria(input, query);
			}
			if (entity.getName().equals("asset_computer")) {
				LuceneIndexUtil luceneIndexUtil = LuceneIndexUtil.getInstance();
				List<Long> ids = luceneIndexUtil.search(luceneIndexUtil.getSearchModuleID("asset_asset"), input.getGlobalSearchString());
				return new Criteria(Column.getColumn("Resources", "RESOURCEID"), ids.toArray(), QueryConstants.IN);
			}
		}
		return null;
	}

	/**
	 * Applies asset side effects of an edit after the parent has built the data object. It diffs
	 * the old bean from authInfo against the new input bean. It then syncs the computer name,
	 * recent items, discovery details, VM platform, space mapping, site, loans, owner rows,
	 * associated assets, CMDB links and costs, and runs AssetApiUtil's update last. The resource
	 * ID is stored in the resId transient value.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		AssetBean newBean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
		AssetBean oldBean = (AssetBean) apiRequest.authInfo.oldBean;
		Map<String, FieldDiff> diffMap = EntityBeanUtil.getDiff(oldBean, newBean);
		Long resID = null;
		Long resourceStateId=null;
		Long resourceOwner=null;
		Long resourceDept=null;
		Long productId=null;
		Long entityID = null;
		Long resourceID = getResourceID(dobj);
		productId = (Long) dobj.getRow("Resources").get("COMPONENTID");
		resourceStateId = (Long) dobj.getRow("Resources").get("RESOURCESTATEID");
		entityID = (Long) dobj.getRow("Resources").get("ENTITY_ID");
		resID = resourceID;
		Row resourceRow = dobj.getRow("Resources");
		Long newSiteId = newBean.fetchSiteID(null);
        Long oldSiteId = oldBean.fetchSiteID(null);
		Long taskUserId = ServiceDeskUtil.getInstance().getUserId();
		boolean isComputerHierarchy = AssetModuleEntityUtil.getInstance().isComputerHierarchy(entityID);
		String convenienceOperationName = CommonAPIRequestUtil.getConvenienceOperationName(apiRequest);
		// A rename, or the modify_type operation, copies RESOURCENAME into
		// SystemInfo.WORKSTATIONNAME for computers and refreshes the recent item.
		if (diffMap.containsKey("name") || ("modify_type".equals(convenienceOperationName))) {
			String name = (String) resourceRow.get("RESOURCENAME");
			if (isComputerHierarchy) { // handle sys info module table to reflect name change in respective asset instead
										// of only resource module
				Row computerRow = null;
				// When the edit DO lacks SystemInfo, the row is fetched and merged in so the name
				// change is saved with the rest of the edit.
				if (!dobj.containsTable("SystemInfo")) {
					DataObject computerObject = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL));
					computerRow = computerObject.getFirstRow("SystemInfo");
					dobj.merge(computerObject);
				} else {
					computerRow = dobj.getRow("SystemInfo");
				}
				computerRow.set("WORKSTATIONNAME", name);
				dobj.updateRow(computerRow);
			}
			handleRecentItem(apiRequest, newBean);
		}
		apiRequest.setTransientValue("resId", resID);
		// After a product change to a component, the first DiscoveryDetails row in the DO is
		// deleted.
		if(diffMap.get("product") != null) {
			Long newCompID = (Long) resourceRow.get("COMPONENTID");
			if (dobj.containsTable("DiscoveryDetails")) {
				if (com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isComponent(newCompID)) {
					dobj.deleteRow(dobj.getFirstRow("DiscoveryDetails"));
				}
			}
		}
        if (diffMap.containsKey("vm_platform") && dobj.containsTable("VMHosts")) {
        	// Clearing the VM platform of a VM host is handed to ScanDataAPIUtil.
        	if (newBean.isNull("vm_platform")) {
        		ScanDataAPIUtil.getInstance().handleVMPlatformUpdate(resourceID);
        	}
        }
		// Clearing space removes the SpaceToAssetMapping row.
		if (diffMap != null && diffMap.containsKey("space") && newBean.isNull("space") && dobj.containsTable("SpaceToAssetMapping")) {
			dobj.deleteRow(dobj.getRow("SpaceToAssetMapping"));
		}
		// Covers a changed, removed or newly added site. Example: old site 3 and new null sets
		// SITEID to null, old null and new 7 sets 7, and equal IDs leave the row alone.
		if ((oldSiteId != null && newSiteId != null && newSiteId.intValue() != oldSiteId.intValue()) || (oldSiteId != null && newSiteId == null) || (oldSiteId == null && newSiteId != null)) {
			resourceRow.set("SITEID", newSiteId);
		}
		// Loan handling is skipped when the edit comes from the asset_loan module.
		if(!"asset_loan".equals(apiRequest.getTransientValue("from_module"))) {
				handleAssetLoanChanges(newBean, diffMap, taskUserId);
		}
		populateStateAndOwnerChanges(dobj, apiRequest);
		handleAssociatedAssetChanges(newBean, oldBean, diffMap, taskUserId);
		// An explicitly cleared linked instance and entity delete the association rows for this
		// asset and module; set values update the association row in the DO instead.
		if(newBean.has("linked_instance") && newBean.get("linked_instance") == null && newBean.get("linked_entity") == null ) {
			Criteria cri = new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"), newBean.getId(), QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("EntityInstanceAssociation","ENTITY_ID"), newBean.getModuleID(), QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(cri);
		}
		else if(newBean.has("linked_instance") && newBean.has("linked_entity") && newBean.get("linked_instance") != null && newBean.get("linked_entity") !=null && dobj.containsTable("EntityInstanceAssociation")) {
			Object associatedInstanceId =  dobj.getFirstValue("Resources", "RESOURCEID");
			Object	associatedEntityId = newBean.getJSONObject("module").getLong("id");
			Object	instanceId = newBean.getJSONObject("linked_instance").getLong("id");
			Object	entityId = newBean.getJSONObject("linked_entity").getLong("id");
			CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dobj, instanceId, entityId, associatedInstanceId, associatedEntityId);
		}
		AssetCostAPIUtil.getInstance().handleDepreciationAndCostUpdateInEdit(apiRequest, dobj, newBean, diffMap, resourceID);
		AssetApiUtil  assetApiUtil = AssetApiUtil.getInstance();
		assetApiUtil.update(newBean, oldBean, diffMap, dobj, apiRequest);
	}

	/**
	 * Builds list filter criteria from the named asset filter. Allowed-value lookups of the asset
	 * field under booked_asset get no criterion at all. Otherwise disposed assets are excluded
	 * unless the filter is all_states, a global search is present or AssetApiUtil declines. Named
	 * filters then add their criterion, and scan filters apply only to the computer hierarchy.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navInfo) throws SDPAPIException {
		if(input.getAllowedValuesInfo() != null && navInfo != null && "booked_asset".equals(navInfo.getParentEntity().getName()) && "asset".equals(navInfo.getRefField().getName())) {
			return null;
		}
		Criteria cri = super.getFilterCriteria(sq, input, navInfo);
		
		String filterName = AssetAPIRequestUtil.getAssetFilterByName(input);
		AssetDOUtil assetDoUtil = AssetDOUtil.getInstance();
		AssetActivityDOUtil assetActDoUtil = AssetActivityDOUtil.getInstance();
		APIRequest apiRequest = APIContext.getAPIRequest();
		AssetStateDOUtil assetStateDoUtil = AssetStateDOUtil.getInstance();
		Long disposedStateID = assetStateDoUtil.getResourceStateIDForDisposed();
		Boolean canAppendDisposedCri = AssetApiUtil.getInstance().canDisposedCriteriaAppended(apiRequest, input, filterName, disposedStateID);
		if (!"all_states".equals(filterName) && (input.getGlobalSearchString() == null || "".equals(input.getGlobalSearchString())) && canAppendDisposedCri) {
			if ("disposed_assets".equals(filterName)) {
				// Example: disposed_assets returns the parent's criteria merged with the disposed
				// state and skips every filter below.
				return SDPAPIUtil.mergeCriteria( cri, assetDoUtil.getStateCriteria(disposedStateID) );
			}
			cri = SDPAPIUtil.mergeCriteria( cri, assetDoUtil.getExcludeStateCriteria());
		}
		if (CommonUtil.isValid(filterName)) {
			switch (filterName) {
				case "AutoAssign":
					// AutoAssign only sets the "for" transient value and goes on to the scan
					// filters.
					apiRequest.setTransientValue("for", "auto_assign");
					break;
				case "depreciated_assets" :
					// Example: depreciated_assets returns the parent's criteria plus the
					// non-disposed exclusion plus depreciation calculated true.
					return SDPAPIUtil.mergeCriteria(cri, assetDoUtil.getDepreciationCalculatedCriteria(Boolean.TRUE));
				case "unaccounted_assets" :
					return SDPAPIUtil.mergeCriteria(cri, assetDoUtil.getDepreciationCalculatedCriteria(Boolean.FALSE));
				case "not_in_contract":
					AssetContractAssociationDO assetConAssoDO = AssetContractAssociationDO.getInstance();
					List<Join> joins = sq.getJoins();
					if (joins != null) {
						// The contract association join is added only when isJoinNeeded reports
						// the query lacks it.
						Boolean isJoinReq = assetConAssoDO.isJoinNeeded(joins);
						if (CommonUtil.isValidBoolean(isJoinReq)) {
							Join resourceAssociationJoin = assetConAssoDO.getResourceContractAssociationJoin();
							sq.addJoin(resourceAssociationJoin);
						}
					}
					return SDPAPIUtil.mergeCriteria(cri, assetConAssoDO.getExcludeResourceCriteria());
				case "barcode_history":
					Long historyId = AssetAPIRequestUtil.getAssetFilterByID(input);
					// The INNER join keeps only assets whose barcode appears in the barcode
					// history mapping, then narrows to the history ID given with the filter.
					Join join = new Join("Resources", "BarcodeHistoryMapping", new String[] { "BARCODE" }, new String[] { "BARCODE" }, Join.INNER_JOIN);
					sq.addJoin(join);
					Criteria historyCri = new Criteria(Column.getColumn("BarcodeHistoryMapping", "HISTORYID"), historyId, QueryConstants.EQUAL);
					return SDPAPIUtil.mergeCriteria(cri, historyCri);
				default:
					break;
			}
			// Scan related filters apply only to the computer hierarchy
			boolean isCompModule = AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity);
			if (isCompModule) {
				// Scan filters are further limited to the scan-enabled states.
				Criteria stateCri = assetDoUtil.getStateCriteria(AssetStateDOUtil.getInstance().getScanEnabledStates());
				switch (filterName) {
					case "computer_failed_scan":
						Criteria failedScanCriteria = assetActDoUtil.getComputerFailedScanCriteria();
						return SDPAPIUtil.mergeCriteria(cri, failedScanCriteria.and(stateCri));
					case "computer_unscanned":
						String days = AssetAPIRequestUtil.getAssetFilterByDays(input);
						failedScanCriteria = assetActDoUtil.getComputerUnscannedCriteria(days);
						return SDPAPIUtil.mergeCriteria(cri, failedScanCriteria.and(stateCri));
					case "ws_for_unknown_processors":
						if (!sq.getTableList().contains(Table.getTable("ProcessorInfo"))) {
							sq.addJoin(new Join("SystemInfo", "ProcessorInfo", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, Join.LEFT_JOIN));
						}
						// After the LEFT join, a null ProcessorInfo.WORKSTATIONID marks computers
						// with no processor row.
						Criteria processorCri = new Criteria(Column.getColumn("ProcessorInfo", "WORKSTATIONID"), null, QueryConstants.EQUAL);
						return SDPAPIUtil.mergeCriteria(cri, processorCri);
					case "vm_server_type":
						Long filterId = AssetAPIRequestUtil.getAssetFilterByID(input);
						if (CommonUtil.isValidLong(filterId)) {
							if (!sq.getTableList().contains(Table.getTable("VMHosts", "VMHosts"))) {
								sq.addJoin(new Join("SystemInfo", "VMHosts", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, Join.LEFT_JOIN));
							}
							processorCri = new Criteria(Column.getColumn("VMHosts", "SERVERTYPEID"), filterId, QueryConstants.EQUAL);
							return SDPAPIUtil.mergeCriteria(cri, processorCri);
						}
						// Without a valid filter ID, vm_server_type adds nothing beyond the base
						// criteria.
						break;
					default:
						break;
				}
			}
		}
		return cri;
	}

	/**
	 * For deletes, records the parent asset ID as parentId and the open loan ID as loan_id in
	 * transient values. Both come from rows joined by getSelectQueryForEntityGet. The parent then
	 * builds the bean, and AssetCostAPIUtil fills product depreciation for import adds.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception{
		if (apiRequest.operation == EntityOperation.DELETE) {
			if (dobj.containsTable("ResourceAssociation_delete")) {
				Row resourceAssociationRow = dobj.getFirstRow("ResourceAssociation_delete");
				if (resourceAssociationRow != null) {
					apiRequest.setTransientValue("parentId", resourceAssociationRow.get("ASSTTORESOURCEID"));
				}
			}
			if (dobj.containsTable("LoanResources")) {
				Row loanRow = dobj.getFirstRow("LoanResources");
				if (loanRow != null) {
					apiRequest.setTransientValue("loan_id", loanRow.get("LOANID"));
				}
			}
		}
		EntityBeanObject ebo = super.convertToJSON(apiRequest, dobj);
		AssetCostAPIUtil.getInstance().populateProductDepreciationForImportAdd(apiRequest, ebo);
		return ebo;
	}

	/**
	 * Adds restrictions to allowed-value criteria by referring field name, on top of the parent's
	 * criteria. asset_type, product_type and module restrict categories, and site applies the
	 * technician's sites. product uses the module's products, used_by_asset limits which assets
	 * can use this one, and vm_host uses AssetDO with the referring ID. Names without a case
	 * return the criteria unchanged.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity toModule, Long refEntityId, Field referField, Object input, Object referrValue, ArrayList<Join> errorHandlerJoins, APIRequest apiRequest) throws Exception {
		cri = super.modifyCriteriaForReferEntityAllowedValues(cri, toModule, refEntityId, referField, input, referrValue, errorHandlerJoins, apiRequest);
		if(referField != null) {
			Criteria newCri = null;
			String referringFieldName = referField.getName();
			if(CommonUtil.isValidString(referringFieldName)){
				ComponentTypeDOUtil componentTypeDoUtil = ComponentTypeDOUtil.getInstance();
				switch(referringFieldName) {
					case "asset_type":
						AssetTypeDOUtil doUtil = AssetTypeDOUtil.getInstance();
						newCri = doUtil.getCriteriaForAssetCategory();
						return SDPAPIUtil.mergeCriteria(cri, newCri);
					case "site":
						newCri = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(MDHThreadLocal.getUserId(), "SiteDefinition", "SITEID");
						if (newCri != null) {
							return SDPAPIUtil.mergeCriteria(cri, newCri);
						}
						break;
					case "product_type":
					case "module": {
							AssetEntityDefinitionDO assEntDefDO = AssetEntityDefinitionDO.getInstance();
							newCri = componentTypeDoUtil.getCriteriaForAssetCategory();
							String contextParam = AssetAPIRequestUtil.getContextParam(apiRequest);
							// In the scan-status contexts only computer-hierarchy modules are
							// offered.
							if (("computer_failed_scan".equals(contextParam) || "computer_unscanned".equals(contextParam))) {
								Collection<Long> compList = AssetModuleEntityUtil.getInstance().getComputerHierarchyIDs();
								newCri = SDPAPIUtil.mergeCriteria(newCri, assEntDefDO.getCriteria(compList));
							}
							else if("snmp".equals(contextParam)) {
								// In the snmp context modules are limited to IT assets and exclude
								// the Cisco IP phone, computer and mobile device hierarchies.
								newCri = SDPAPIUtil.mergeCriteria(newCri, componentTypeDoUtil.getCriteriaForITAsset());
								Collection<Long> ciscoList = AssetModuleEntityUtil.getInstance().getCiscoIPPhoneHierarchyIDs();
								Collection<Long> compList = AssetModuleEntityUtil.getInstance().getComputerHierarchyIDs();
								Collection<Long> mobileList = AssetModuleEntityUtil.getInstance().getMobileDeviceHierarchyIDs();
								ArrayList<Long> filterEntities = new ArrayList<Long>();
								filterEntities.addAll(ciscoList);
								filterEntities.addAll(compList);
								filterEntities.addAll(mobileList);
								newCri = SDPAPIUtil.mergeCriteria(newCri, assEntDefDO.getExcludeCriteria(filterEntities));
							}
							return SDPAPIUtil.mergeCriteria(cri, newCri);
						}
					case "product": {
							Long moduleId = AssetAPIRequestUtil.getModuleID(apiRequest);
							ComponentDOUtil componentDoUtil = ComponentDOUtil.getInstance();
							newCri = componentDoUtil.getCriteriaForAsset(moduleId);
							// When the module yields no product criterion, products fall back to
							// the asset category criterion.
							if (CommonUtil.isValid(newCri)) {
								return SDPAPIUtil.mergeCriteria(cri, newCri);
							}
							else {
								newCri = componentTypeDoUtil.getCriteriaForAssetCategory();
								return SDPAPIUtil.mergeCriteria(cri, newCri);
							}
						}
					case "used_by_asset":
							AssetDOUtil assetDoUtil = AssetDOUtil.getInstance();
							newCri = SDPAPIUtil.mergeCriteria(newCri,assetDoUtil.getCriteriaForAsset());
							if(CommonUtil.isValidLong(refEntityId)){
								// Example: editing asset 10 whose current used-by asset is 12
								// excludes both 10 and 12; without a current value only 10 is
								// excluded.
								Long oldUsedByAssetId = CommonUtil.getLong(referrValue);
								if (CommonUtil.isValidLong(oldUsedByAssetId)) {
									newCri = SDPAPIUtil.mergeCriteria(newCri,assetDoUtil.getExcludeCriteria(new Long[]{refEntityId, oldUsedByAssetId}));
								}
								else {
									newCri = SDPAPIUtil.mergeCriteria(newCri,assetDoUtil.getExcludeCriteria(refEntityId));
								}
								Boolean isAsset = AssetAPIRequestUtil.isAsset(entity);
								if (CommonUtil.isValidBoolean(isAsset)) {
									AssetAssociationUtil assetAsstUtil = AssetAssociationUtil.getInstance();
									Criteria excludeChildrenCri = assetAsstUtil.getExcludeChildCriteria();
									if (CommonUtil.isValid(excludeChildrenCri)) {
										newCri = SDPAPIUtil.mergeCriteria(newCri, excludeChildrenCri);
										// The child-exclusion criterion reads ResourceAssociation,
										// so its join is added to errorHandlerJoins unless already
										// there.
										if (errorHandlerJoins != null) {
											AssetAssociationDO assetAsstDO = AssetAssociationDO.getInstance();
											Boolean isJoinReq = assetAsstDO.isJoinNeeded(errorHandlerJoins);
											if (CommonUtil.isValidBoolean(isJoinReq)) {
												Join resourceAssociationJoin = assetAsstDO.getResourceAssociationChildJoin();
												errorHandlerJoins.add(resourceAssociationJoin);
											}
										}
									}
								}
								// Subquery of the resources the referring asset is associated to,
								// compared with candidates through QueryUtil's comparator 8. It is
								// merged with mergeCriteria's extra false argument.
								SelectQuery associatedResourceQuery=new SelectQueryImpl(Table.getTable("ResourceAssociation"));
								associatedResourceQuery.setCriteria(new Criteria(Column.getColumn("ResourceAssociation","RESOURCEID"),refEntityId,QueryConstants.EQUAL));
								associatedResourceQuery.addSelectColumn(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"));
								Column associatedResourceColumn=new DerivedColumn("RESOURCEID", associatedResourceQuery);
								Criteria toCriteria=QueryUtil.getCriteria("Resources","RESOURCEID",associatedResourceColumn,8);
								newCri=SDPAPIUtil.mergeCriteria(newCri, toCriteria, false);
							}
							AssetStateDOUtil assetStateDOUtil = AssetStateDOUtil.getInstance();
							// Assets in disposed or expired states are never offered as users.
							Criteria inactiveAndDisposedStateCri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), assetStateDOUtil.getResourceStateIDsForDisposedAndExpired().toArray(), QueryConstants.NOT_IN);
							newCri = SDPAPIUtil.mergeCriteria(newCri,inactiveAndDisposedStateCri);
							// Exclude assets owned by resigned users of the current helpdesk
							SelectQuery resignedUserQuery = new SelectQueryImpl(Table.getTable("ResourceOwner"));
							resignedUserQuery.addJoin(new Join("ResourceOwner", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
							resignedUserQuery.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
							Criteria resignedUserCri = QueryUtil.getCriteria("PortalUsers", "STATUS","RESIGNED",0);
							resignedUserCri=resignedUserCri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
							resignedUserQuery.setCriteria(resignedUserCri);
							Column returnResourceColumn = new DerivedColumn("RESOURCEID", resignedUserQuery);
							Criteria checkInActiveCri = QueryUtil.getCriteria("Resources","RESOURCEID", returnResourceColumn, 9);
							newCri = SDPAPIUtil.mergeCriteria(newCri,checkInActiveCri);
							return SDPAPIUtil.mergeCriteria(cri, newCri);
					case "vm_host":
						if(CommonUtil.isValidLong(refEntityId)) {
							newCri = AssetDO.getInstance().getCriteria(1, refEntityId);
							return SDPAPIUtil.mergeCriteria(cri, newCri);
						}
						break;
					case "state":
					default:
						break;
				}
			}
		}
		return cri;
	}

	/**
	 * This method handles recent item
	 */
	public void  handleRecentItem (APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		
		 // Records the asset in the user's recent items with a UI URL built from the module's
		 // api_plural_name. Example: asset 55 in a module with plural name P gives
		 // "ui/asset?module=P&entity_id=55&mode=get". The bean must carry name and
		 // module.api_plural_name.
		 Long id = ebo.getId();
		 String shortDesc = ebo.getString("name");
		 String entity_name = "Asset";

		String pageTitleContentUrl = null;
		String imageUrl = null;
		String uiModule = "asset";
		pageTitleContentUrl = "ui/"+uiModule+"?module=" + ebo.getJSONObject("module").getString("api_plural_name") + "&entity_id=" + id.toString() + "&mode=get";
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		ServiceDeskUtil.getInstance().updateRecentItems2Call(id, entity_name, userId, pageTitleContentUrl, shortDesc, imageUrl);
	}

	/**
	 * This method deletes recent item for a Asset
	 */
	public void  deleteRecentItems (Long resourceId, Entity ent) throws Exception{
		
		// Removes the asset from the recent items of the technician found in the current API
		// context.
		String entity_name = "Asset";
		Long technicianID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		ServiceDeskUtil.getInstance().deleteRecentItems(resourceId, technicianID, entity_name);
	}

	// Keeps only the non-identifier fields tracked in history for the closest template
	@Override
	protected List<FieldDiff> getDiff(DataObject dObj1, DataObject dObj2) throws Exception {
		List<FieldDiff> diffValues = super.getDiff(dObj1, dObj2);
		List<FieldDiff> removeFields = new ArrayList<>();
		for (FieldDiff fd : diffValues) {
			String name = fd.getFieldOrColName();
			Field field = EntityFields.getFieldByName(entity, name);
			String apiName = entity.getName();
			// The closest template is found from this entity's API name, and its history diff
			// fields decide which diffs survive.
			String apiNameOfClosestTemplate = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, null);
			Set<String> historyDiffFields = AssetHistoryDiffUtil.getInstance().getHistoryDiffFields(apiNameOfClosestTemplate);
			if (field.isIdentifier() || !AssetField.isHistoryDiffNeeded(field, historyDiffFields)) {
				removeFields.add(fd);
			}
		}
		// Removal happens after the loop so the list is not changed while it is iterated.
		diffValues.removeAll(removeFields);
		return diffValues;
	}

	/**
	 * Wraps the response in a TabResponse before the parent fetches the asset. The wrapper carries
	 * the detail-view tabs when tabs are included, or no tabs when only links are included. The
	 * fetched bean then gets is_loaned derived from its loan dates.
	 */
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		if (apiRequest.inputData.isKeyInInclude("tabs")) {
			try {
				JSONArray includeTabs = AssetDetailApiUtil.getInstance().getTabsForDetailsView(apiRequest);
				TabResponse tabResponse = new TabResponse(apiRequest, apiRequest.er);
				tabResponse.setTabs(includeTabs);
				apiRequest.er = tabResponse;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		if (apiRequest.inputData.isKeyInInclude("links") && !apiRequest.inputData.isKeyInInclude("tabs")) {
			TabResponse tabResponse = new TabResponse(apiRequest, apiRequest.er);
			apiRequest.er = tabResponse;
		}
		APIResult result = super.getEntity(id, apiRequest);
		AllAssetBean beanObject = AssetAPIRequestUtil.getResultData(result);
		if (CommonUtil.isValidEntityBeanObject(beanObject)) {
			// Example: loan_start set and loan_end empty gives is_loaned true; both empty gives
			// false.
			Boolean isLoaned = CommonUtil.isValid(beanObject.getLoanStart()) || CommonUtil.isValid(beanObject.getLoanEnd());
			beanObject.setIsLoaned(isLoaned);
		}
		return new APIResult(result.er);
	}

	/**
	 * Decides whether a field appears in the meta info. Users without ViewInventoryWS get fields
	 * by the cached requester list alone. For other users internal fields are dropped, and each
	 * context param has its own rule. Fields no context decides go on to the linked-CI check and
	 * then the parent.
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        if (!CommonUtil.isValid(field)) {
            return super.includeFieldInMetainfo(field, inputData, parentInfo);
        }
        
        boolean includeField = false;
        
        try {
	        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
	        	String fieldName = field.getName(); 
	        	Object inputObj = inputData.getInputJSON();
	        	String forListView = null;
	        	if (inputObj instanceof JSONObject) {
	        		// The "for" value comes from the input's "for" key, or is the whole input when
	        		// it is a string; it selects the cached field list.
	        		forListView = ((JSONObject) inputObj).optString("for");;
	        	} else if (inputObj instanceof String) {
	        		forListView = (String) inputObj;
	        	}
	        	ArrayList<String> globalPersonalizationList = AssetApiUtil.getInstance().getRequesterFieldsFromCache(forListView);
	        	
	        	// An empty or missing cached list shows every field.
	        	if(globalPersonalizationList == null || globalPersonalizationList.size() == 0) {
	        		includeField = true;
	        	}
	        	else {
	        		includeField = globalPersonalizationList.contains(fieldName);
	        	}
	        	
	        	return includeField;
	        }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
		if (field.isInternal()) {
			return false;
		}
		
		String contextParam = AssetAPIRequestUtil.getContextParam(inputData);
		if ("acknowledgement_config_adv_fields".equals(contextParam)) { // No I18N
			// For acknowledgement criteria a field is kept if it is in
			// FIELDS_NEEDED_IN_ACKNOWLEDGEMENT_CRITERIA or has additional info.
			if (!AssetConstant.FIELDS_NEEDED_IN_ACKNOWLEDGEMENT_CRITERIA.contains(field.getName()) && field.getAdditionalInfo() ==null) {
				return false;
			} else {
				return true;
			}
		} else if ("import".equals(contextParam)) {
			// Import leaves out read-only fields, fields without a display key, non-dynamic
			// booleans and the network adapters of mobile devices. Fields in the import child map
			// are kept, and the rest go on to the checks below.
			if (field.isReadOnly()) {
				return false;
			} else if (field.getDisplayKey() == null)  {  // fields without display name
				return false;
			} else if (FieldType.BOOLEAN.equals(field.getFieldType()) && !field.isDynamicField())  { 
				return false;
			} else if(entity != null && "asset_mobile_devices".equalsIgnoreCase(entity.getName()) && "network_adapters".equalsIgnoreCase(field.getName())) { 
				return false;
			} else {	
				HashMap<String, List> childEntityFieldsMap = AssetApiUtil.getInstance().getChildFieldsForImport();
				if(childEntityFieldsMap.containsKey(field.getName())) {
					return true;
				}
			}
		}
		else if("advanced_filter".equals(contextParam) || "list_view_filter".equals(contextParam)){
			// Filter contexts drop the listed exclusions first, then keep UDF holders and addable
			// collections, and drop identifier, dummy and encrypted columns. Non-searchable
			// columns survive only for date, date-time, double and memory types.
			if(AssetConstant.FIELDS_NOT_NEEDED_IN_ADVANCED_FILTER.contains(field.getName())) {
				return false;
			}
			if(field.isUDFFieldHolder()) {
				return true;
			}
			if(field.isAddRefEntityEnabled() && field.isCollection()) {
				return true;
			}
			if(field.isIdentifier() || field.isDummyColumn() || field.isEncrypted()) {
				return false;
			}
			if(!field.isSearchableColumn()) {
				if(FieldType.DATE.equals(field.getFieldType()) || FieldType.DATETIME.equals(field.getFieldType())
						|| FieldType.DOUBLE.equals(field.getFieldType()) || FieldType.MEMORY.equals(field.getFieldType())) {
					
					return true;
				}
				return false;
			}
		}
		else if ("history".equals(contextParam)) {
			 // History shows fields included in either the list view or the detail view.
			 includeField = AssetField.includedForView(field, "for_list_view", AssetFieldUtil.getInstance().getListViewFieldList(entity, AssetAPIRequestUtil.getAPIRequest()))
				 ||  AssetField.includedForView(field, "for_detail_view", AssetDetailApiUtil.DETAILS_VIEW_FIELDS);
			return includeField;
		}
		else if ("reports".equalsIgnoreCase(contextParam)) {
				// Reports drop fields without a display key, identifiers and the listed report
				// exclusions; the rest go on to the checks below.
				if (field.getDisplayKey() == null)  {
					return false;
				}
				else if (field.isIdentifier()) {
					return false;
				}
				else if (AssetConstant.FIELDS_NOT_NEEDED_IN_REPORTS.contains(field.getName())) {
					return false;
				}	
		}
		else if("udf_refer_entity_fields".equalsIgnoreCase(contextParam)) {
			// The UDF refer-entity context keeps only the fields in ASSET_UDF_REQUIRED_FIELDS.
			ArrayList requiredFields= AssetConstants.ASSET_UDF_REQUIRED_FIELDS;
			String fieldName = field.getName();
			if (requiredFields.contains(fieldName)) {
				return true;
			}
			return false;
		}
		else if("barcode_asset_mapping".equalsIgnoreCase(contextParam)) { 
			includeField = AssetField.includedForView(field, "for_list_view" , AssetFieldUtil.getInstance().getListViewFieldList(entity, AssetAPIRequestUtil.getAPIRequest()));
			return includeField;
		}
        else if (field.isCollection() && field.isAddRefEntityEnabled()) {
            return true;
        }
        String fieldName = field.getName();
        // Linked CI fields need the ViewAssociatedCI role, a license other than Professional and
        // the CMDB module; any error while checking hides them.
        if(fieldName.equals("linked_instance") || fieldName.equals("linked_entity")) {
			try {
				Boolean isLinkedInstancesAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedCI") && !ServiceDeskUtil.getInstance().getLicenseType().equals("Professional") && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");;
				if (!isLinkedInstancesAllowed) {
					return false;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				return false;
			}
		}
		
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	/**
	 * Deletes one asset. A personality entity deletes a row from each table in the DO and saves
	 * it. Otherwise rows are deleted by identifier, followed by the UDF data and a system log
	 * entry. Either way the cache is updated for cacheable entities, recent items are removed, and
	 * CMDB instance associations for the asset are deleted.
	 */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		
		Field idField = EntityFields.getIdentifierField(entity);
		Long id = apiRequest.inputData.getCurrentEntityID();
		if (entity.getPersonalityName() != null) {
			List<String> tableNames = entityDO.getTableNames();
			for (String table : tableNames) {
				// One row is taken from each table of the DO and marked deleted before the DO is
				// saved.
				Row rowToBeDeleted = entityDO.getRow(table);
				if (rowToBeDeleted != null) {
					entityDO.deleteRow(rowToBeDeleted);
				}
			}
			ResourcesUtil.getInstance().update(entityDO);
		} else {
			Row row = new Row(idField.getTableName());
			Criteria cri = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), new Long[] { id }, QueryConstants.IN);
			ResourcesUtil.getInstance().delete(cri);
	
			UDFValueHandler.deleteUDFData(entity, id);
			populateSystemLog(entityJSON, EntityOperation.DELETE);
		}
		
		if (entity.isCacheable()) {
			ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, entityJSON, id, EntityOperation.DELETE);
		}
		
		deleteRecentItems(id, entity);
		
		Long[] ids = new Long[]{id};
		CMDBApiUtil.getInstance().deleteEntityInstanceAssociation(ids, SDModuleUtil.getEntityID(entity.getName()), false);
	}

	/**
	 * Suppresses system log entries for every operation except delete.
	 */
	@Override
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		if(operation.equals(EntityOperation.DELETE)) {
			super.populateSystemLog(resultJSON, operation, fieldDiff);
		}
	}

	/**
	 * Prepares an AssetHistory row before the parent fills it. It links the row to a history
	 * group, reusing the group already registered in the request or creating one through
	 * fillHistoryGroupRow. The group's HISTORYID is passed as GROUP_ID inside the asset history
	 * details, which serve as the additional info.
	 */
	@Override
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
        tempDO.addRow(r);
        // Generated values are filled on a throwaway DO holding r before the group is resolved.
        tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
        
		Long historyGroupId = AssetHistoryGroupUtil.getInstance().getGroupID(apiRequest);
		Row groupRow = new Row("AssetHistoryGroup");

		// A reused group is represented by a bare row carrying only its HISTORYID; that row is not
		// added to any DO.
		if (historyGroupId != null ) {
			groupRow.set("HISTORYID", historyGroupId);
		} else {
			groupRow = fillHistoryGroupRow(r, apiRequest, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		}	

		JSONObject assetHistoryDetails = AssetHistoryUtil.getInstance().getAssetHistoryDetail(apiRequest, additionalInfo);
		assetHistoryDetails.put("GROUP_ID", groupRow.get("HISTORYID"));
		
		super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, assetHistoryDetails);
	}

	/**
	 * Writes diff rows for an AssetHistory row, unless the module uses sub-history diffs.
	 * Unresolvable fields and those in ASSET_HISTORY_FIELDS are skipped, and each kept field
	 * updates the history filter. In a sub-request with a parent field, only the first identifier
	 * diff is written, under the parent field; otherwise every kept field is written.
	 */
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues,
			String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		APIRequest apiReq = APIContext.getAPIRequest();
		SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityObj.getName());
		if(CommonUtil.isValidCollection(historyDiffValues)) {
			if(AssetHistoryDiffUtil.getInstance().isSubHistoryDiff(moduleDetail, entityObj)){
				return;
			}
			Field parent_field = CommonAPIRequestUtil.getParentField(apiReq);
			for(FieldDiff fieldDiff :historyDiffValues) {
				Field field = AssetHistoryUtil.getInstance().getField(entityObj, fieldDiff);
				if(!CommonUtil.isValid(field) || AssetHistoryConstant.ASSET_HISTORY_FIELDS.contains(field.getName())){
					continue;
				}
				if(newDO.containsTable("AssetHistory")) {
					AssetHistoryUtil.getInstance().fillHistoryFilter(newDO.getFirstRow("AssetHistory"), field);
				}
				if (CommonUtil.isValid(parent_field)) {
					if (field.isIdentifier()) {
						AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow, apiReq, newDO, parent_field, entity.getHistoryDiffTable(), fieldDiff.getOldValue(), fieldDiff.getNewValue());
						break;
					}
				} else {
					AssetHistoryDiffUtil.getInstance().getAssetHistoryDiff(historyRow, apiReq, newDO, field, entity.getHistoryDiffTable(), fieldDiff.getOldValue(), fieldDiff.getNewValue());
				}	
			}		
		} 
	}

	/**
	 * Records history for an operation and returns the diffs found. Diffs, including HTML field
	 * diffs, are computed for operations other than delete when this entity or the navigation
	 * parent keeps history. An AssetHistory row and its diff rows are added to the new DO unless
	 * an edit changed nothing. On a facility helpdesk with the Space module, edits also record the
	 * space change.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		
		String hisdiff= entity.getHistoryDiffTable();
		List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
		if (!operation.equals("delete") && (entity.isHistoryNeeded() || (info!=null && info.getParentEntity().isHistoryNeeded()))) {
			historyDiffValues = getDiff(olddo, newdo); 
			getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
		}
		
		if (entity.isHistoryNeeded() && newdo!=null) {
			Row row = null;
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
			// Example: an edit with an empty diff list writes no history row, while add and delete
			// write one whenever the entity keeps history.
			if (!operation.equals("edit") || !historyDiffValues.isEmpty()) {
				row = new Row("AssetHistory");
				row.set(entity.getHistoryFKCol(), id);
				fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), userId, desc, newdo,null,entityIDMap,null);
				newdo.addRow(row);
				newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
				
				APIRequest apiRequest = APIContext.getAPIRequest();
				// The new history row is registered with the request so sub-requests can attach to
				// it.
				AssetHistoryUtil.getInstance().setHistoryDetailsForSubRequest(apiRequest, row);
				if (CommonUtil.isValidString(hisdiff)) {  
					fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
				}
			}
		}
		
		if (operation.equals("edit") && ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("Space")&& "facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
			Long oldSpaceId = null;
			Long newSpaceId = null;
			// Space IDs are read from the beans' space objects; a missing or null space gives
			// null.
			if(oldBean.has("space") && !oldBean.isNull("space")) {
				oldSpaceId = Long.parseLong(oldBean.getJSONObject("space").get("id").toString());
			}
			if(newBean.has("space") && !newBean.isNull("space")) {
				newSpaceId = Long.parseLong(newBean.getJSONObject("space").get("id").toString());
			}
			
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.addHistoryForSpaceAssetAsso(oldSpaceId, newSpaceId, id);

		}
		return historyDiffValues;
	}

	/**
	 * Writes history for an add or delete of a child entity, except inside a sub-request whose
	 * parent request is an add. Diffs come from the child's partial object, and attachment changes
	 * also mark the asset's activity as modified.
	 */
	protected void addHistoryForChildOperation(Long parentId,Entity childEntity,String operation,String desc,EntityBeanObject childObj,DataObject childDO,Map<String, Long> entityIDMap) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.isSubRequest() && EntityOperation.ADD.equals(((APIRequest.SubApiRequest)apiRequest).getParentRequest().operation)) {
			return;
		}	
		
		List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity,childObj, childDO);
		if (childEntity.getName().equals("attachment")) {
			 AssetActivityUtil.getInstance().updateForModify(APIContext.getAPIRequest());
		}
		addHistoryForAssetChildEntity(childEntity,operation,desc,differingValues,childDO,entityIDMap);
	}

	/**
	 * Child updates take the same history path as child adds and deletes.
	 */
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		addHistoryForAssetChildEntity(childEntity, operationName, desc, differingValues, newdo, entityIDMap);
	}

	/**
	 * Converts each key of the child's partial object into a diff: ADD gives null to value, DELETE
	 * gives value to null, and other operations produce none. Reference values are replaced by
	 * their names first.
	 */
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity,EntityBeanObject partialObj,DataObject childDO) throws JSONException, Exception {
		List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
		Iterator<?> iterator = partialObj.keys();
		Object fieldName;
		Object value;
		APIRequest apiRequest = APIContext.getAPIRequest();
		while(iterator.hasNext()){
			fieldName = iterator.next();
			value = partialObj.get((String) fieldName);
			Field field = childEntity.getFieldByName((String) fieldName);
			String fieldOrColName = getColumnNameForHistoryDiff(field);
			if(CommonUtil.isValid(value) && field.getRefEntityName() != null) {
				value = getNameForReferEntity(value, field);
			}
			EntityOperation operation = apiRequest.operation;
			if(EntityOperation.ADD.equals(operation)) {
				historyDiffValues.add(new FieldDiff(fieldOrColName,null,value));
		    } else if(EntityOperation.DELETE.equals(operation)) {
		    	historyDiffValues.add(new FieldDiff(fieldOrColName,value,null));
		    }
		}
		
		
		return historyDiffValues;
	}

	/* 
	 * This method was override for AssetSubHistory Join,
	 */
	@Override
	protected SelectQuery buildHistorySelectQuery(List<String> tableList,
			NavigationInfo navigationInfo) throws Exception {
		// The three sub-history tables are appended to the caller's list before the parent builds
		// the query. Their view columns are then selected so sub-history rows come back with the
		// history.
		tableList.add("AssetSubHistoryMapping");
		tableList.add("AssetSubHistory");
		tableList.add("AssetSubHistoryDiff");
		
		SelectQuery selectQuery = super.buildHistorySelectQuery(tableList, navigationInfo);
		selectQuery.addSelectColumns(AssetSubHistoryMappingDO.getInstance().getSubHistoryDiffViewColumns());
		selectQuery.addSelectColumns(AssetSubHistoryDiffDO.getInstance().getSubHistoryDiffViewColumns());
		return selectQuery;
	}

	// In a sub-request under an IT asset, a field referring to the parent asset resolves to the parent's ID.
	@Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
	  	  // Example: under a computer parent with ID 77, a field named "computer" or "asset"
	  	  // resolves to 77 without the parent's allowed-value check. Only IT asset parents
	  	  // qualify, and each hierarchy matches only its own field name.
	  	  APIRequest apiRequest = APIContext.getAPIRequest();
	  	  if (apiRequest.isSubRequest() && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
	  		  Entity parentEntity = CommonAPIRequestUtil.getParentEntity(apiRequest);
	  		  String parentEntityName = parentEntity.getName();
	  		  String referringFieldName = referringField.getName();
	  		  Long referEntityID = CommonAPIRequestUtil.getParentID(apiRequest);
	  		  
	  		  AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance();
	  		  
	  		  if (CommonUtil.isValidString(parentEntityName) && CommonUtil.isValidString(referringFieldName) && CommonUtil.isValidLong(referEntityID) && assetModuleEntityUtil.isITAsset(parentEntityName)) {
	  			if ("asset".equals(referringFieldName)) {
	  				return referEntityID;
	  			} else if (assetModuleEntityUtil.isComputerHierarchy(parentEntity) && "computer".equals(referringFieldName)) {
	  				return referEntityID;
	  			} else if (assetModuleEntityUtil.isMobileDeviceHierarchy(parentEntity) && "mobile_device".equals(referringFieldName)) {
	  				return referEntityID;
	  			} else if (assetModuleEntityUtil.isPrinterHierarchy(parentEntity) && "printer".equals(referringFieldName)) {
	  				return referEntityID;
	  			} else if (assetModuleEntityUtil.isRoomSensorHierarchy(parentEntity) && "room_sensor".equals(referringFieldName)) {
	  				return referEntityID;
	  			} else if (assetModuleEntityUtil.isRouterHierarchy(parentEntity) && "router".equals(referringFieldName)) {
	  				return referEntityID;
	  			} else if (assetModuleEntityUtil.isStorageDeviceHierarchy(parentEntity) && "storage_device".equals(referringFieldName)) {
	  				return referEntityID;
	  			} else if (assetModuleEntityUtil.isSwitchHierarchy(parentEntity) && "switch".equals(referringFieldName)) {
	  				return referEntityID;
	  			} else if (assetModuleEntityUtil.isVideoEncoderHierarchy(parentEntity) && "video_encoder".equals(referringFieldName)) {
	  				return referEntityID;
	  			}
	  		  }
	  	  }
    	
    	  return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
        }

    /**
     * The all_asset_entity filter removes scoping for static entities and scopes dynamic ones to
     * the asset_asset module and its child modules. Example: module 5 with children [6, 7] gives
     * ENTITY_ID IN [6, 7, 5]. Other filters use the parent's scoping.
     */
    @Override
    protected Criteria hierarchyScopingCriteria() {
        String filterByName = AssetAPIRequestUtil.getAssetFilterByName();
        if ("all_asset_entity".equals(filterByName)) {
            if(!entity.isDynamicEntity()) {
                return null;
            }
            Long moduleID = AssetModuleEntityUtil.getInstance().getID("asset_asset");
            ArrayList<Long> childrensList = SDModuleUtil.getChildModules(moduleID);
            childrensList.add(moduleID);
            return new Criteria(Column.getColumn("Resources", "ENTITY_ID"), childrensList.toArray(), QueryConstants.IN);
        }
        return super.hierarchyScopingCriteria();
    }

    /**
     * Always reports that the module's fields are not to be read from the database.
     */
    public boolean fetchFieldsFromDB(String module) {
        return false;
    }

    /**
     * getMetaDataFor fetches module details and default layouts through this entity.
     */
    public Entity getModuleEntity() {
        return Entity.getByName("asset_module");
    }

    /**
     * Asset-category modules take their template name from AssetModuleEntityUtil; on failure the
     * error is logged and the parent's name is used.
     */
    @Override
    public String getParentNameForGivenModule(String categoryName, Long id, String apiName) {
        try {
            if ("asset".equals(categoryName)) {
                AssetModuleEntityUtil entityUtil = AssetModuleEntityUtil.getInstance();
                return entityUtil.getTemplateName(id, apiName, AssetAPIRequestUtil.getAPIRequest());
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while getting Parent Name For Module.", exception);
        }
        return super.getParentNameForGivenModule(categoryName, id, apiName);
    }

    /**
     * After the parent's scope, joins EntityInstanceAssociation when the list view includes it and
     * the input names a linked entity. If the query lacks Resources, it joins Resources from the
     * first table that has a RESOURCEID or WORKSTATIONID column. It then joins any prerequisite
     * tables still missing, so asset columns are reachable from queries rooted elsewhere.
     */
    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        if (entity.getAllTablesForListView().contains("EntityInstanceAssociation")) {
            Field idField = entity.getIdentifierField();
            try {
                APIRequest apiRequest = APIContext.getAPIRequest();
                ListInfo input = apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null;
                if (CMDBApiUtil.getInstance().isLinkedEntityInInput(input)) {
                    CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, entity.getName(),
                            idField.getTableName(), idField.getColumnName());
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Stays null when Resources is already present and becomes FALSE when no table could reach
        // it; in both cases no prerequisite tables are joined.
        Boolean addResourcesJoin = null;
        List<Table> queryTables = query.getTableList();
        if (CommonUtil.isValidList(queryTables)) {
            if (!queryTables.contains(Table.getTable("Resources"))) {
                addResourcesJoin = Boolean.FALSE;
                Iterator<Table> tablesIterator = queryTables.iterator();
                while (tablesIterator.hasNext()) {
                    Table table = tablesIterator.next();
                    String tableName = table.getTableName();
                    try {
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        List<String> columnNames = tableDefinition.getColumnNames();
                        if(columnNames.contains("RESOURCEID")) {
                            query.addJoin(new Join(tableName, "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                            // The table list is refreshed so the prerequisite check sees the newly
                            // joined Resources.
                            queryTables = query.getTableList();
                            addResourcesJoin = Boolean.TRUE;
                            break;
                        }
                        else if (columnNames.contains("WORKSTATIONID")) {
                            query.addJoin(new Join(tableName, "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                            queryTables = query.getTableList();
                            addResourcesJoin = Boolean.TRUE;
                            break;
                        }
                    } catch (MetaDataException exception) {
                        LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
                    }
                }
            }
            if(CommonUtil.isValidBoolean(addResourcesJoin)) {
                List<String> preRequisiteTableNames = getPreRequisiteTables("Resources");
                if (CommonUtil.isValidList(preRequisiteTableNames) && CommonUtil.isValidList(queryTables)) {
                    Iterator<String> tableNamesIterator = preRequisiteTableNames.iterator();
                    while (tableNamesIterator.hasNext()) {
                        String tableName = tableNamesIterator.next();
                        if (!queryTables.contains(Table.getTable(tableName))) {
                            // These scan tables key on WORKSTATIONID; the rest join on RESOURCEID.
                            if ("SystemInfo".equals(tableName) || "VMHosts".equals(tableName) || "VMInfo".equals(tableName)) {
                                query.addJoin(new Join("Resources", tableName, new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN));
                            } else {
                                query.addJoin(new Join("Resources", tableName, new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes the add DO built by the parent. It sets category and type from the module, renames
     * copies, links an association to an owner row, and applies state ownership rules or starts
     * state history. It then seeds the total cost, runs AssetApiUtil's add, updates the parent
     * asset's costs, drops an empty space mapping and writes the CMDB link.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dataObject = super.convertToDO(apiRequest);
        DynamicEntity dynEntity = (DynamicEntity) entity;
        // A sub-module ID, when set, takes precedence over the module ID.
        Long moduleId = dynEntity.getSubModuleId() != null ? dynEntity.getSubModuleId() : dynEntity.getModuleId();
        Long assetCategoryId = AssetModuleEntityUtil.getInstance().getAssetCategoryID(moduleId);
        Long assetTypeId = AssetModuleEntityUtil.getInstance().getAssetTypeID(moduleId);
        Row resourceRow = dataObject.getRow("Resources");
        resourceRow.set("RESOURCECATEGORYID", assetCategoryId);
        resourceRow.set("RESOURCETYPEID", assetTypeId);
        Object resourceId = resourceRow.get("RESOURCEID");
        if (apiRequest.getTransientValue("from") != null && apiRequest.getTransientValue("from").equals("CopyOperation")) {
            // The clone is filled in a separate DO so its generated RESOURCEID can be appended to
            // the copy's name. Example: "Laptop" with generated ID 9001 becomes "Laptop-9001",
            // written to Resources, SystemInfo and the input bean.
            Row resourceRowClone = resourceRow.clone();
            DataObject tempDO = DataAccessUtil.getInstance().constructDataObject();
            tempDO.addRow(resourceRowClone);
            tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
            resourceRowClone = tempDO.getFirstRow("Resources");
            Object resourceGenId = resourceRowClone.get("RESOURCEID");
            String assetName = resourceRow.getString("RESOURCENAME");
            String assetNewName = assetName +"-"+resourceGenId;
            resourceRow.set("RESOURCENAME", assetNewName);
            dataObject.updateRow(resourceRow);
            if (dataObject.containsTable("SystemInfo")) {
                Row systeminfoRow = dataObject.getFirstRow("SystemInfo");
                systeminfoRow.set("WORKSTATIONNAME", assetNewName);
                dataObject.updateRow(systeminfoRow);
            }
            apiRequest.inputData.getCurrentBeanObject().put("name",assetNewName);
        }
        if (dataObject.containsTable("ResourceAssociation")) {
            Row resourceAssociationRow = dataObject.getRow("ResourceAssociation");
            Object resourceOwnerid = resourceAssociationRow.get("RESOURCEOWNERID");
            // An association needs an owner row; one holding only RESOURCEID is added and its
            // RESOURCEOWNERID copied onto the association.
            if (resourceOwnerid == null) {
                Row resourceOwnerRow = new Row("ResourceOwner");
                resourceOwnerRow.set("RESOURCEID", resourceAssociationRow.get("RESOURCEID"));
                dataObject.addRow(resourceOwnerRow);
                resourceAssociationRow.set("RESOURCEOWNERID", resourceOwnerRow.get("RESOURCEOWNERID"));
                dataObject.updateRow(resourceAssociationRow);
            }
        }
        Long resourceStateId = (Long) resourceRow.get("RESOURCESTATEID");
        DataObject ownerDO = null;
        // Falls back to the service desk user when no user is logged into the API context.
        Long userId = APIContext.getLoggedInUserId() == null ? ServiceDeskUtil.getInstance().getUserId() : APIContext.getLoggedInUserId();
        if (dataObject.containsTable("ResourceOwner")) {
            Row resOwnerRow = dataObject.getFirstRow("ResourceOwner");
            Object resID = resOwnerRow.get("RESOURCEID");
            Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId);
            // When the state enables ownership, owner details come from the input through
            // AssetApiUtil, and a missing mandatory owner raises 4012. The input's owner row is
            // replaced by merging the owner details. Its lease row is dropped too when the details
            // bring their own.
            if (isOwnershipEnabled) {
                Boolean isOwnerMandatory = ResourceStateInfoUtil.getInstance().isOwnershipMandatory(resourceStateId);
                ownerDO = AssetApiUtil.getAssetOwnerDetails(apiRequest.inputData, userId, resourceRow);
                if (isOwnerMandatory && !ownerDO.containsTable("ResourceOwner")) {
                    SDResourceBundle resourceBundle = new SDResourceBundle(userId);
                    throw new SDPAPIException(4012, "Asset state has mandated the ownership");
                }
                Row resourceOwnerRow = dataObject.getFirstRow("ResourceOwner");
                dataObject.deleteRow(resourceOwnerRow);
                if (dataObject.containsTable("ResourceLease") && ownerDO != null && ownerDO.containsTable("ResourceLease")) {
                    Row resourceLeaseRow = dataObject.getFirstRow("ResourceLease");
                    dataObject.deleteRow(resourceLeaseRow);
                }
                dataObject.merge(ownerDO);
            }
            Row resourceOwner = dataObject.getFirstRow("ResourceOwner");
            Long resourceOwnerId = (Long) resourceOwner.get("USERID");
            Long deptId = (Long) resourceOwner.get("DEPTID");
            // The owner and state are handed on in the isUser, userId and resStateID transient
            // values for later steps of this request.
            if (resourceOwnerId != null) {
                apiRequest.setTransientValue("isUser", true);
                apiRequest.setTransientValue("userId", resourceOwnerId);
                apiRequest.setTransientValue("resStateID", resourceStateId);
            }
        } else {
            // Without an owner row, a state history entry starts now with the input's
            // state_history_comments.
            Row stateHistoryRow = new Row("ResourceStateHistory");
            stateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
            stateHistoryRow.set("RESOURCESTATEID", resourceStateId);
            stateHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));
            stateHistoryRow.set("USERID", userId);
            stateHistoryRow.set("COMMENTS", apiRequest.inputData.getCurrentBeanObject().opt("state_history_comments"));
            dataObject.addRow(stateHistoryRow);
        }
        // A new asset's TOTALCOST starts equal to its PURCHASECOST.
        if (dataObject.containsTable("ResourceToCost")) {
            updateCost(dataObject, resourceId, true);
        }
        AssetBean bean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
        AssetApiUtil assetApiUtil = AssetApiUtil.getInstance();
        assetApiUtil.add(bean, dataObject, apiRequest);
        // When the owner details associate the asset to a parent asset, that parent's costs are
        // updated.
        if (ownerDO != null && ownerDO.containsTable("ResourceAssociation")) {
            Row asstRow = ownerDO.getFirstRow("ResourceAssociation");
            Long asstAssetId = (Long) asstRow.get("ASSTTORESOURCEID");
            AssetApiUtil.getInstance().updateAssetCosts(dataObject, asstAssetId, true);
        }
        if (dataObject.containsTable("SpaceToAssetMapping")) {
            Row spaceRow = dataObject.getRow("SpaceToAssetMapping");
            // A space mapping without a SPACEID is removed rather than saved.
            if (spaceRow.get("SPACEID") == null) {
                dataObject.deleteRow(spaceRow);
            }
        }
        if (bean.has("linked_instance") && bean.has("linked_entity") && bean.get("linked_instance") != null && bean.get("linked_entity") != null) {
            Object associatedInstanceId = dataObject.getFirstValue("Resources", "RESOURCEID");
            Object associatedEntityId = dataObject.getFirstValue("Resources", "ENTITY_ID");
            Object instanceId = bean.getJSONObject("linked_instance").getLong("id");
            Object entityId = bean.getJSONObject("linked_entity").getLong("id");
            CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dataObject, instanceId, entityId, associatedInstanceId, associatedEntityId);
        }
        return dataObject;
    }

    /**
     * Dispatches asset convenience operations by name; unmatched names, and copy without input, go
     * to the parent. copy validates the request, bulk-adds the copies and records one history
     * entry. modify_type and assign_to_department run an edit with an audit entry. The other names
     * return scan info, state history, unknown devices, summaries or owned or loaned assets, or
     * audit uploads and exports.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        EntityOperation operation = apiRequest.operation;
        String operationName = apiRequest.convenienceOperationName;
        if (operationName.equals("copy")) {
            InputData input = apiRequest.inputData;
            JSONObject inputObj = input.getInputJSON();
            if (inputObj != null) {
                Long userID = AssetAPIRequestUtil.getUserID(apiRequest);
                AssetBean entityBeanObject = (AssetBean) SDPAPIUtil.getEntityBeanObject(apiRequest.entity.getName(), apiRequest.entityId);
                Long stateID = entityBeanObject.getAssetStateID();
                // Copying is refused with 4002 for assets in states excluded for links, or outside
                // a restricted user's allowed assets.
                if (AssetEntityUtil.getInstance().isStateExcludedForLinks(stateID) || (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userID) && !AssetUtil.getInstance().isUserAllowed(userID, apiRequest.entityId))) {
                    throw new SDPAPIException(4002);
                }
                int count = Integer.parseInt(inputObj.getJSONObject("copy").get("number_copies").toString());
                // A zero or negative count returns a message instead of copying anything.
                if (count <= 0) {
                    EntityMessages em = new EntityMessages();
                    em.addLocalizedSuccessMessage("sdp.security.settings.api.negative.value.errmsg");
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("copy_asset", false);
                    er.addMessages(em);
                    return new APIResult(er);
                }
                Long allowedAssetCount = AssetEntityUtil.getInstance().getAllowedLicenseCount();
                if (allowedAssetCount != null && MDHSettings.getInstance().isITHelpdesk() && AssetDOUtil.getInstance().isITAsset(entityBeanObject.getAssetCategoryID(), entityBeanObject.getAssetTypeID())) {
                    long assetCount = AssetEntityUtil.getInstance().getLicensedAssetCount(0l);
                    // Example: with 100 licensed IT assets and 98 counted, copying 3 gives 98 + 3
                    // = 101 > 100 and fails with 7001, while copying 2 is allowed.
                    if (allowedAssetCount < (assetCount + count)) {
                        throw new SDPAPIException("asset.it.add.license.error", new Object[]{allowedAssetCount}, 7001, (String) null);
                    }
                }
                JSONObject metaInfo = getMetaInfoFor(apiRequest);
                JSONObject inpObj = AssetCopyUtil.getInstance().getInputForCopy(metaInfo, entityBeanObject);
                String apiName = apiRequest.entity.getName();
                JSONArray arr = new JSONArray();
                for (int i = 0; i < count; i++) {
                    // Each copy gets its own JSONObject built from the same map, so the bulk add
                    // sees separate inputs.
                    arr.put(new JSONObject(inpObj.toMap()));
                }
                HashMap transKeys = AssetCopyUtil.getInstance().getTransKeys(entityBeanObject);
                APIRequest res = SDPAPIUtil.invokeBulkAddAPI(apiName, null, arr, userID, false, false, true, false, transKeys, false, true);
                if (!res.er.getMessages().isEmpty()) {
                    int result_count = 0;
                    for (EntityMessages message : res.er.getMessages()) {
                        // Successes are counted by each message's status matching the lowercase
                        // SUCCESS name.
                        if (message.getMessagesJSON(null, true).get("status").equals(MessageType.SUCCESS.name().toLowerCase())) {
                            result_count++;
                        }
                    }
                    // One AssetHistory row on the source asset records how many copies succeeded,
                    // for example "Number Of Copies : 3".
                    if (result_count > 0) {
                        entityBeanObject.setHistoryDescription("Number Of Copies : " + result_count);
                        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
                        Row assetHistoryRow = new Row("AssetHistory");
                        fillHistoryRow(assetHistoryRow, apiRequest.convenienceOperationName, userID, getHistoryDescription(apiRequest.convenienceOperationName, entityBeanObject), dataObject, null, null, new JSONObject().put("RESOURCEID", apiRequest.entityId));
                        dataObject.addRow(assetHistoryRow);
                        ResourcesUtil.getInstance().add(dataObject);
                    }
                }

                JSONObject data = new JSONObject().put("module", apiName)
                        .put("action", "copy")
                        .put("module_id", apiRequest.entityId)
                        .put("name", entityBeanObject.getName());
                UserAuditUtil.getInstance().addUserAuditLogs(data, null);
                return new APIResult(res.er);
            }
        } else if ("modify_type".equals(operationName) || "assign_to_department".equals(operationName)) {
            edit(apiRequest);
            String action = operationName.equals("modify_type") ? "modify type" : "assign to department";
            AssetModuleAPIUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest, action);
            return new APIResult(apiRequest.er);
        } else if ("scan_info".equals(operationName)) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("scan_info");
            EntityMessages messages = new EntityMessages();
            JSONObject result = AssetApiUtil.getInstance().getScanInfoData();
            JSONArray links = AssetApiUtil.getInstance().getScanInfoLinks(apiRequest);
            er.setLinks(links);
            er.setData(result);
            er.addMessages(messages);
            return new APIResult(er);
        } else if ("state_history".equals(apiRequest.convenienceOperationName)) {
            // A user not allowed on the asset gets a failure message instead of the history.
            if (!AssetUtil.getInstance().isUserAllowed(apiRequest.userId, apiRequest.entityId)) {
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("scan_info");
                EntityMessages messages = new EntityMessages();
                SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
                messages.addFailure(new SDPAPIException(bnd.getString("api.validation.unauthorised"), 4002));
                er.addMessages(messages);
                return new APIResult(er);
            }
            return getStateHistoryDetails(apiRequest.entityId);
        } else if ("get_unknown_devices".equals(apiRequest.convenienceOperationName)) {
            return CMDBApiUtil.getInstance().getUnknownDevices(apiRequest);
        } else if ("upload".equals(apiRequest.convenienceOperationName) || "export".equals(apiRequest.convenienceOperationName)) {
            APIResult res = super.handleOperation(apiRequest);
            AssetModuleAPIUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest, null, Boolean.valueOf(true));
            return res;
        } else if ("my_asset_summary".equals(apiRequest.convenienceOperationName)) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("assets_summary");
            AssetApiUtil.getInstance().myAssetsSummary(er);
            return new APIResult(er);
        } else if ("owned_assets".equals(apiRequest.convenienceOperationName) || "loaned_assets".equals(apiRequest.convenienceOperationName)) {
            return AssetApiUtil.getInstance().myOwnedOrLoanedAssets(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

	/**
	 * Asset (incl Asset Product type) metadata container JSON construction
	 */
	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
		// Builds list-view metadata. It fetches module details with a GET on the module entity,
		// dropping layouts and fields but adding features, and applies custom view settings. It
		// also adds the meta info with its parents as hierarchy, one layout merged from ancestor
		// modules down to this module, and links.
		JSONObject metadataJson = new JSONObject();
		DynamicEntity dynamicEntity = (DynamicEntity) entity;
		Long moduleId = dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();
		Entity moduleEntity = getModuleEntity();
		ArrayList<Long> parentModuleList = SDModuleUtil.getParentModules(moduleId);

		/**
		 * Drop the "layouts" and "fields" keys from the module metadata and add the
		 * module's features
		 */
		APIRequest req = null;
		req = SDPAPIUtil.invokeGetAPI(moduleEntity.getName(), moduleId, moduleEntity.getPath() + "/" + moduleId, null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null);
		if (SDPAPIUtil.isAPICallSuccessfull(req)) {
			JSONObject obj = req.result.getResultJSON(EntityOperation.GET).getJSONObject(moduleEntity.getName());
			obj.remove("layouts");
			obj.remove("fields");
			SDModule sdmodule = (SDModule) entity;
			JSONObject modInfoJO = sdmodule.getModuleDetailAsJSON();
			obj.put("features", modInfoJO.optJSONObject("features"));
			metadataJson.put("module_details", obj);

			/**
			 * Metadata changes for list view API
			 */

			CustomFilterUtil.getInstance().modifyCustomViewConfigurationsForModule(apiRequest, metadataJson);
		}
		JSONObject metaInfoObj = getMetaInfoFor(apiRequest);
		metadataJson.put("metainfo", metaInfoObj);
		metadataJson.put("hierarchy", metaInfoObj.optJSONObject("parents"));

		JSONArray sections = new JSONArray();
		int sectionRow = 1;

		// Example: an ancestor with sections at rows 1 and 2, followed by this module with one
		// section at row 1, gives rows 1, 2 and 3 in that order.
		parentModuleList.add(moduleId);
		JSONObject parentLayout = null;
		for (Long parentId : parentModuleList) {
			parentLayout = SDModuleUtil.getDefaultLayout(moduleEntity, parentId);
			if (parentLayout != null && !parentLayout.isNull("sections")) {
				JSONArray sectionsArr = parentLayout.getJSONArray("sections");
				List<JSONObject> jsonObjects = new ArrayList<>();
				for (int i = 0; i < sectionsArr.length(); i++) {
					jsonObjects.add(sectionsArr.getJSONObject(i));
				}

				// Sections are sorted by their own position.row within each module before being
				// renumbered consecutively.
				jsonObjects.sort(Comparator.comparingInt(o -> o.getJSONObject("position").getInt("row")));
				for (JSONObject section : jsonObjects) {
					section.getJSONObject("position").put("row", sectionRow++);
					sections.put(section);
				}
			}
		}
		metadataJson.put("layout", new JSONObject().put("sections", sections));

		JSONArray links = new JSONArray();
		Long entityID = apiRequest.entityId;
		// The response is wrapped in a TabResponse before links are built; without an entity ID
		// the list-view links are produced.
		apiRequest.er = new TabResponse(apiRequest, apiRequest.er);
		if (entityID == null) {
			links = getLinks(null, apiRequest, null, true, null);
		} else {
			links = getLinks(entityID, apiRequest, EntityBeanUtil.getTempObject(apiRequest.entity, entityID), false, null);
		}
		metadataJson.put("_links", links);

		return metadataJson;
	}

	/**
	 * 
	 * Meta Info construction
	 * 
	 */

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// Adjusts the parent's field meta info by context. Filter contexts get a state href that
		// excludes Disposed, computers mark bios_date unsortable, and site becomes mandatory
		// without a default when the user cannot access the default site. sync_rule and
		// reverse_sync_rule keep UDF and sync-rule fields, with reverse removing some. Barcode
		// contexts keep UDF and mapping fields and drop unsupported UDF display types.
		JSONObject metaInfoObject = super.getMetaInfoFor(apiRequest);
		JSONObject fieldsObject = getFieldsObject(metaInfoObject);
		String contextParam = AssetAPIRequestUtil.getContextParam(apiRequest);
		if (CommonUtil.isValidJSONObject(fieldsObject)) {
			JSONObject stateObject = fieldsObject.optJSONObject("state");
			if (CommonUtil.isValidJSONObject(stateObject) && ("advanced_filter".equals(contextParam) || "list_view_filter".equals(contextParam))) {
				String href = stateObject.optString("href");
				if (CommonUtil.isValidString(href)) {
					String newHref = href + "?input_data={\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is not\",\"values\":[\"Disposed\"]}}}";
					stateObject.put("href", newHref);
				}
			}
			JSONObject biosDateObject = fieldsObject.optJSONObject("bios_date");
			if (AssetModuleEntityUtil.getInstance().isComputerHierarchy(apiRequest.entity) && CommonUtil.isValidJSONObject(biosDateObject)) {
				biosDateObject.put("sortable", false);
			}
			JSONObject siteObject = fieldsObject.optJSONObject("site");
			if (CommonUtil.isValidJSONObject(siteObject)) {
				Long userID = AssetAPIRequestUtil.getUserID(apiRequest);
				if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(ServiceDeskUtil.getInstance().getDefaultSiteId(), userID, "Assets")) {
					siteObject.put("mandatory", true);
					siteObject.remove("default_value");
				}
			}
			if ("sync_rule".equals(contextParam)) {
				ArrayList<String> excludeKeys = new ArrayList();
				Set<String> syncRuleSet = AssetFieldUtil.getInstance().getSyncRuleList(this.entity, apiRequest);
				// A copy is edited so AssetFieldUtil's set is left unchanged.
				Set<String> list = new HashSet(syncRuleSet);
				Iterator keyIterator = fieldsObject.keySet().iterator();
				while (keyIterator.hasNext()) {
					String key = (String) keyIterator.next();
					// Keys to drop are collected first and removed afterwards, so the key set is
					// not modified while it is iterated.
					JSONObject field = fieldsObject.optJSONObject(key, null);
					if (!CommonUtil.isEqual("udf", field.optString("type")) && !AssetField.isSyncRuleField(key, list)) {
						excludeKeys.add(key);
					}
				}
				if (!excludeKeys.isEmpty()) {
					keyIterator = excludeKeys.iterator();
					while (keyIterator.hasNext()) {
						String key = (String) keyIterator.next();
						fieldsObject.remove(key);
					}
				}
			}
			if ("reverse_sync_rule".equals(contextParam)) {
				ArrayList<String> excludeKeys = new ArrayList();
				Set<String> syncRuleSet = AssetFieldUtil.getInstance().getSyncRuleList(this.entity, apiRequest);
				Set<String> list = new HashSet(syncRuleSet);
				if (list != null) {
					// Reverse sync leaves out these fields even when they are sync-rule fields.
					list.remove("user");
					list.remove("barcode");
					list.remove("department");
					list.remove("used_by_asset");
					list.remove("virtual_memory");
					list.remove("physical_memory");
					list.remove("module");
					list.remove("state");
					list.remove("vendor");
					list.remove("current_cost");
					list.remove("purchase_cost");
					list.remove("ip_addresses");
				}
				Iterator keyIterator = fieldsObject.keySet().iterator();
				while (keyIterator.hasNext()) {
					String key = (String) keyIterator.next();
					JSONObject field = fieldsObject.optJSONObject(key, null);
					if (!CommonUtil.isEqual("udf", field.optString("type")) && !AssetField.isSyncRuleField(key, list)) {
						excludeKeys.add(key);
					}
				}
				if (!excludeKeys.isEmpty()) {
					keyIterator = excludeKeys.iterator();
					while (keyIterator.hasNext()) {
						String key = (String) keyIterator.next();
						fieldsObject.remove(key);
					}
				}
			}
			if ("barcode_mapping_fields".equals(contextParam) || "barcode_label_properties".equals(contextParam)) {
				ArrayList<String> excludeKeys = new ArrayList();
				ArrayList<String> list = AssetFieldUtil.getInstance().getEntityMappingFieldsForBarcodeGen(this.entity, apiRequest);
				Iterator keyIterator = fieldsObject.keySet().iterator();
				while (keyIterator.hasNext()) {
					String key = (String) keyIterator.next();
					JSONObject field = fieldsObject.optJSONObject(key, null);
					if (!CommonUtil.isEqual("udf", field.optString("type")) && !list.contains(key)) {
						excludeKeys.add(key);
					}
				}
				// Label properties keep the barcode field even when it is not a mapping field.
				if ("barcode_label_properties".equals(contextParam)) {
					excludeKeys.remove("barcode");
				}
				if (!excludeKeys.isEmpty()) {
					keyIterator = excludeKeys.iterator();
					while (keyIterator.hasNext()) {
						String key = (String) keyIterator.next();
						fieldsObject.remove(key);
					}
				}
				// The udf_fields entry and its fields object must exist in these contexts.
				JSONObject udfFieldObj = fieldsObject.optJSONObject("udf_fields").getJSONObject("fields");
				excludeKeys = new ArrayList();
				for (String key : udfFieldObj.keySet()) {
					JSONObject field = udfFieldObj.optJSONObject(key);
					String field_type = field.getString("display_type");
					if (AssetConstant.UNSUPPORTED_FIELD_TYPES_FOR_BARCODE_FIELD_MAPPING.contains(field_type)) {
						excludeKeys.add(key);
					}
				}
				if (!excludeKeys.isEmpty()) {
					keyIterator = excludeKeys.iterator();
					while (keyIterator.hasNext()) {
						String key = (String) keyIterator.next();
						udfFieldObj.remove(key);
					}
				}
			}
		}
		return metaInfoObject;
	}

	/**
	 * Renders one diff row into diff entries. transformHistoryDiffRow may yield one object or an
	 * array, and each becomes an entry from getJSONForDiffRow with the stored FIELD_DISPLAY_NAME
	 * as fallback display name. For a single entry, module values are shown by display name. A
	 * current value wrapping sec_pk_value is flattened, with an added or deleted suffix on the
	 * field name.
	 */
	public void constructHistoryDiffJSON(String fieldName, Object previousValue, Object currentValue, String operationName, JSONArray diff, Row diffrow) throws Exception {
		Object prevVal = previousValue;
		Object curVal = currentValue;
		boolean isEncrypted = false;
		Object transformedObj = transformHistoryDiffRow(diffrow, operationName, fieldName, prevVal, curVal, isEncrypted);
		if (transformedObj instanceof JSONObject) {
			// getJSONForDiffRow takes the current value before the previous value.
			JSONObject dr = getJSONForDiffRow(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"), ((JSONObject) transformedObj).opt("PREV_VALUE"), diffrow);
			if (CommonUtil.isValidJSONObject(dr)) {
				if (dr.has("field") && dr.get("field") instanceof JSONObject) {
					if (!dr.getJSONObject("field").has("display_name")) {
						dr.getJSONObject("field").put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(diffrow.getString("FIELD_DISPLAY_NAME")));
					}
					if ("module".equals(fieldName)) {
						if (CommonUtil.isValidString(previousValue)) {
							// Stored module values are module names; they are shown by display
							// name when one resolves, and kept as they are otherwise.
							String previousDisplayValue = AssetModuleAPIUtil.getInstance().getDisplayName(AssetModuleEntityUtil.getInstance().getID(CommonUtil.getString(previousValue)));
							if (CommonUtil.isValidString(previousDisplayValue)) {
								dr.put("previous_value", previousDisplayValue);
							}
						}
						if (CommonUtil.isValidString(currentValue)) {
							String currentDisplayValue = AssetModuleAPIUtil.getInstance().getDisplayName(AssetModuleEntityUtil.getInstance().getID(CommonUtil.getString(currentValue)));
							if (CommonUtil.isValidString(currentDisplayValue)) {
								dr.put("current_value", currentDisplayValue);
							}
						}
					}
					// Example: an add whose current value is {"sec_pk_value": "X"} on field
					// "Software" becomes current value "X", with the display name "Software"
					// followed by the localized added text.
					if (dr.has("current_value") && dr.get("current_value") instanceof JSONObject && ((JSONObject) dr.get("current_value")).has("sec_pk_value")) {
						Object secPkValue = ((JSONObject) dr.get("current_value")).get("sec_pk_value");
						dr.put("current_value", secPkValue);
						String display_name = dr.getJSONObject("field").getString("display_name");
						if ("add".equals(operationName)) {
							dr.getJSONObject("field").put("display_name", display_name + " " + ServiceDeskUtil.getInstance().getI18nMessageUserLocale("sdp.history.added"));
						} else if ("delete".equals(operationName)) {
							dr.getJSONObject("field").put("display_name", display_name + " " + ServiceDeskUtil.getInstance().getI18nMessageUserLocale("asset.history.deleted"));
						}
					}
				}
				diff.put(dr);
			}
		} else if (transformedObj instanceof JSONArray) {
			JSONArray tempArr = ((JSONArray) transformedObj);
			for (int i = 0; i < tempArr.length(); i++) {
				JSONObject tempObj = tempArr.getJSONObject(i);
				JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE"), diffrow);
				if (dr != null) {
					if (dr.has("field") && dr.get("field") instanceof JSONObject && !dr.getJSONObject("field").has("display_name")) {
						dr.getJSONObject("field").put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(diffrow.getString("FIELD_DISPLAY_NAME")));
					}
					diff.put(dr);
				}
			}
		}
	}

	/**
	 * Finds or creates the AssetHistoryGroup row for a history row. The group's RESOURCEID is
	 * copied onto the history row, and a group already stored for the same OPERATION_IDENTIFIER is
	 * returned as it is. Otherwise a new group row is filled and added to the given DO.
	 */
	public Row fillHistoryGroupRow(Row assetHistoryRow, APIRequest apiRequest, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();
		JSONObject assetHistoryGroupDetails = assetHistoryGroupUtil.getAssetHistoryGroupDetail(apiRequest, additionalInfo);
		Row assetHistoryGroupRow = new Row("AssetHistoryGroup");
		if (assetHistoryGroupDetails.has("RESOURCEID") && CommonUtil.isValid(assetHistoryGroupDetails.get("RESOURCEID"))) {
			assetHistoryRow.set("RESOURCEID", assetHistoryGroupDetails.get("RESOURCEID"));
		}
		if (CommonUtil.isValid(assetHistoryGroupDetails.opt("OPERATION_IDENTIFIER"))) {
			Row group_row = AssetHistoryGroupUtil.getInstance().getExistingGroupRow(assetHistoryRow, assetHistoryGroupDetails.optString("OPERATION_IDENTIFIER"));
			if (group_row != null) {
				return group_row;
			}
		}
		assetHistoryGroupRow.set("RESOURCEID", assetHistoryRow.get("RESOURCEID"));
		// Calls the parent's fillHistoryRow directly; this class's override would look for a group
		// again and call back into this method.
		super.fillHistoryRow(assetHistoryGroupRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, assetHistoryGroupDetails);
		currentOrChildEntityDO.addRow(assetHistoryGroupRow);
		return assetHistoryGroupRow;
	}

	/**
	 * Writes history for a child entity's change, only when the entity keeps history for
	 * sub-entities. It reuses the group and history IDs already in the request. Otherwise, when
	 * there are diffs, it writes and saves a new edit history row and registers it with the
	 * request and the navigation info. Diff rows are then written and saved.
	 */
	private void addHistoryForAssetChildEntity(Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap) throws DataAccessException, Exception {
		if (entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {
			String historyTable = "AssetHistory";
			String diffTable = entity.getHistoryDiffTable();
			Row historyRow = new Row("AssetHistory");
			APIRequest apiRequest = APIContext.getAPIRequest();
			Long historyGroupId = AssetHistoryGroupUtil.getInstance().getGroupID(apiRequest);
			Long historyID = AssetHistoryUtil.getInstance().getHistoryIDForSub(apiRequest);
			if (CommonUtil.isValidLong(historyGroupId) && CommonUtil.isValidLong(historyID)) {
				historyRow.set("GROUP_ID", historyGroupId);
				historyRow.set("HISTORYID", historyID);
			} else if (!differingValues.isEmpty()) {
				Row assetHistoryRow = new Row(historyTable);
				// The parent's entry is recorded as an edit; the child's operation and entity name
				// go into the FK mappings.
				fillHistoryRow(assetHistoryRow, "edit", APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap, fillFKMappingsForChildHistory(operationName, childEntity.getName(), entityIDMap));
				newdo.addRow(assetHistoryRow);
				if (newdo.containsTable("AssetHistory")) {
					historyRow = newdo.getRow("AssetHistory");
					newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
					DataAccessUtil.getInstance().update(newdo);
					AssetHistoryUtil.getInstance().setHistoryDetailsForSubRequest(apiRequest, historyRow);
					AssetHistoryUtil.getInstance().setHistoryDetailsInNavigationInfo(apiRequest, historyRow);
				}
			}
			// With no diffs nothing more is written, even when a history row was reused.
			if (diffTable != null && !differingValues.isEmpty()) {
				fillHistoryDiffRow(childEntity, differingValues, diffTable, newdo, null, historyRow);
				DataAccessUtil.getInstance().update(newdo);
			}
		}
	}

	/**
	 * Null-safe access to the meta info's fields object.
	 */
	public JSONObject getFieldsObject(JSONObject metaInfoObject) {
		return CommonUtil.isValidJSONObject(metaInfoObject) ? metaInfoObject.optJSONObject("fields") : null;
	}

	/**
	 * return true if already fields is inserted into db
	 * 
	 * @return true if already fields is added
	 */
	public boolean fetchAssociationFieldsFromDB(SDModule module) {
		return false;
	}

	/**
	 * Base entity name of the entity handled
	 * 
	 * @return Base entity name
	 */
	public String getBaseEntityName() {
		return "base_asset_template";
	}

	// Deletes on the generic asset entity are routed to the handler of each asset's own module.
	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		// In a bulk delete, each ID is deleted through its own module's delete API, with messages
		// gathered into this request and an audit entry per routed delete. IDs whose module name
		// does not resolve are deleted through this entity. A single delete is passed whole to the
		// module's handler, and other operations go to the parent.
		if (AssetAPIRequestUtil.isDeleteOperation(request) && entity.getName().equals("asset_asset")) {
			if (request.isBulkOperation()) {
				Long[] entityIDs = request.inputData.getEntityIDs();
				if (CommonUtil.isValidArray(entityIDs)) {
					for (Long id : entityIDs) {
						Long moduleID = AssetDOUtil.getInstance().getEntityID(id);
						String entityName = AssetModuleEntityUtil.getInstance().getApiName(moduleID);
						if (CommonUtil.isValid(entityName)) {
							APIRequest newAPIRequest = SDPAPIUtil.invokeDeleteAPI(entityName, id, null, request.userId, false, false, false, null);
							request.er.addMessages(newAPIRequest.er.getMessages());
							JSONObject userAuditObject = new JSONObject();
							userAuditObject.put("action", "delete");
							userAuditObject.put("module", "asset_asset");
							userAuditObject.put("module_id", id);
							UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
						} else {
							// This re-entry is a single-ID delete on the same entity; with no
							// module name resolving it reaches the parent path below.
							APIRequest newAPIRequest = SDPAPIUtil.invokeDeleteAPI(entity.getName(), id, null, request.userId, false, false, false, null);
							request.er.addMessages(newAPIRequest.er.getMessages());
						}
					}
					request.setResult(new APIResult(request.er));
				} else {
					super.handleAPICall(request);
				}
			} else if (CommonUtil.isValidLong(request.entityId)) {
				Long moduleID = AssetDOUtil.getInstance().getEntityID(request.entityId);
				String entityName = AssetModuleEntityUtil.getInstance().getApiName(moduleID);
				if (CommonUtil.isValid(entityName)) {
					Entity newEntity = Entity.getByName(entityName);
					// The module's handler must be an AssetHandler for this cast to hold.
					AssetHandler handler = (AssetHandler) newEntity.getHandlerInstance();
					handler.handleAPICall(request);
				} else {
					super.handleAPICall(request);
				}
			} else {
				super.handleAPICall(request);
			}
		} else {
			super.handleAPICall(request);
		}
	}

	/**
	 * Moves or re-owns associated child assets after an edit. Moving into a dissociate state, or
	 * changing the product from a non-component to a component, dissociates them, unless the new
	 * state enables ownership, in which case they take the new owner. Otherwise an owner,
	 * department or site change is pushed to them.
	 */
	private void handleAssociatedAssetChanges(AssetBean newBean, AssetBean oldBean, Map<String, FieldDiff> diffMap,Long performedBy) throws Exception {
		boolean dissociateAssets = false;
		String dissociateAssetsComments = null;
		String associatedAssetsComments = null;
		Long resourceId = newBean.getId();
		Long newAssetStateId = newBean.getAssetStateID();
		List<Long> disposedAndExpiredStates = AssetStateDOUtil.getInstance().getDissociateAssetStates();
		Long newCompID = newBean.getProductID();

		if (diffMap.containsKey("state") && disposedAndExpiredStates.contains(newAssetStateId)) {
			dissociateAssets = true;
			dissociateAssetsComments = "When main asset is moved to Expired/Disposed state, the associated resources are moved to"
					+ " In Store state.";
		} else if (!newCompID.equals(oldBean.getProductID()) && com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isComponent(newCompID)
				&& !com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isComponent(oldBean.getProductID())) {
			dissociateAssets = true;
			dissociateAssetsComments = "After changing the product of the main asset the associated resources are moved "
					+ "to In Store state.";
		}

		if (dissociateAssets) {
			boolean isOwnershipEnabled = diffMap.containsKey("state") && ResourceStateInfoUtil.getInstance().isOwnershipEnabled(newAssetStateId);
			if (isOwnershipEnabled) {
				associatedAssetsComments = "After changing the owner of main asset the associated resources ownership will be changed";
				AssetApiUtil.getInstance().changeStateForAssociatedResources(resourceId, newBean.getUserID(), newBean.getDepartmentID(),
						newBean.getSiteID(), newAssetStateId, ServiceDeskUtil.getInstance().getUserId(),
						associatedAssetsComments);
			} else {
				AssetApiUtil.getInstance().dissociateAssets(resourceId, performedBy, dissociateAssetsComments);
			}
		} else if (!CommonUtil.isEqual(oldBean.getUserID(), newBean.getUserID()) || !CommonUtil.isEqual(oldBean.getDepartmentID(), newBean.getDepartmentID())
				|| !CommonUtil.isEqual(oldBean.getSiteID(), newBean.getSiteID())) {
				associatedAssetsComments = "After changing the owner of main asset the associated resources ownership will be changed";
			AssetApiUtil.getInstance().changeStateForAssociatedResources(resourceId, newBean.getUserID(), newBean.getDepartmentID(),
					newBean.getSiteID(), newAssetStateId, ServiceDeskUtil.getInstance().getUserId(),
					associatedAssetsComments);
		}
	}

	/**
	 * Syncs loans after changes to loan dates, user, department or state. An active loan is
	 * returned without a state change when both dates are cleared, then checked for closing. When
	 * both dates are set, the loan is updated from the bean's values. Example: clearing both dates
	 * returns and closes the active loan and starts none.
	 */
	private void handleAssetLoanChanges(AssetBean newBean, Map<String, FieldDiff> diffMap,Long performedBy) throws Exception {
		if(diffMap.containsKey("loan_start") || diffMap.containsKey("loan_end") || diffMap.containsKey("user") || diffMap.containsKey("department") || diffMap.containsKey("state")) {
			Long resourceId = newBean.getId();
			Long loan_id= AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
			if(loan_id!=null) {
				if (newBean.isNull("loan_start") && newBean.isNull("loan_end")) {
					AssetApiUtil.getInstance().returnLoanedAssetWithoutChangingState(resourceId, loan_id);
				}
				AssetLoanUtil.getInstance().checkAndCloseLoan(loan_id);
			}
			if (!newBean.isNull("loan_start") && !newBean.isNull("loan_end")){
				AssetLoanUtil.getInstance().handleLoanChange(new Long[] { resourceId }, newBean.getAssetStateID(),
						newBean.getUserID().toString(), newBean.getDepartmentID() != null ? newBean.getDepartmentID().toString() : null,
						newBean.getSiteID() != null ? newBean.getSiteID().toString() : null, true, newBean.getLoanStart().optLong("value"),
						newBean.getLoanEnd().optLong("value"), performedBy, null, System.currentTimeMillis(),true);
			}
		}
	}

	/**
	 * Normalizes the owner, association and lease rows in the edit DO, then writes state and owner
	 * history when relevant.
	 */
	private void populateStateAndOwnerChanges(DataObject dobj, APIRequest apiRequest) throws Exception {

		AssetBean newBean = (AssetBean)apiRequest.inputData.getCurrentBeanObject();
		AssetBean oldBean = (AssetBean)apiRequest.authInfo.oldBean;
		Map<String, FieldDiff> diffMap = EntityBeanUtil.getDiff(oldBean, newBean);
		
		Long resID = newBean.getId();
		Long newAssetStateId = newBean.getAssetStateID();
		Long usedByAssetId = newBean.getUsedByAssetID();
		Long resourceOwner = newBean.getUserID();
		Long resourceDept = newBean.getDepartmentID();
		newBean.getAssociationChange();
		String fromModule = (String)apiRequest.getTransientValue("from");
		Long performedBy = apiRequest.userId;

		DataAccessUtil.getInstance().fillGeneratedValues(dobj);
		Row resourceOwnerRow = null;
		Row resourceAssociationRow = null;
		Row resourceLeaseRow = null;

		if (dobj.containsTable("ResourceOwner")) {
			resourceOwnerRow = dobj.getFirstRow("ResourceOwner");
		}

		if (dobj.containsTable("ResourceLease")) {
			resourceLeaseRow = dobj.getFirstRow("ResourceLease");
		}

		if (dobj.containsTable("ResourceAssociation")) {
			resourceAssociationRow = dobj.getFirstRow("ResourceAssociation");
			// An association without a parent asset is deleted.
			if (resourceAssociationRow.get("ASSTTORESOURCEID") == null) {
				dobj.deleteRow(resourceAssociationRow);
				resourceAssociationRow = null;
			} else {
				// An association needs an owner row; a placeholder with no user or department is
				// added.
				if (resourceOwnerRow == null){
					resourceOwnerRow = new Row("ResourceOwner");
					resourceOwnerRow.set("USERID", null);
					resourceOwnerRow.set("DEPTID", null);
					resourceOwnerRow.set("RESOURCEID", resID);
					dobj.addRow(resourceOwnerRow);
				}
				resourceAssociationRow.set("RESOURCEOWNERID", resourceOwnerRow.get("RESOURCEOWNERID"));
				dobj.updateRow(resourceAssociationRow);
			}

		}

		// An owner row with no user, no department and no association is removed together with its
		// lease.
		if (resourceOwnerRow != null && resourceOwnerRow.get("USERID") == null && resourceOwnerRow.get("DEPTID") == null && resourceAssociationRow == null) {
			dobj.deleteRow(resourceOwnerRow);
			if (resourceLeaseRow != null) {
				dobj.deleteRow(resourceLeaseRow);
				resourceLeaseRow = null;
			}
		}

		// A lease with neither start nor end time is removed.
		if (resourceLeaseRow != null && resourceLeaseRow.get("STARTTIME") == null && resourceLeaseRow.get("ENDTIME") == null) {
			dobj.deleteRow(resourceLeaseRow);
		}

		// Clearing used_by_asset replaces the owner row with one built from the bean's user and
		// department, or with none when both are null.
		if (diffMap.containsKey("used_by_asset") && diffMap.get("used_by_asset").getNewValue() == null){
			if (resourceOwnerRow != null) {
				dobj.deleteRow(resourceOwnerRow);
			}
			if(resourceOwner!=null || resourceDept!=null) {
                resourceOwnerRow = new Row("ResourceOwner");
                resourceOwnerRow.set("USERID",resourceOwner);
                resourceOwnerRow.set("DEPTID",resourceDept);
                resourceOwnerRow.set("RESOURCEID",resID);
                dobj.addRow(resourceOwnerRow);
            }
		}

		// History is written when state, user or department changed, or when used_by_asset changed
		// to a value.
		if(diffMap.containsKey("state") || diffMap.containsKey("user") || diffMap.containsKey("department") || (diffMap.containsKey("used_by_asset") && usedByAssetId !=null)){
			Long stateHistoryId = (Long)AssetApiUtil.getInstance().populateAssetStateHistory(resID, newAssetStateId, oldBean.getAssetStateID(), performedBy,newBean.getStateComment()); // NO I18N
			AssetApiUtil.getInstance().populateAssetOwnerAndAssociationHistory(stateHistoryId,apiRequest,newBean,oldBean);  // NO I18N
		}
	}

	private Long getResourceID(DataObject dobj) throws DataAccessException {
			Row resourceRow = dobj.getRow("Resources"); // NO I18N
			Long resourceId = (Long) resourceRow.get("RESOURCEID");
			return resourceId;
	}

	/**
	 * Only new assets change: TOTALCOST starts as PURCHASECOST.
	 */
	private void updateCost(DataObject dobj, Object resourceid, boolean isNew) throws Exception {
		Row resourceToCost = dobj.getRow("ResourceToCost"); // NO I18N
		if (isNew) {
			resourceToCost.set("TOTALCOST", resourceToCost.get("PURCHASECOST")); // NO I18N
			dobj.updateRow(resourceToCost);
		}

	}

	/**
	 * Public access to the inherited list conversion.
	 */
	public JSONArray convertAssetJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		return converToJSONArray(apiRequest, query, listInfo);
	}

	/**
	 * Builds the state history view. It pages through state_history for the asset, newest start
	 * first, then through owner_history for those state IDs. Each owner entry takes its state's
	 * current and previous states, and each state entry is replaced by its owner entries. Every
	 * entry is shaped by parseStateHistoryJSON.
	 */
	private APIResult getStateHistoryDetails(Long entityId) throws Exception {
		JSONObject list_info = new JSONObject();
		list_info.put("get_total_count", true);
		list_info.put("row_count", 100);
		list_info.put("sort_field", "state_start_time");
		list_info.put("sort_order", "desc");
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("state_history");
		EntityMessages messages = new EntityMessages();
		List<JSONObject> assetHistoryArr = new LinkedList<>();
		List<Long> stateHistoryIds = new ArrayList<>();
		int start_index = 0;
		boolean has_more_rows = true;
		JSONObject search_cri = new JSONObject().put("field", "resource_id").put("condition", "is").put("value", entityId).put("logical_operator", "AND"); // NO I18N
		list_info.put("search_criteria", search_cri); // NO I18N
		while (has_more_rows) {
			list_info.put("start_index", start_index);
			APIRequest ownerHistoryApiResponse = SDPAPIUtil.invokeListAPICall("state_history", list_info, null, null, false, false);
			JSONObject resultJSON = ownerHistoryApiResponse.result.getResultJSON(EntityOperation.GET);
			JSONArray stateHistoryJSONArr = resultJSON.optJSONArray("state_history");
			if (stateHistoryJSONArr == null) {
				has_more_rows = false;
				break;
			}
			for (int i = 0; i < stateHistoryJSONArr.length(); i++) {
				JSONObject stateHistory = parseStateHistoryJSON(stateHistoryJSONArr.optJSONObject(i));
				Long stateHistoryId = stateHistory.getLong("id");
				stateHistoryIds.add(stateHistoryId);
				assetHistoryArr.add(stateHistory);
			}
			JSONObject resultListJSON = resultJSON.optJSONObject("list_info"); // NO I18N
			has_more_rows = resultListJSON.optBoolean("has_more_rows");
			// Pages advance by the row_count of 100.
			start_index = start_index + 100;
		}
		Map<Long, List<JSONObject>> stateOwnerHistoryMap = new HashMap<>();
		start_index = 0;
		has_more_rows = true;
		list_info = new JSONObject();
		list_info.put("get_total_count", true);
		list_info.put("row_count", 100);
		list_info.put("sort_field", "owner_start_time");
		list_info.put("sort_order", "desc");
		search_cri = new JSONObject().put("field", "state_history_id").put("condition", "in").put("values", stateHistoryIds.toArray()).put("logical_operator", "AND"); // NO I18N
		list_info.put("search_criteria", search_cri); // NO I18N
		while (has_more_rows) {
			list_info.put("start_index", start_index);
			APIRequest ownerHistoryApiResponse = SDPAPIUtil.invokeListAPICall("owner_history", list_info, null, null, false, false);
			JSONObject resultJSON = ownerHistoryApiResponse.result.getResultJSON(EntityOperation.GET);
			JSONArray ownerHistoryJSON = resultJSON.optJSONArray("owner_history");

			if (ownerHistoryJSON == null) {
				has_more_rows = false;
				break;
			}
			int ownerHistoryJSONlen = ownerHistoryJSON.length();
			// prevStateHistoryId starts at the first row's ID and resets each page. previous_state
			// therefore goes only on an entry whose state ID differs from the last one given it,
			// and on the page's last entry.
			Long prevStateHistoryId = -1L;
			if (ownerHistoryJSONlen > 0) {
				JSONObject ownerHistory = ownerHistoryJSON.optJSONObject(0);
				prevStateHistoryId = ownerHistory.getLong("state_history_id");
			}
			for (int i = 0; i < ownerHistoryJSONlen; i++) {
				JSONObject ownerHistory = ownerHistoryJSON.optJSONObject(i);
				Long stateHistoryId = ownerHistory.getLong("state_history_id");

				// binarySearch with reverseOrder relies on stateHistoryIds being in descending
				// order; the list follows state_start_time descending.
				int index = Collections.binarySearch(stateHistoryIds, stateHistoryId, Collections.reverseOrder());
				if (index >= 0) {
					// The index is valid for assetHistoryArr because both lists were filled in
					// parallel and nothing has been replaced yet.
					JSONObject stateHistory = assetHistoryArr.get(index);
					ownerHistory.put("current_state", stateHistory.optJSONObject("current_state")); // NO I18N
					if (!stateHistoryId.equals(prevStateHistoryId) || i == ownerHistoryJSONlen - 1) {
						prevStateHistoryId = stateHistoryId;
						ownerHistory.put("previous_state", stateHistory.optJSONObject("previous_state")); // NO I18N
					}

				}

				List<JSONObject> historyList = null;
				if (stateOwnerHistoryMap.get(stateHistoryId) != null) {
					historyList = stateOwnerHistoryMap.get(stateHistoryId);
					historyList.add(parseStateHistoryJSON(ownerHistory));
				} else {
					historyList = new ArrayList<>();
					historyList.add(parseStateHistoryJSON(ownerHistory));
				}
				stateOwnerHistoryMap.put(stateHistoryId, historyList);
			}
			JSONObject resultListJSON = resultJSON.optJSONObject("list_info"); // NO I18N
			has_more_rows = resultListJSON.optBoolean("has_more_rows");
			start_index = start_index + 100;
		}
		// Replace from the end so that inserted owner history entries do not shift the indices still to be processed
		for (int i = stateHistoryIds.size() - 1; i >= 0; i--) {
			Long stateHistoryId = stateHistoryIds.get(i);
			List<JSONObject> ownerHistoryList = stateOwnerHistoryMap.get(stateHistoryId);
			if (ownerHistoryList != null) {
				// Example: state IDs [30, 20, 10] with two owner entries for 20 turn [s30, s20,
				// s10] into [s30, o20a, o20b, s10].
				assetHistoryArr.remove(i);
				assetHistoryArr.addAll(i,ownerHistoryList);
			}
		}
		// More than MAX_ASSETHISTORY entries gives a response with messages but no data.
		if (MAX_ASSETHISTORY < assetHistoryArr.size()) {
			LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
		} else {
			JSONObject[] jarr = new JSONObject[assetHistoryArr.size()];
			jarr = assetHistoryArr.toArray(jarr);
			er.setData(jarr);
		}
		er.addMessages(messages);
		return new APIResult(er);
	}

	/**
	 * Reshapes a state or owner history record into a history entry with operation "edit". Diff
	 * entries cover state, associated asset, assigned user, owner, acknowledgement, department and
	 * loan, and the description comes from the comments. Time and "by" come from owner fields when
	 * state_history_id is present, else from state fields.
	 */
	private JSONObject parseStateHistoryJSON(JSONObject entityJSON) throws Exception {
		entityJSON.put("operation", "edit");

		ArrayList<JSONObject> diff = new ArrayList<JSONObject>();
		JSONObject field = new JSONObject();

		field.put("display_name", SDPAPIUtil.getI18NString("sdp.inventory.detailAsset.AssetState"));
		JSONObject obj = new JSONObject();
		obj.put("field", field);
		if (!entityJSON.isNull("previous_state") && !entityJSON.isNull("current_state")) {

			obj.put("previous_value", entityJSON.optJSONObject("previous_state").getString("name")); // NO I18N
			obj.put("current_value", entityJSON.optJSONObject("current_state").getString("name")); // NO I18N
		} else if (!entityJSON.isNull("previous_state")) {
			obj.put("previous_value", entityJSON.optJSONObject("previous_state").getString("name")); // NO I18N
		} else if (!entityJSON.isNull("current_state")) {
			obj.put("current_value", entityJSON.optJSONObject("current_state").getString("name")); // NO I18N
		}
		diff.add(obj);

		if (!entityJSON.isNull("associated_asset")) {
			field = new JSONObject();
			field.put("display_name", SDPAPIUtil.getI18NString("booking.associate.asset.name"));
			obj = new JSONObject();
			obj.put("field", field);

			obj.put("current_value", entityJSON.optJSONObject("associated_asset").getString("name")); // NO I18N
			diff.add(obj);

		}

		if (!entityJSON.isNull("assigned_to")) {
			field = new JSONObject();
			field.put("display_name", SDPAPIUtil.getI18NString("sdp.solutions.details.history.user"));
			obj = new JSONObject();
			obj.put("field", field);

			obj.put("current_value", entityJSON.optJSONObject("assigned_to").getString("name")); // NO I18N
			diff.add(obj);
		}

		if (!entityJSON.isNull("resource_owner")) {
			field = new JSONObject();
			field.put("display_name", SDPAPIUtil.getI18NString("sdp.solutions.details.history.user"));
			obj = new JSONObject();
			obj.put("field", field);

			obj.put("current_value", entityJSON.optJSONObject("resource_owner").getString("name")); // NO I18N
			diff.add(obj);
		}

		if (!entityJSON.isNull("asset_acknowledgement")) {
		    // The acknowledgement helper receives the most recently built field and entry along
		    // with the diff list.
		    AcknowledgementUtil.getInstance().parseStateHistoryJSON(entityJSON, field, obj, diff);
	    }

		if (!entityJSON.isNull("department") || !entityJSON.isNull("department_name")) {
			field = new JSONObject();
			field.put("display_name", SDPAPIUtil.getI18NString("sdp.inventory.wsDetailView.ownerDetails.dept"));
			obj = new JSONObject();
			obj.put("field", field);
			String departmentName = entityJSON.optString("department_name");
			// A department object's name wins over department_name.
			if (!entityJSON.isNull("department")) {
				departmentName = entityJSON.optJSONObject("department").getString("name"); // NO I18N
			}
			obj.put("current_value", departmentName);
			diff.add(obj);
		}
		
		// The loan entry appears only when is_loaned is true.
		if(!entityJSON.isNull("is_loaned") && entityJSON.optBoolean("is_loaned")) {
			field = new JSONObject();
			field.put("display_name", SDPAPIUtil.getI18NString("sdp.inventory.viewAssets.detailView.isLeased"));    // NO I18N
			obj = new JSONObject();
			obj.put("field", field);
			obj.put("current_value", entityJSON.optString("is_loaned"));  // NO I18N
			diff.add(obj);
		}

		entityJSON.put("diff", diff); // NO I18N

		if (!entityJSON.isNull("state_history_comments")) {
			entityJSON.put("description", entityJSON.getString("state_history_comments"));
		} else if (!entityJSON.isNull("owner_history_comments")) {
			entityJSON.put("description", entityJSON.getString("owner_history_comments"));
		}

		if (!entityJSON.isNull("state_history_id")) {// from OwnerHistory
			if (!entityJSON.isNull("owner_start_time")) {
				JSONObject time = entityJSON.optJSONObject("owner_start_time");
				entityJSON.put("time", SDPAPIUtil.getClientDateTimeObj(time.get("value"))); // NO I18N
			}

			JSONObject user = null;
			if (!entityJSON.isNull("owner_assigned_by")) {
				user = entityJSON.optJSONObject("owner_assigned_by"); // NO I18N
			}
			entityJSON.put("assigned_by", user); // NO I18N
			entityJSON.put("by", user); // NO I18N
		} else {
			if (!entityJSON.isNull("state_start_time")) {
				JSONObject time = entityJSON.optJSONObject("state_start_time");
				entityJSON.put("time", SDPAPIUtil.getClientDateTimeObj(time.get("value"))); // NO I18N
			}

			JSONObject user = null;
			if (!entityJSON.isNull("state_assigned_by")) {
				user = entityJSON.optJSONObject("state_assigned_by"); // NO I18N
			}
			entityJSON.put("assigned_by", user); // NO I18N
			entityJSON.put("by", user); // NO I18N
		}

		// A null integration_key is dropped from the output.
		if (entityJSON.isNull("integration_key")) {
			entityJSON.remove("integration_key");
		}

		return entityJSON;
	}

    /**
     * When the list info carries view_info, name and os_name are added to the required fields; the
     * parent's list is copied, not changed.
     */
    @Override
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        List<String> requiredFields = super.getModifiedFieldsRequired(fieldsRequired);
        if (requiredFields != null) {
            List<String> modifiedRequiredFields = new ArrayList<>(requiredFields);
            JSONObject customViewInfo = null;
            if (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().inputData != null &&
                APIContext.getAPIRequest().inputData.listInfoObj != null && APIContext.getAPIRequest().inputData.listInfoObj.getListInfo()!= null) {
                customViewInfo = APIContext.getAPIRequest().inputData.listInfoObj.getListInfo().optJSONObject("view_info");
            }
            if (customViewInfo != null) {
                if (!modifiedRequiredFields.contains("name")) {
                    modifiedRequiredFields.add("name");
                }
                if (!modifiedRequiredFields.contains("os_name")) {
                    modifiedRequiredFields.add("os_name");
                }
            }
            return modifiedRequiredFields;
        }
        return requiredFields;
    }
}
