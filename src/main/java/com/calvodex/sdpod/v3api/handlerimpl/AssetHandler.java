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

public class AssetHandler extends HierarchicalEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(AssetHandler.class.getName());

	List<String> defaultAssetReferEntities = Arrays.asList("asset_category","asset_type","asset_depreciation_detail","product","asset_module");
	List<String> assetReferEntitiesForChildFields = Arrays.asList("department");

	public static final long MAX_ASSETHISTORY = 100;

	public AssetHandler(Entity entity) {
		super(entity);
		historyColumns.put("description", "DESCRIPTION");
		historyColumns.put("operation_identifier", "OPERATION_IDENTIFIER");
		historyColumns.put("asset_operation_source_entity","SOURCE");
		historyColumns.put("asset_operation_status_entity","STATUS");
		historyColumns.put("asset_operation_trigger_entity","TRIGGERED_BY");
		historyColumns.put("asset_operation_data_source_info_entity","DATASOURCE_INFO_ID");
	}

	@Override
	protected void validateURL(APIRequest request) throws Exception {
		// The module-active check runs only when the licence allows this API. super.validateURL
		// runs afterwards unless the inactive-module error is thrown first.
		if (CommonUtil.isValid(request) && isApiAllowedForCurrentLicense(request)) {
			String entityName = CommonUtil.isValid(AssetAPIRequestUtil.getEntity(request)) ? request.entity.getName() : null;
			if(CommonUtil.isValidString(entityName)) {
				AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance(entityName);
				// Any value that isValidBoolean does not accept counts as inactive, not only an
				// explicit false.
				Boolean isInactive = !CommonUtil.isValidBoolean(assetModuleEntityUtil.isActive(entityName));
				if (CommonUtil.isValidBoolean(isInactive)) {
					// Error 4007 uses the module's display name, or "Asset" when the module has
					// none.
					throw new SDPAPIException("asset.invalid.add.operation.error", new Object[]{CommonUtil.isValidString(assetModuleEntityUtil.getDisplayName(entityName)) ? assetModuleEntityUtil.getDisplayName(entityName) : "Asset"}, 4007, "module");
				}
			}
		}
		super.validateURL(request);
	}

	@Override
	public void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception {
		if (CommonUtil.isValid(field) && CommonUtil.isValid(selectQuery)) {
			List<Table> tables = selectQuery.getTableList();
			if(CommonUtil.isValidCollection(tables)) {
				Join join = null;
				String fieldName = field.getName();
				switch (fieldName) {
					case "product_depreciation" -> {
						// Each join is built only when its table is not already in the query, so
						// the same table is never joined twice.
						if(!tables.contains(Table.getTable("ComponentDefinition"))) {
							join = new Join("Resources","ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"},1);
						}
					}
					default -> {
						String tableName = field.getTableName();
						if(CommonUtil.isValidString(tableName) &&  !tables.contains(Table.getTable(tableName))) {
							switch (tableName) {
								case "ResourceAssociation" -> join = new Join("Resources","ResourceAssociation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},1);
								case "ResourceOwner" -> join = new Join("Resources","ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},1);
							}
						}
					}
				}
				// Returning here keeps super.addJoinToQuery from adding a second join for a field
				// this method already handled. When no join is built, or the query has no tables,
				// super decides the join.
				if(CommonUtil.isValid(join)) {
					selectQuery.addJoin(join);
					return;
				}
			}
			super.addJoinToQuery(selectQuery, field);
		}
	}

	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		// The LinkedHashSet drops duplicate tables and keeps prerequisite tables ahead of the
		// list-view tables.
		Set<String> tableNames = new LinkedHashSet<>();
		tableNames.addAll(AssetTableUtil.getInstance().getPreRequisiteTables(entity.getName()));
		tableNames.addAll(entity.getAllTablesForListView());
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
				// fieldsRequired is changed in place, so getRequiredFields must return a
				// modifiable list.
				listInfo.setFieldsRequired(fieldsRequired);
			}
		}
		return query;
	}

	protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView,
								  List<String> fields, JSONArray links, String href) {
		try {
			if (CommonUtil.isValidEntityBeanObject(eob)) {
				Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
				// eob must be an AllAssetBean, or this cast fails.
				AllAssetBean allAssetBean = (AllAssetBean) eob;
				Long usedByAssetID = allAssetBean.fetchUsedByAssetID(null);
				// The used-by link is added only when the current user is allowed to see that
				// used-by asset.
				if (CommonUtil.isValidLong(usedByAssetID) &&
						AssetUtil.getInstance().isUserAllowed(userId, usedByAssetID)) {
					AllAssetBean usedByAssetBean = allAssetBean.fetchUsedByAsset(null);
					String moduleName = AssetModuleEntityUtil.getInstance().getApiPluralName(usedByAssetBean.getModuleID());
					href = "/"+moduleName+"/"+usedByAssetID;
					links.put(apiRequest.er.getLinkAsObject("asset_"+usedByAssetID, href, EntityOperation.GET.getHttpMethod()));
				}
			}
			// Scan-data links are processed whether or not a used-by link was added.
			ScanDataAPIUtil.getInstance().processLinks(apiRequest, links);
		} catch (Exception exception) {
			// Checked exceptions are wrapped as RuntimeException because this method declares
			// none.
			throw new RuntimeException(exception);
		}
	}

	protected boolean excludeLink(JSONObject oper){
		APIRequest apiRequest=APIContext.getAPIRequest();
		String method=oper.optString("method");
		String name=oper.optString("name");
		String entity=apiRequest.entity.getName();
		// When the operation has no method, its name is used for the remote-server check.
		String method_name= method.isEmpty()?name:method;

		boolean is_excluded=false;
		try {
			// An operation without a name is never excluded.
			if(!CommonUtil.isValidString(name)){
				return is_excluded;
			}

			// On a remote server, operations in the remote-control exclusion set are hidden unless
			// their name is a scan link.
			if( CommonUtil.isValidString(method_name) && ServiceDeskUtil.getInstance().isRemoteServer()
					&& AssetConstant.REMOTE_CONTROL_EXCLUDED_OPERATIONS.contains(method_name) && !AssetConstant.SCAN_LINKS.contains(name)){
				return true;
			}

			AllAssetBean allAssetBean = AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
			// asset_asset never offers reconcile, add or copy, whatever the asset's state.
			if ("asset_asset".equalsIgnoreCase(apiRequest.entity.getName()) && ("reconcile".equalsIgnoreCase(name)
					|| "add".equalsIgnoreCase(name) || "copy".equalsIgnoreCase((name)))) {
				return true;
			}
			// The remaining checks run in order, and each one applies only while the link is still
			// not excluded. The first rule that matches decides the result.
			if (AssetConstant.ASSET_LINKS.contains(name)) {
				DynamicEntity dynEntity = (DynamicEntity) apiRequest.entity;
				// A sub-module id takes precedence over the module id when it is valid.
				Long moduleId = CommonUtil.isValidLong(dynEntity.getSubModuleId()) ? dynEntity.getSubModuleId() : dynEntity.getModuleId();
				is_excluded = !CommonUtil.isValidBoolean(AssetModuleEntityUtil.getInstance().isAsset(moduleId));
			}
			if (!is_excluded && AssetConstant.ATTACH_LINKS.contains(name) && CommonUtil.isValid(allAssetBean)) {
				// Attach links are hidden while the asset is used by another asset.
				is_excluded = CommonUtil.isValidLong(allAssetBean.fetchUsedByAssetID(null));
			}

			if (!is_excluded && AssetConstant.NON_DISPOSED_LINKS.contains(name) && CommonUtil.isValid(allAssetBean)) {
				Long stateId = allAssetBean.fetchAssetStateID(null);
				is_excluded = AssetEntityUtil.getInstance().isStateExcludedForLinks(stateId);
			}

			if (!is_excluded && AssetConstant.SITE_LINKS.contains(name)) {
				is_excluded = !ServiceDeskUtil.getInstance().isSiteEnabled();
			}
			if (!is_excluded && (AssetConstant.COMPUTER_ONLY_LINKS.contains(name))) {
				is_excluded = !AssetModuleEntityUtil.getInstance().isComputerHierarchy(this.entity);
			}

			if(!is_excluded && "links_get_ci".equals(name)) {
				is_excluded = !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
			}

			if(!is_excluded && AssetConstant.IN_ACTIVE_USER.contains(name)  && CommonUtil.isValidLong(allAssetBean.getUserID()) && !AssetApiUtil.getInstance().isActiveUser(allAssetBean.getUserID())){
				is_excluded = true;
			}
			if(entity.equals("asset_asset") && !is_excluded && AssetDetailApiUtil.ASSET_LIST_VIEW_BARCODE_ACTIONS.contains(name))
			{
				is_excluded = true;
			}
			if(!is_excluded && ServiceDeskUtil.getInstance().isRemoteServer() && "print_barcodes".equalsIgnoreCase(name)) {
				is_excluded = true;
			}
			return is_excluded;
		}catch (Exception exception){
			throw new RuntimeException(exception);
		}
	}
}
