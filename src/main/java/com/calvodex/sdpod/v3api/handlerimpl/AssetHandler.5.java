package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.TabResponse;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetActivityDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetAssociationDO;
import com.calvodex.sdpod.v3api.utils.AssetAssociationUtil;
import com.calvodex.sdpod.v3api.utils.AssetContractAssociationDO;
import com.calvodex.sdpod.v3api.utils.AssetCostAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssetDO;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetDetailApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityDefinitionDO;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeDOUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDOUtil;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDOUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class AssetHandler extends HierarchicalEntityHandler {

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navInfo) throws SDPAPIException {
		// For allowed-values lookups on the asset field of booked_asset, no filter is applied at
		// all, including the one from the parent class.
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
		// State filtering is skipped for all_states, for any non-empty global search, and whenever
		// the utility rejects it for this request.
		if (!"all_states".equals(filterName) && (input.getGlobalSearchString() == null || "".equals(input.getGlobalSearchString())) && canAppendDisposedCri) {
			// disposed_assets returns here with only the disposed state, so the named-filter
			// handling below never runs for it.
			if ("disposed_assets".equals(filterName)) {
				return SDPAPIUtil.mergeCriteria( cri, assetDoUtil.getStateCriteria(disposedStateID) );
			}
			// Every other filter keeps the excluded-state criterion and still goes through the
			// named-filter switch below.
			cri = SDPAPIUtil.mergeCriteria( cri, assetDoUtil.getExcludeStateCriteria());
		}
		if (CommonUtil.isValid(filterName)) {
			switch (filterName) {
				case "AutoAssign":
					// AutoAssign adds no criterion. It only marks the request and then continues
					// to the computer-hierarchy checks.
					apiRequest.setTransientValue("for", "auto_assign");
					break;
				case "depreciated_assets" :
					return SDPAPIUtil.mergeCriteria(cri, assetDoUtil.getDepreciationCalculatedCriteria(Boolean.TRUE));
				case "unaccounted_assets" :
					return SDPAPIUtil.mergeCriteria(cri, assetDoUtil.getDepreciationCalculatedCriteria(Boolean.FALSE));
				case "not_in_contract":
					AssetContractAssociationDO assetConAssoDO = AssetContractAssociationDO.getInstance();
					// The contract join is added only when the query already has a join list and
					// the utility reports the join missing. The exclude criterion is merged either
					// way.
					List<Join> joins = sq.getJoins();
					if (joins != null) {
						Boolean isJoinReq = assetConAssoDO.isJoinNeeded(joins);
						if (CommonUtil.isValidBoolean(isJoinReq)) {
							Join resourceAssociationJoin = assetConAssoDO.getResourceContractAssociationJoin();
							sq.addJoin(resourceAssociationJoin);
						}
					}
					return SDPAPIUtil.mergeCriteria(cri, assetConAssoDO.getExcludeResourceCriteria());
				case "barcode_history":
					Long historyId = AssetAPIRequestUtil.getAssetFilterByID(input);
					// The barcode history join is added without checking for an existing one, so
					// this filter expects a query without BarcodeHistoryMapping.
					Join join = new Join("Resources", "BarcodeHistoryMapping", new String[] { "BARCODE" }, new String[] { "BARCODE" }, 2);
					sq.addJoin(join);
					Criteria historyCri = new Criteria(Column.getColumn("BarcodeHistoryMapping", "HISTORYID"), historyId, 0);
					return SDPAPIUtil.mergeCriteria(cri, historyCri);
				default:
					break;
			}
			// Scan related filters apply only to the computer hierarchy
			boolean isCompModule = AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity);
			if (isCompModule) {
				// This is built for every filter in the computer hierarchy, but only the two scan
				// filters use it. They are limited to the states in which scanning is enabled.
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
						// The join is skipped when ProcessorInfo is already in the query, so the
						// table is not joined twice.
						if (!sq.getTableList().contains("ProcessorInfo")) {
							sq.addJoin(new Join("SystemInfo", "ProcessorInfo", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, 1));
						}
						Criteria processorCri = new Criteria(Column.getColumn("ProcessorInfo", "WORKSTATIONID"), null, 0);
						return SDPAPIUtil.mergeCriteria(cri, processorCri);
					case "vm_server_type":
						Long filterId = AssetAPIRequestUtil.getAssetFilterByID(input);
						// Without a valid filter ID, vm_server_type adds nothing and the earlier
						// criteria are returned.
						if (CommonUtil.isValidLong(filterId)) {
							if (!sq.getTableList().contains(Table.getTable("VMHosts", "VMHosts"))) {
								sq.addJoin(new Join("SystemInfo", "VMHosts", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, 1));
							}
							processorCri = new Criteria(Column.getColumn("VMHosts", "SERVERTYPEID"), filterId, 0);
							return SDPAPIUtil.mergeCriteria(cri, processorCri);
						}
						break;
					default:
						break;
				}
			}
		}
		return cri;
	}
	
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception{
		// On delete, the parent association ID and the loan ID are read from the deleted rows
		// before conversion, so they are still available as request values afterwards.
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
		// Depreciation is filled in after conversion because it works on the converted bean.
		EntityBeanObject ebo = super.convertToJSON(apiRequest, dobj);
		AssetCostAPIUtil.getInstance().populateProductDepreciationForImportAdd(apiRequest, ebo);
		return ebo;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity toModule, Long refEntityId, Field referField, Object input, Object referrValue, ArrayList<Join> errorHandlerJoins, APIRequest apiRequest) throws Exception {
		// The parent's criteria are kept and only narrowed further for the referring fields
		// handled below.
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
						// When the user has no site restriction, the criteria are left unchanged.
						if (newCri != null) {
							return SDPAPIUtil.mergeCriteria(cri, newCri);
						}
						break;
					case "product_type":
					case "module": {
							AssetEntityDefinitionDO assEntDefDO = AssetEntityDefinitionDO.getInstance();
							newCri = componentTypeDoUtil.getCriteriaForAssetCategory();
							String contextParam = AssetAPIRequestUtil.getContextParam(apiRequest);
							// In the scan contexts, module and product-type choices are limited to
							// the computer hierarchy. In the snmp context, the Cisco IP phone,
							// computer and mobile device hierarchies are excluded from IT assets.
							if (("computer_failed_scan".equals(contextParam) || "computer_unscanned".equals(contextParam))) {
								Collection<Long> compList = AssetModuleEntityUtil.getInstance().getComputerHierarchyIDs();
								newCri = SDPAPIUtil.mergeCriteria(newCri, assEntDefDO.getCriteria(compList));
							}
							else if("snmp".equals(contextParam)) {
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
							// When the module yields no component criterion, this falls back to
							// the asset-category criterion.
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
							// The self and current-value exclusions apply only when editing an
							// existing asset. For a new one, only the state and owner criteria
							// below apply.
							if(CommonUtil.isValidLong(refEntityId)){
								// An asset cannot use itself. Its current used-by value is
								// excluded too when it is set, for example refEntityId 5 and
								// current value 9 exclude both 5 and 9.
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
										// The join needed by the child-exclusion criterion is
										// added to the caller's list only when the list is given
										// and lacks it.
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
								// This subquery selects the assets that refEntityId is already
								// associated to, for use against Resources.RESOURCEID.
								SelectQuery associatedResourceQuery=new SelectQueryImpl(Table.getTable("ResourceAssociation"));
								associatedResourceQuery.setCriteria(new Criteria(Column.getColumn("ResourceAssociation","RESOURCEID"),refEntityId,0));
								associatedResourceQuery.addSelectColumn(Column.getColumn("ResourceAssociation","ASSTTORESOURCEID"));
								Column associatedResourceColumn=new DerivedColumn("RESOURCEID", associatedResourceQuery);
								Criteria toCriteria=QueryUtil.getCriteria("Resources","RESOURCEID",associatedResourceColumn,8);
								newCri=SDPAPIUtil.mergeCriteria(newCri, toCriteria, false);
							}
							AssetStateDOUtil assetStateDOUtil = AssetStateDOUtil.getInstance();
							// This compares against the state IDs for disposed and expired assets
							// and applies whether or not refEntityId is set.
							Criteria inactiveAndDisposedStateCri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), assetStateDOUtil.getResourceStateIDsForDisposedAndExpired().toArray(), 9);
							newCri = SDPAPIUtil.mergeCriteria(newCri,inactiveAndDisposedStateCri);
							// Exclude assets owned by resigned users of the current helpdesk
							SelectQuery resignedUserQuery = new SelectQueryImpl(Table.getTable("ResourceOwner"));
							resignedUserQuery.addJoin(new Join("ResourceOwner", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 2));
							resignedUserQuery.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
							Criteria resignedUserCri = QueryUtil.getCriteria("PortalUsers", "STATUS","RESIGNED",0);
							resignedUserCri=resignedUserCri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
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
					// The state field gets no extra restriction here.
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
		
		 Long id = ebo.getId();
		 String shortDesc = ebo.getString("name");
		 String entity_name = "Asset";

		String pageTitleContentUrl = null;
		String imageUrl = null;
		String uiModule = "asset";
		// For id 42 and module plural name "computers", this gives
		// "ui/asset?module=computers&entity_id=42&mode=get". A null id throws here.
		pageTitleContentUrl = "ui/"+uiModule+"?module=" + ebo.getJSONObject("module").getString("api_plural_name") + "&entity_id=" + id.toString() + "&mode=get";
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		ServiceDeskUtil.getInstance().updateRecentItems2Call(id, entity_name, userId, pageTitleContentUrl, shortDesc, imageUrl);
	}
	
	/**
	 * This method deletes recent item for a Asset
	 */
	public void  deleteRecentItems (Long resourceId, Entity ent) throws Exception{
		
		String entity_name = "Asset";
		// The recent item is removed for the user in the API context, which is not necessarily the
		// asset's owner.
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
			// The closest template is looked up once for each diff entry. Its history field set
			// decides which changes are kept.
			String apiNameOfClosestTemplate = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, null);
			Set<String> historyDiffFields = AssetHistoryDiffUtil.getInstance().getHistoryDiffFields(apiNameOfClosestTemplate);
			// Identifier fields are always dropped, even when they appear in the history set.
			if (field.isIdentifier() || !AssetField.isHistoryDiffNeeded(field, historyDiffFields)) {
				removeFields.add(fd);
			}
		}
		// Removal is deferred until after the loop to avoid modifying the list while iterating
		// over it.
		diffValues.removeAll(removeFields);
		return diffValues;
	}

	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		// With tabs requested, the response writer is replaced with one that carries the
		// detail-view tabs. Any failure is rethrown unchecked because this method declares none.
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
		// Links alone still need the tab-capable writer, but without any tabs set.
		if (apiRequest.inputData.isKeyInInclude("links") && !apiRequest.inputData.isKeyInInclude("tabs")) {
			TabResponse tabResponse = new TabResponse(apiRequest, apiRequest.er);
			apiRequest.er = tabResponse;
		}
		APIResult result = super.getEntity(id, apiRequest);
		AllAssetBean beanObject = AssetAPIRequestUtil.getResultData(result);
		if (CommonUtil.isValidEntityBeanObject(beanObject)) {
			// An asset counts as loaned when either the loan start or the loan end is set.
			Boolean isLoaned = CommonUtil.isValid(beanObject.getLoanStart()) || CommonUtil.isValid(beanObject.getLoanEnd());
			beanObject.setIsLoaned(isLoaned);
		}
		// Only the response writer is carried over from the parent's result into the returned one.
		return new APIResult(result.er);
	}
}
