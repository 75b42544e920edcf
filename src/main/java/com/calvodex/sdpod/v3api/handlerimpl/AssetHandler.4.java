package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetCostAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetHandler extends HierarchicalEntityHandler {

	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		Iterator<Row> iter = dob.getRows(historyTable);
		JSONArray list = new JSONArray();
		// Caches user objects and parent partial objects per id, so repeated ids across history
		// rows are built only once.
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

				if (hisField.equals("operation")) {
					operationName = (String)val;
				} else if (hisField.equals("time")) {
					val = APIFrameworkUtil.getDateTimeObject(val);
				}
				// Null values are left out of the row instead of being written as JSON null.
				if (val != null) {
					row.put(hisField, val);
				}
			}
			// Attaches the parent entity's partial fields under the entity name. The result is
			// cached per parent id, and it is only added when at least one field was found.
			if (partialFields != null) {	//For parent/custom fk column in history views
				Long id = (Long) r.get(historyFKColumnName);
				if (partialDataHolder.get(entity.getName()+"_"+id) != null) {
					row.put(entity.getName(), partialDataHolder.get(entity.getName()+"_"+id));
				} else {
					JSONObject tempObj = new JSONObject();
					for (Field pField : partialFields) {
						String pFieldTable = pField.getTableName();
						String pFieldCol = pField.getColumnName();
						// Matches this entity's identifier column against the history row's
						// foreign key value.
						Criteria partialDataCriteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), r.get(entity.getHistoryFKCol()), QueryConstants.EQUAL);
						Row pRow = dob.getRow(pFieldTable, partialDataCriteria);
						if (pRow != null) {
							Object tempVal = pRow.get(pFieldCol);
							tempObj.put(pField.getName(), APIFrameworkUtil.convertDataType(tempVal));
						}
					}
					if (tempObj.length() > 0) {
						row.put(entity.getName(), tempObj);
						partialDataHolder.put(entity.getName()+"_"+id, tempObj);
					}
				}
			}
			// Every key in ADDITIONAL_INFO is copied into the row and overwrites a column of the
			// same name. A null column or text that is not JSON is silently ignored. "operation"
			// is set afterwards, so it always wins.
			try {
				JSONObject additionalInfo = new JSONObject(r.get("ADDITIONAL_INFO").toString());
				Iterator keys = additionalInfo.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					row.put(key, additionalInfo.get(key));
				}
			} catch (Exception e) {
			}
			// The operation name is refined using only this history row's diff rows, matched by
			// HISTORYID. It gets null when no diffs were loaded.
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
					if(field != null){
						fieldDisplayName = field.getDisplayValue();
					}
					HashMap<Long,String> subHistoryIDtoSecPK = new HashMap<>();
					// When sub-history mappings are loaded, a diff row can stand for changes to
					// sub-items. A non-edit operation adds one entry per mapping carrying its
					// sec_pk_value. An edit operation renders each sub-item's own field diffs.
					if(historyDiffDO.containsTable("AssetSubHistoryMapping")){
						Criteria subHistoryMappingcriteria = new Criteria(new Column("AssetSubHistoryMapping", "ASSETHISTORYDIFFID"),diffrow.get("DIFFID") , QueryConstants.EQUAL);
						Iterator<Row> subHistoryMappingIterator = historyDiffDO.getRows("AssetSubHistoryMapping",subHistoryMappingcriteria);
						while(subHistoryMappingIterator.hasNext()){
							Row subHistoryMappingRow = subHistoryMappingIterator.next();
							Long subHistoryID = (Long) subHistoryMappingRow.getLong("ASSETSUBHISTORYID");
							// A null SEC_PK_VALUE is stored as an empty string, so the later
							// lookup by sub-history id still finds an entry.
							secPKValue = subHistoryMappingRow.getString("SEC_PK_VALUE") != null ? subHistoryMappingRow.getString("SEC_PK_VALUE") : "";
							subHistoryIDtoSecPK.put(subHistoryID,secPKValue);
							if(!"edit".equals(diffOperationName)) {
								constructHistoryDiffJSON(fieldName, null, new JSONObject().put("sec_pk_value", secPKValue),diffOperationName, diff,diffrow);
							}
						}
						if(diffOperationName != null && "edit".equals(diffOperationName) && historyDiffDO.containsTable("AssetSubHistoryDiff") && !subHistoryIDtoSecPK.isEmpty()){
							Criteria subHistoryDiffCriteria = new Criteria(new Column("AssetSubHistoryDiff", "HISTORYID"),(Object)subHistoryIDtoSecPK.keySet().toArray(),QueryConstants.IN);
							Iterator<Row> subHistoryDiffIterator = historyDiffDO.getRows("AssetSubHistoryDiff",subHistoryDiffCriteria);
							while (subHistoryDiffIterator.hasNext()){
								Row subHistoryDiffRow = subHistoryDiffIterator.next();
								Long subHistoryIDFromRow = (Long) subHistoryDiffRow.getLong("HISTORYID");
								String subFieldName = (String) subHistoryDiffRow.get("COLUMNNAME");
								Object previousValue =  subHistoryDiffRow.get("PREV_VALUE");
								Object currentValue =  subHistoryDiffRow.get("CURRENT_VALUE");
								String secPKValueFromRow = subHistoryIDtoSecPK.get(subHistoryIDFromRow);
								// If the column name is not a field of this entity, the
								// asset_sub_template handler renders the sub-item diffs.
								String refEntityName = field != null ? field.getRefEntityName() : "asset_sub_template";
								Object handlerInstance = field != null ? field.getRefEntity().getHandlerInstance() : Entity.getByName("asset_sub_template").getHandlerInstance();
								// The cast has to match the sub-entity's handler type. A sub
								// entity whose name has no case here falls to the default and is
								// cast to AssetSubHandler.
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

						// A diff row with no mappings is rendered as an ordinary previous/current
						// value change.
						if(subHistoryIDtoSecPK.isEmpty()){
							constructHistoryDiffJSON(fieldName,diffrow.get("PREV_VALUE"),diffrow.get("CURRENT_VALUE"),diffOperationName,diff,diffrow);
						}
						// Diff rows with sub-history mappings end here. Going on would also render
						// them through the plain prev/current path below.
						continue;
					}
					Object previousValue =  diffrow.get("PREV_VALUE");
					Object currentValue =  diffrow.get("CURRENT_VALUE");
					constructHistoryDiffJSON(fieldName,previousValue,currentValue,diffOperationName,diff,diffrow);
				}
				// When diffs are loaded, "diff" is always present, even as an empty array.
				row.put("diff", diff);
			}
			// transformHistoryJson gets the final say over each row.
			list.put(transformHistoryJson(row, r));
		}
		return list;
	}

	/**
	 * For the "by" column this returns the user object. Otherwise it returns the partial fields of
	 * refEntity's row linked to the history row, or null when no such row exists. Values pass
	 * through this entity's transformer, not refEntity's.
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

	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		Boolean isEnabled = SDPAPIUtil.validateLicenseForEntity("asset");
		// An internal call made while SAMPLE_ENTRIES is set in the thread-local info is allowed
		// even without an asset license.
		if (isEnabled == false && apiRequest != null && apiRequest.isInternalCall() &&  MDHThreadLocal.getAdditionalInfo("SAMPLE_ENTRIES") != null ) {
			isEnabled = true;
		}
		return isEnabled;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

		// This skips every check below, including the role checks.
		if(apiRequest.requestPolicy.skipAuthorization){
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(isAuthorized) {
			Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
			boolean isAssetRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId);
			// The per-asset restriction only applies to asset beans with a valid id. A bean
			// without an id is not checked here.
			if (isAssetRestricted && eob instanceof AssetBean) {
				Long resourceID = ((AssetBean) eob).fetchID(null);
				if (CommonUtil.isValidLong(resourceID) && !AssetUtil.getInstance().isUserAllowed(userId, resourceID)) {
					return false;
				}
			}
		}
		// These role checks can only deny. Otherwise the result is the one computed above.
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
	 * Only the site restriction for the requesting user is added. The criteria are returned
	 * unchanged when the user has no restriction.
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

	@Override
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
		// A null or empty search string applies no search filter. A non-empty one fails with 4001
		// when Lucene is off.
		if(input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {
			if(!LuceneIndexUtil.getInstance().isLuceneSearchEnabled()){
				throw new SDPAPIException("Search will be applied only when lucene is enabled", 4001);
			}
			if (entity.getName().equals("asset_asset")) {
				return super.getGlobalSearchCriteria(input, query);
			}
			// Computers are searched through the asset_asset index, and the hits limit
			// Resources.RESOURCEID. Any other entity name gets no search criteria.
			if (entity.getName().equals("asset_computer")) {
				LuceneIndexUtil luceneIndexUtil = LuceneIndexUtil.getInstance();
				List<Long> ids = luceneIndexUtil.search(luceneIndexUtil.getSearchModuleID("asset_asset"), input.getGlobalSearchString());
				return new Criteria(Column.getColumn("Resources", "RESOURCEID"), ids.toArray(), QueryConstants.IN);
			}
		}
		return null;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// The parent runs first so the Resources row read below already holds the edited values.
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
		if (diffMap.containsKey("name") || ("modify_type".equals(convenienceOperationName))) {
			String name = (String) resourceRow.get("RESOURCENAME");
			// The name is copied to SystemInfo.WORKSTATIONNAME. If that table is not loaded yet,
			// its row is fetched by WORKSTATIONID and merged into dobj so the update is saved with
			// the rest.
			if (isComputerHierarchy) { // handle sys info module table to reflect name change in respective asset instead
										// of only resource module
				Row computerRow = null;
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
		// Later steps read the resource id from this transient value.
		apiRequest.setTransientValue("resId", resID);
		if(diffMap.get("product") != null) {
			Long newCompID = (Long) resourceRow.get("COMPONENTID");
			if (dobj.containsTable("DiscoveryDetails")) {
				// After a product change, the discovery details row is dropped when the new
				// product is a component.
				if (com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isComponent(newCompID)) {
					dobj.deleteRow(dobj.getFirstRow("DiscoveryDetails"));
				}
			}
		}
        if (diffMap.containsKey("vm_platform") && dobj.containsTable("VMHosts")) {
        	// Only a cleared vm_platform triggers the VM platform update.
        	if (newBean.isNull("vm_platform")) {
        		ScanDataAPIUtil.getInstance().handleVMPlatformUpdate(resourceID);
        	}
        }
		// Clearing the space removes the asset's space mapping row.
		if (diffMap != null && diffMap.containsKey("space") && newBean.isNull("space") && dobj.containsTable("SpaceToAssetMapping")) {
			dobj.deleteRow(dobj.getRow("SpaceToAssetMapping"));
		}
		// SITEID is written when a site is added, removed or changed.
		if ((oldSiteId != null && newSiteId != null && newSiteId.intValue() != oldSiteId.intValue()) || (oldSiteId != null && newSiteId == null) || (oldSiteId == null && newSiteId != null)) {
			resourceRow.set("SITEID", newSiteId);
		}
		// Loan changes are not handled when the edit comes from the asset_loan module.
		if(!"asset_loan".equals(apiRequest.getTransientValue("from_module"))) {
				handleAssetLoanChanges(newBean, diffMap, taskUserId);
		}
		populateStateAndOwnerChanges(dobj, apiRequest);
		handleAssociatedAssetChanges(newBean, oldBean, diffMap, taskUserId);
		// linked_instance present but null, with linked_entity null, deletes this asset's
		// association rows directly in the store rather than through dobj.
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
		// Cost and depreciation run next, and the asset utility's update runs last. Both use
		// diffMap as computed before these steps.
		AssetCostAPIUtil.getInstance().handleDepreciationAndCostUpdateInEdit(apiRequest, dobj, newBean, diffMap, resourceID);
		AssetApiUtil  assetApiUtil = AssetApiUtil.getInstance();
		assetApiUtil.update(newBean, oldBean, diffMap, dobj, apiRequest);
	}

}
