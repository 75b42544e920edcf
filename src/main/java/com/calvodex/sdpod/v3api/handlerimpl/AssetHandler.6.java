package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetActivityUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetConstants;
import com.calvodex.sdpod.v3api.utils.AssetDetailApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetFieldUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryConstant;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDiffDO;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryMappingDO;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetHandler extends HierarchicalEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(AssetHandler.class.getName());

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        if (!CommonUtil.isValid(field)) {
            return super.includeFieldInMetainfo(field, inputData, parentInfo);
        }
        
        boolean includeField = false;
        
        try {
	        // Users without the ViewInventoryWS role get an answer from the requester
	        // personalization list alone. This branch returns before the internal-field check and
	        // every context rule below.
	        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
	        	String fieldName = field.getName(); 
	        	Object inputObj = inputData.getInputJSON();
	        	String forListView = null;
	        	// The input may be a JSON object carrying a "for" key or a plain string. Any other
	        	// input leaves forListView null for the cache lookup.
	        	if (inputObj instanceof JSONObject) {
	        		forListView = (String) ((JSONObject) inputObj).optString("for");;
	        	} else if (inputObj instanceof String) {
	        		forListView = (String) inputObj;
	        	}
	        	ArrayList<String> globalPersonalizationList = AssetApiUtil.getInstance().getRequesterFieldsFromCache(forListView);
	        	
	        	if(globalPersonalizationList == null || globalPersonalizationList.size() == 0) {
	        		// A null or empty personalization list includes every field.
	        		includeField = true;
	        	}
	        	else {
	        		includeField = globalPersonalizationList.contains(fieldName);
	        	}
	        	
	        	return includeField;
	        }
        } catch (Exception e) {
            // A failed role check or cache lookup fails the whole metainfo call instead of hiding
            // the field.
            throw new RuntimeException(e);
        }
        
		if (field.isInternal()) {
			return false;
		}
		
		String contextParam = AssetAPIRequestUtil.getContextParam(inputData);
		if ("acknowledgement_config_adv_fields".equals(contextParam)) { // No I18N
			// A field qualifies for acknowledgement criteria either by name or by having
			// additional info.
			if (!AssetConstant.FIELDS_NEEDED_IN_ACKNOWLEDGEMENT_CRITERIA.contains(field.getName()) && field.getAdditionalInfo() ==null) {
				return false;
			} else {
				return true;
			}
		} else if ("import".equals(contextParam)) {
			if (field.isReadOnly()) {
				return false;
			} else if (field.getDisplayKey() == null)  {  // fields without display name
				return false;
			} else if (FieldType.BOOLEAN.equals(field.getFieldType()) && !field.isDynamicField())  { 
				return false;
			} else if(entity != null && "asset_mobile_devices".equalsIgnoreCase(entity.getName()) && "network_adapters".equalsIgnoreCase(field.getName())) { 
				return false;
			} else {	
				// Import fields that pass the exclusions above are included at once only if they
				// name a child entity for import. Others fall through to the default rules.
				HashMap<String, List> childEntityFieldsMap = AssetApiUtil.getInstance().getChildFieldsForImport();
				if(childEntityFieldsMap.containsKey(field.getName())) {
					return true;
				}
			}
		}
		else if("advanced_filter".equals(contextParam) || "list_view_filter".equals(contextParam)){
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
				// Non-searchable columns stay filterable only for date, datetime, double and
				// memory types.
				if(FieldType.DATE.equals(field.getFieldType()) || FieldType.DATETIME.equals(field.getFieldType())
						|| FieldType.DOUBLE.equals(field.getFieldType()) || FieldType.MEMORY.equals(field.getFieldType())) {
					
					return true;
				}
				return false;
			}
		}
		else if ("history".equals(contextParam)) {
			 includeField = AssetField.includedForView(field, "for_list_view", AssetFieldUtil.getInstance().getListViewFieldList(entity, AssetAPIRequestUtil.getAPIRequest()))
				 ||  AssetField.includedForView(field, "for_detail_view", AssetDetailApiUtil.DETAILS_VIEW_FIELDS);
			return includeField;
		}
		else if ("reports".equalsIgnoreCase(contextParam)) {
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
        // the CMDBModule enabled. Any error while checking hides the field rather than failing the
        // call.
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

	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		
		Field idField = EntityFields.getIdentifierField(entity);
		Long id = apiRequest.inputData.getCurrentEntityID();
		// Entities with a personality remove the rows held in the loaded DataObject through an
		// update. Other entities are deleted by identifier criteria, which also removes their UDF
		// data and writes a system log.
		if (entity.getPersonalityName() != null) {
			List<String> tableNames = entityDO.getTableNames();
			for (String table : tableNames) {
				Row rowToBeDeleted = entityDO.getRow(table);
				if (rowToBeDeleted != null) {
					entityDO.deleteRow(rowToBeDeleted);
				}
			}
			ResourcesUtil.getInstance().update(entityDO);
		} else {
			Row row = new Row(idField.getTableName());
			Criteria cri = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), new Long[] { (Long) id }, 8);
			ResourcesUtil.getInstance().delete(cri);
	
			UDFValueHandler.deleteUDFData(entity, id);
			populateSystemLog(entityJSON, EntityOperation.DELETE);
		}
		
		// Both delete paths then clear the cache, recent items and CMDB instance associations for
		// the same ID.
		if (entity.isCacheable()) {
			ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, entityJSON, (Long) id, EntityOperation.DELETE);
		}
		
		deleteRecentItems(id, entity);
		
		Long[] ids = new Long[]{(Long) id};
		CMDBApiUtil.getInstance().deleteEntityInstanceAssociation(ids, SDModuleUtil.getEntityID(entity.getName()), false);
	}

	@Override
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		// Only deletes reach the system log; adds and edits write none from here.
		if(operation.equals(EntityOperation.DELETE)) {
			super.populateSystemLog(resultJSON, operation, fieldDiff);
		}
	}

	@Override
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Filling generated values on a throwaway DataObject assigns the history row its generated
		// values before it is grouped.
		DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
        tempDO.addRow(r);
        tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
        
		Long historyGroupId = AssetHistoryGroupUtil.getInstance().getGroupID(apiRequest);
		Row groupRow = new Row("AssetHistoryGroup");

		// An existing group ID on the request is reused, so history rows from one request share a
		// group. Otherwise a new group row is built.
		if (historyGroupId != null ) {
			groupRow.set("HISTORYID", historyGroupId);
		} else {
			groupRow = fillHistoryGroupRow(r, apiRequest, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		}	

		JSONObject assetHistoryDetails = AssetHistoryUtil.getInstance().getAssetHistoryDetail(apiRequest, additionalInfo);
		// The group's HISTORYID reaches the parent implementation as GROUP_ID inside the history
		// details.
		assetHistoryDetails.put("GROUP_ID", groupRow.get("HISTORYID"));
		
		super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, assetHistoryDetails);
	}

	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues,
			String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		APIRequest apiReq = APIContext.getAPIRequest();
		SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityObj.getName());
		if(CommonUtil.isValidCollection(historyDiffValues)) {
			// Entities whose diffs belong to sub-history are skipped here entirely.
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
				// Under a parent field, only the identifier's change is recorded, keyed to the
				// parent field, and the loop stops there. Fields before it still get their history
				// filter set. Without a parent field, every remaining field gets its own diff.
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

	@SuppressWarnings("unchecked")
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		
		String hisdiff= entity.getHistoryDiffTable();
		List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
		// Diffs are never computed for deletes. They are computed only when this entity or its
		// parent keeps history.
		if (!operation.equals("delete") && (entity.isHistoryNeeded() || (info!=null && info.getParentEntity().isHistoryNeeded()))) {
			historyDiffValues = getDiff(olddo, newdo); 
			getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
		}
		
		if (entity.isHistoryNeeded() && newdo!=null) {
			Row row = null;
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
			// An edit that changed nothing writes no history row; adds and deletes always write
			// one.
			if (!operation.equals("edit") || !historyDiffValues.isEmpty()) {
				row = new Row("AssetHistory");
				row.set(entity.getHistoryFKCol(), id);
				fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), userId, desc, newdo,null,entityIDMap,null);
				newdo.addRow(row);
				// Generated values are filled before the sub-request details and diff rows use the
				// history row.
				newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
				
				APIRequest apiRequest = APIContext.getAPIRequest();
				AssetHistoryUtil.getInstance().setHistoryDetailsForSubRequest(apiRequest, row);
				if (CommonUtil.isValidString(hisdiff)) {  
					fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
				}
			}
		}
		
		// Space association history is written only for edits in a service desk build with the
		// Space module on and the "facility" portal.
		if (operation.equals("edit") && ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("Space")&& "facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
			Long oldSpaceId = null;
			Long newSpaceId = null;
			if(oldBean.has("space") && !oldBean.isNull("space")) {
				// A missing or null space leaves the ID null, so both adding and removing a space
				// are passed on.
				oldSpaceId = Long.parseLong(oldBean.getJSONObject("space").get("id").toString());
			}
			if(newBean.has("space") && !newBean.isNull("space")) {
				newSpaceId = Long.parseLong(newBean.getJSONObject("space").get("id").toString());
			}
			
			// The bridge is loaded by class name at run time.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.addHistoryForSpaceAssetAsso(oldSpaceId, newSpaceId, id);

		}
		return historyDiffValues;
	}

	protected void addHistoryForChildOperation(Long parentId,Entity childEntity,String operation,String desc,EntityBeanObject childObj,DataObject childDO,Map<String, Long> entityIDMap) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Child history is skipped inside a sub-request whose parent request is an ADD.
		if(apiRequest.isSubRequest() && EntityOperation.ADD.equals(((APIRequest.SubApiRequest)apiRequest).getParentRequest().operation)) {
			return;
		}	
		
		List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity,childObj, childDO);
		// Attachment changes also update the asset's activity.
		if (childEntity.getName().equals("attachment")) {
			 AssetActivityUtil.getInstance().updateForModify(APIContext.getAPIRequest());
		}
		addHistoryForAssetChildEntity(childEntity,operation,desc,differingValues,childDO,entityIDMap);
	}
		
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		addHistoryForAssetChildEntity(childEntity, operationName, desc, differingValues, newdo, entityIDMap);
	}
	
	
	/**
	 * Each key of partialObj is expected to name a field of childEntity. ADD yields (null, value)
	 * and DELETE yields (value, null); any other operation yields no diffs.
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
			// Reference values are stored in history by name rather than ID.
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
		// The sub-history tables must be in the list before the parent builds the query, so they
		// are joined. Their columns are selected afterwards.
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
	  	  APIRequest apiRequest = APIContext.getAPIRequest();
	  	  if (apiRequest.isSubRequest() && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
	  		  Entity parentEntity = CommonAPIRequestUtil.getParentEntity(apiRequest);
	  		  String parentEntityName = parentEntity.getName();
	  		  String referringFieldName = referringField.getName();
	  		  Long referEntityID = CommonAPIRequestUtil.getParentID(apiRequest);
	  		  
	  		  AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance();
	  		  
	  		  // Only IT asset parents apply. "asset" always resolves to the parent. A typed field
	  		  // such as "printer" resolves only when the parent is in the matching hierarchy; all
	  		  // other cases use the default lookup.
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
}
