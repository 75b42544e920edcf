package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.TabResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetFieldUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetHandler extends HierarchicalEntityHandler {


	/**
	 * Asset (incl Asset Product type) metadata container JSON construction
	 */
	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
		JSONObject metadataJson = new JSONObject();
		DynamicEntity dynamicEntity = (DynamicEntity) entity;
		// A sub-module id takes precedence over the module id.
		Long moduleId = dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();
		Entity moduleEntity = getModuleEntity();
		ArrayList<Long> parentModuleList = SDModuleUtil.getParentModules(moduleId);

		/**
		 * Drop the "layouts" and "fields" keys from the module metadata and add the
		 * module's features
		 */
		APIRequest req = null;
		// Module details come from the module GET API. Layouts and fields are dropped because the
		// merged layout built below replaces them.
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
		// Metainfo and layout are built even when the module GET fails; only module_details is
		// skipped then.
		JSONObject metaInfoObj = getMetaInfoFor(apiRequest);
		metadataJson.put("metainfo", metaInfoObj);
		// If parents is absent, putting null removes the key, so hierarchy is then omitted.
		metadataJson.put("hierarchy", metaInfoObj.optJSONObject("parents"));

		JSONArray sections = new JSONArray();
		int sectionRow = 1;

		// The module itself goes last, so parent sections come first and its own sections after
		// them. The loop renumbers rows from 1 across every layout. For example, a parent with
		// rows 2 and 5 and a module with row 1 gives rows 1, 2 and 3.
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

				// Sorts only within one layout and keeps that layout's relative order. Every
				// section must have position.row, or this throws.
				jsonObjects.sort(Comparator.comparingInt(o -> o.getJSONObject("position").getInt("row")));
				for (JSONObject section : jsonObjects) {
					// Overwrites the row inside the section object returned by getDefaultLayout.
					section.getJSONObject("position").put("row", sectionRow++);
					sections.put(section);
				}
			}
		}
		metadataJson.put("layout", new JSONObject().put("sections", sections));

		JSONArray links = new JSONArray();
		Long entityID = apiRequest.entityId;
		// The existing error response is wrapped in a TabResponse before links are built.
		apiRequest.er = new TabResponse(apiRequest, apiRequest.er);
		if (entityID == null) {
			// With no entity id, links are built for the module rather than a record.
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
		JSONObject metaInfoObject = super.getMetaInfoFor(apiRequest);
		JSONObject fieldsObject = getFieldsObject(metaInfoObject);
		String contextParam = AssetAPIRequestUtil.getContextParam(apiRequest);
		if (CommonUtil.isValidJSONObject(fieldsObject)) {
			JSONObject stateObject = fieldsObject.optJSONObject("state");
			if (CommonUtil.isValidJSONObject(stateObject) && ("advanced_filter".equals(contextParam) || "list_view_filter".equals(contextParam))) {
				String href = stateObject.optString("href");
				if (CommonUtil.isValidString(href)) {
					// Appends the filter as a query string with '?', so list and advanced filters
					// do not offer the Disposed state.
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
				// A technician without Assets access to the default site must pick a site, so the
				// default is not pre-filled.
				if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(ServiceDeskUtil.getInstance().getDefaultSiteId(), userID, "Assets")) {
					siteObject.put("mandatory", true);
					siteObject.remove("default_value");
				}
			}
			if ("sync_rule".equals(contextParam)) {
				ArrayList<String> excludeKeys = new ArrayList();
				Set<String> syncRuleSet = AssetFieldUtil.getInstance().getSyncRuleList(this.entity, apiRequest);
				// Copies into a new set, so the removals below never alter the set returned by
				// getSyncRuleList.
				Set<String> list = new HashSet(syncRuleSet);
				Iterator keyIterator = fieldsObject.keySet().iterator();
				while (keyIterator.hasNext()) {
					String key = (String) keyIterator.next();
					JSONObject field = fieldsObject.optJSONObject(key, null);
					// Every value under fields must be a JSON object here, or field is null. Udf
					// fields are always kept.
					if (!CommonUtil.isEqual("udf", field.optString("type")) && !AssetField.isSyncRuleField(key, list)) {
						excludeKeys.add(key);
					}
				}
				// Keys are collected first and removed after iterating, because removing from the
				// JSONObject while walking its keySet would fail.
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
					// Reverse sync offers the sync-rule fields minus this fixed list; udf fields
					// are kept either way.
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
				if ("barcode_label_properties".equals(contextParam)) {
					// Label properties always keep barcode, even when it is not in the barcode
					// mapping list.
					excludeKeys.remove("barcode");
				}
				if (!excludeKeys.isEmpty()) {
					keyIterator = excludeKeys.iterator();
					while (keyIterator.hasNext()) {
						String key = (String) keyIterator.next();
						fieldsObject.remove(key);
					}
				}
				// udf_fields.fields must exist here. UDFs whose display_type is unsupported for
				// barcode mapping are dropped.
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


	public void constructHistoryDiffJSON(String fieldName, Object previousValue, Object currentValue, String operationName, JSONArray diff, Row diffrow) throws Exception {
		Object prevVal = previousValue;
		Object curVal = currentValue;
		boolean isEncrypted = false;
		// A JSONObject result yields one diff entry and a JSONArray yields one per element; any
		// other result adds nothing.
		Object transformedObj = transformHistoryDiffRow(diffrow, operationName, fieldName, prevVal, curVal, isEncrypted);
		if (transformedObj instanceof JSONObject) {
			// Argument order is current then previous.
			JSONObject dr = getJSONForDiffRow(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"), ((JSONObject) transformedObj).opt("PREV_VALUE"), diffrow);
			if (CommonUtil.isValidJSONObject(dr)) {
				if (dr.has("field") && dr.get("field") instanceof JSONObject) {
					if (!dr.getJSONObject("field").has("display_name")) {
						// When the field has no label, the translated FIELD_DISPLAY_NAME of the
						// diff row is used.
						dr.getJSONObject("field").put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(diffrow.getString("FIELD_DISPLAY_NAME")));
					}
					// Module values are API names and are shown as module display names. The raw
					// value stays when no display name is found.
					if ("module".equals(fieldName)) {
						if (CommonUtil.isValidString(previousValue)) {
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
					// An object value carrying sec_pk_value is reduced to that value. For add and
					// delete, the label gets an added or deleted suffix; other operations keep the
					// label.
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
					// Array entries get only the label fallback, without the module or
					// sec_pk_value handling.
					if (dr.has("field") && dr.get("field") instanceof JSONObject && !dr.getJSONObject("field").has("display_name")) {
						dr.getJSONObject("field").put("display_name", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(diffrow.getString("FIELD_DISPLAY_NAME")));
					}
					diff.put(dr);
				}
			}
		}
	}

	public Row fillHistoryGroupRow(Row assetHistoryRow, APIRequest apiRequest, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();
		JSONObject assetHistoryGroupDetails = assetHistoryGroupUtil.getAssetHistoryGroupDetail(apiRequest, additionalInfo);
		Row assetHistoryGroupRow = new Row("AssetHistoryGroup");
		// A RESOURCEID from the group details overrides the one on the history row.
		if (assetHistoryGroupDetails.has("RESOURCEID") && CommonUtil.isValid(assetHistoryGroupDetails.get("RESOURCEID"))) {
			assetHistoryRow.set("RESOURCEID", assetHistoryGroupDetails.get("RESOURCEID"));
		}
		if (CommonUtil.isValid(assetHistoryGroupDetails.opt("OPERATION_IDENTIFIER"))) {
			// Rows sharing an operation identifier reuse one existing group row, and no new row is
			// added.
			Row group_row = AssetHistoryGroupUtil.getInstance().getExistingGroupRow(assetHistoryRow, assetHistoryGroupDetails.optString("OPERATION_IDENTIFIER"));
			if (group_row != null) {
				return group_row;
			}
		}
		assetHistoryGroupRow.set("RESOURCEID", assetHistoryRow.get("RESOURCEID"));
		super.fillHistoryRow(assetHistoryGroupRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, assetHistoryGroupDetails);
		// The row is only added to the DataObject; persisting it is up to the caller.
		currentOrChildEntityDO.addRow(assetHistoryGroupRow);
		return assetHistoryGroupRow;
	}

	private void addHistoryForAssetChildEntity(Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap) throws DataAccessException, Exception {
		if (entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {
			String historyTable = "AssetHistory";
			String diffTable = entity.getHistoryDiffTable();
			Row historyRow = new Row("AssetHistory");
			APIRequest apiRequest = APIContext.getAPIRequest();
			Long historyGroupId = AssetHistoryGroupUtil.getInstance().getGroupID(apiRequest);
			Long historyID = AssetHistoryUtil.getInstance().getHistoryIDForSub(apiRequest);
			// Ids already stored on the request from an earlier sub-entity change are reused, so
			// one request writes one history entry.
			if (CommonUtil.isValidLong(historyGroupId) && CommonUtil.isValidLong(historyID)) {
				historyRow.set("GROUP_ID", historyGroupId);
				historyRow.set("HISTORYID", historyID);
			} else if (!differingValues.isEmpty()) {
				Row assetHistoryRow = new Row(historyTable);
				fillHistoryRow(assetHistoryRow, "edit", APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap, fillFKMappingsForChildHistory(operationName, childEntity.getName(), entityIDMap));
				newdo.addRow(assetHistoryRow);
				if (newdo.containsTable("AssetHistory")) {
					historyRow = newdo.getRow("AssetHistory");
					// Generated values are filled before the update so HISTORYID and GROUP_ID are
					// known before they are stored on the request at the next lines.
					newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
					DataAccessUtil.getInstance().update(newdo);
					AssetHistoryUtil.getInstance().setHistoryDetailsForSubRequest(apiRequest, historyRow);
					AssetHistoryUtil.getInstance().setHistoryDetailsInNavigationInfo(apiRequest, historyRow);
				}
			}
			// Diff rows need both a diff table and at least one change.
			if (diffTable != null && !differingValues.isEmpty()) {
				fillHistoryDiffRow(childEntity, differingValues, diffTable, newdo, null, historyRow);
				DataAccessUtil.getInstance().update(newdo);
			}
		}
	}


	public JSONObject getFieldsObject(JSONObject metaInfoObject) {
		return CommonUtil.isValidJSONObject(metaInfoObject) ? metaInfoObject.optJSONObject("fields") : null;
	}
	/**
	 * return true if already fields is inserted into db
	 * 
	 * @return true if already fields is added
	 */
	public boolean fetchAssociationFieldsFromDB(SDModule module) {
		// Always returns false for assets.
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
		// Only deletes on the generic asset_asset entity are redirected; everything else takes the
		// inherited path.
		if (AssetAPIRequestUtil.isDeleteOperation(request) && entity.getName().equals("asset_asset")) {
			if (request.isBulkOperation()) {
				Long[] entityIDs = request.inputData.getEntityIDs();
				if (CommonUtil.isValidArray(entityIDs)) {
					for (Long id : entityIDs) {
						// Each id is resolved to its module's API name and deleted through that
						// module's API. Its messages are merged into this response and an audit
						// entry is logged per id.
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
							super.handleAPICall(request);
						}
					}
					// The bulk result is built only from the collected messages.
					request.setResult(new APIResult(request.er));
				} else {
					super.handleAPICall(request);
				}
			} else if (CommonUtil.isValidLong(request.entityId)) {
				Long moduleID = AssetDOUtil.getInstance().getEntityID(request.entityId);
				String entityName = AssetModuleEntityUtil.getInstance().getApiName(moduleID);
				if (CommonUtil.isValid(entityName)) {
					Entity newEntity = Entity.getByName(entityName);
					// A single delete is handed to the module's own handler with the same request,
					// so that handler must be an AssetHandler.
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


}
