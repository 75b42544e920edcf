/*
 * Fills asset history data for API requests on assets and their sub objects. One group of methods
 * copies a history group bean and history ID onto the request's current bean, its parent asset
 * bean, bulk input beans and sibling sub requests; the values come either from the caller or from
 * an asset history row, and sub beans are handed to AssetSubHistoryUtil. A second group reads
 * operation status, data source, trigger, status code and identifiers from the request's asset
 * bean, falling back to the navigation parent bean when the current bean is not an asset. addRow
 * builds a history row from the request and its parent asset bean, and getHistoryNeededEvents
 * picks the queued events that need sub history. The only shared state is the lazily created
 * single instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetHistoryGroupBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationCodeBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationDataSourceInfoBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationStatusBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationTriggerBean;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.QEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no per-request state apart from the shared instance, so callers reach every method through
 * getInstance.
 */
public class AssetHistoryUtil {

	protected static final Logger LOGGER = Logger.getLogger(AssetHistoryUtil.class.getName());

	private static AssetHistoryUtil assetHistoryUtil = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AssetHistoryUtil getInstance() {
		if (assetHistoryUtil == null) {
			assetHistoryUtil = new AssetHistoryUtil();
		}
		return assetHistoryUtil;
	}

	// To get field object from Field Difference
	public Field getField(Entity entity, FieldDiff fieldDiff) {
		// The diff may carry either a field name or a column name; whichever it returns is looked
		// up among the entity's fields, so a name unknown to the entity gives whatever
		// getFieldByName returns for a miss.
		String fieldName = fieldDiff.getFieldOrColName();
		return EntityFields.getFieldByName(entity, fieldName);
	}

	/**
	 * Both checks run in order, so an import request that is also an ADD with a non-null
	 * linked_instance ends with "Asset added via sync rule" rather than the import text. A null
	 * request leaves the bean untouched.
	 */
	public void fillHistoryDescription(APIRequest apiRequest, AllAssetBean bean) throws Exception {
		if (apiRequest != null && apiRequest.requestPolicy != null && apiRequest.requestPolicy.isImport) {
			bean.setHistoryDescription("Operation done via XLS, CSV, XLSX import");
		}
		if (apiRequest != null && (apiRequest.operation == EntityOperation.ADD)) {
			if (bean.has("linked_instance") && bean.get("linked_instance") != null) {
				bean.setHistoryDescription("Asset added via sync rule");
			}
		}
	}

	/**
	 * The two values are set independently, and each only when valid, so an invalid group or ID
	 * keeps whatever the bean already held for that value.
	 */
	public void setHistoryDetailsInBean(AssetBean assetBean, AssetHistoryGroupBean assetHistoryGroupBean,	Long assetHistoryID) {
		if (CommonUtil.isValidEntityBeanObject(assetHistoryGroupBean)) {
			assetBean.setHistoryGroup(assetHistoryGroupBean);
		}
		if (CommonUtil.isValidLong(assetHistoryID)) {
			assetBean.setHistoryID(assetHistoryID);
		}
	}

	// Set history details on an asset or asset sub bean
	public void setHistoryDetailsForBeanObject(EntityBeanObject entityBeanObject, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID) {
		// Any bean that is neither an AssetSubBean nor an AssetBean, null included, is ignored
		// without error.
		if (entityBeanObject instanceof AssetSubBean) {
			AssetSubHistoryUtil.getInstance().setHistoryDetails((AssetSubBean) entityBeanObject, assetHistoryGroupBean, assetHistoryID);
		} else if (entityBeanObject instanceof AssetBean) {
			setHistoryDetailsInBean((AssetBean) entityBeanObject, assetHistoryGroupBean, assetHistoryID);
		}
	}

	// Set History details for the current input bean
	public void setHistoryDetailsInCurrentBeanObject(APIRequest request, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID) {
		// The current bean may be of any type; setHistoryDetailsForBeanObject skips those that are
		// not asset or asset sub beans.
		EntityBeanObject currentBeanObject = CommonAPIRequestUtil.getCurrentBeanObject(request);
		setHistoryDetailsForBeanObject(currentBeanObject, assetHistoryGroupBean, assetHistoryID);
	}

	// Set HistoryDetails for APIRequest which has Bulk Input
	public void setHistoryDetailsForBulk(InputData inputData, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID) {
		EntityBeanObject[] beanArray = inputData.getBeanObjectArrayInInput();
		// A null or empty input array leaves every bean unchanged; otherwise each bean in it
		// receives the same group and history ID.
		if (CommonUtil.isValidArray(beanArray)) {
			for (EntityBeanObject entityBeanObject : inputData.getBeanObjectArrayInInput()) {
				setHistoryDetailsForBeanObject(entityBeanObject, assetHistoryGroupBean, assetHistoryID);
			}
		}
	}

	// Set History details for input object
	public void setHistoryDetailsInInputData(APIRequest apiRequest, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID) {
		// Nothing is set unless the group bean is valid, so a valid history ID alone never reaches
		// the input beans through this path.
		if (assetHistoryGroupBean instanceof AssetHistoryGroupBean) {
			if (CommonUtil.isValidEntityBeanObject(assetHistoryGroupBean)) {
				InputData inputData = apiRequest.inputData;
				if (inputData != null) {
					// Bulk requests fan the details out over every input bean; single requests use
					// the one bean in the input.
					if (apiRequest.isBulkOperation()) {
						setHistoryDetailsForBulk(apiRequest.inputData, assetHistoryGroupBean, assetHistoryID);
					} else {
						EntityBeanObject entityBeanObject = inputData.getBeanObjectInInput();
						setHistoryDetailsForBeanObject(entityBeanObject, assetHistoryGroupBean, assetHistoryID);
					}
				}
			}
		}
	}

	// Set history details on each sub api request; for deleted sub objects
	// the details are also set on the parent asset bean
	public void historyDetailsForSubRequest(List<APIRequest.SubApiRequest> subRequestList, AssetHistoryGroupBean assetHistoryGroupBean, Long assetHistoryID) {
		if (CommonUtil.isValidList(subRequestList)) {
			// For each sub request the details go, in order, to its current bean, to the
			// navigation parent asset for deletes, to the parent request's current bean, and
			// finally to its input data.
			for (APIRequest.SubApiRequest request : subRequestList) {
				setHistoryDetailsInCurrentBeanObject(request, assetHistoryGroupBean, assetHistoryID);
				// Boolean.TRUE.equals treats a null result as not a delete.
				if (Boolean.TRUE.equals(CommonAPIRequestUtil.isDeleteOperation(request))) {
					setHistoryDetailsInNavigationInfo(request, assetHistoryID, assetHistoryGroupBean);
				}

				APIRequest parentRequest = CommonAPIRequestUtil.getParentAPIRequest(request);
				if (parentRequest != null) {
					setHistoryDetailsInCurrentBeanObject(parentRequest, assetHistoryGroupBean, assetHistoryID);
				}
				setHistoryDetailsInInputData(request, assetHistoryGroupBean, assetHistoryID);
			}
		}
	}

	// Filling History Details for sub api request
	public void setHistoryDetailsForSubRequest(APIRequest apiRequest, Row assetHistoryRow) throws Exception {
		// Both values are read from the asset history row; when the group ID is invalid the method
		// does nothing, even if the history ID is valid.
		Long assetHistoryGroupID = assetHistoryRow.getLong("GROUP_ID");
		Long assetHistoryID = assetHistoryRow.getLong("HISTORYID");
		if (CommonUtil.isValidLong(assetHistoryGroupID)) {
			AssetHistoryGroupBean assetHistoryGroupBean = AssetHistoryGroupUtil.getInstance().getTempBean(assetHistoryGroupID);
			List<APIRequest.SubApiRequest> subRequestList = null;
			// A sub request uses its parent's list, so every sibling sub request, itself included,
			// receives the same details.
			if (apiRequest.isSubRequest()) {
				APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
				subRequestList = parentRequest.subRequest;
			} else {
				subRequestList = apiRequest.subRequest;
			}
			historyDetailsForSubRequest(subRequestList, assetHistoryGroupBean, assetHistoryID);
		}
	}

	// Set history details on the parent asset bean of the request
	public void setHistoryDetailsInNavigationInfo(APIRequest apiRequest, Long assetHistoryID, AssetHistoryGroupBean assetHistoryGroupBean) {
		// The parent request's current bean is tried first; when it is not an asset, the
		// navigation parent bean is used instead. If neither is an AssetBean nothing is set.
		APIRequest parentRequest = CommonAPIRequestUtil.getParentAPIRequest(apiRequest);
		EntityBeanObject parentBean = CommonAPIRequestUtil.getCurrentBeanObject(parentRequest);
		if (!(parentBean instanceof AssetBean)) {
			parentBean = CommonAPIRequestUtil.getParentBean(apiRequest);
		}
		if (parentBean instanceof AssetBean) {
			setHistoryDetailsInBean((AssetBean) parentBean, assetHistoryGroupBean, assetHistoryID);
		}
	}

	// Set history details from the asset history row on the parent asset bean
	public void setHistoryDetailsInNavigationInfo(APIRequest apiRequest, Row assetHistoryRow) throws Exception {
		// The group bean stays null when the row's group ID is invalid or the temporary object is
		// not an AssetHistoryGroupBean; setHistoryDetailsInBean then skips the group but still
		// sets a valid history ID.
		Long assetHistoryGroupIDFromRow = AssetHistoryDO.getInstance().getGroupID(assetHistoryRow);
		AssetHistoryGroupBean assetHistoryGroupBean = null;
		Long assetHistoryIDFromRow = assetHistoryRow.getLong("HISTORYID");
		if (CommonUtil.isValidLong(assetHistoryGroupIDFromRow)) {
			EntityBeanObject entityBeanObject = EntityBeanUtil.getTempObject("asset_history_group", assetHistoryGroupIDFromRow);
			if (CommonUtil.isValidEntityBeanObject(entityBeanObject) && entityBeanObject instanceof AssetHistoryGroupBean) {
				assetHistoryGroupBean = (AssetHistoryGroupBean) entityBeanObject;
			}
		}
		setHistoryDetailsInNavigationInfo(apiRequest, assetHistoryIDFromRow, assetHistoryGroupBean);
	}

	/**
	 * Returns 1 for "state" and for an invalid or unnamed field, and 2 for "user", "department"
	 * and "used_by_asset"; any other name gets 3 when CommonUtil.isValidInteger accepts the
	 * starting value 1.
	 */
	private Integer getFilterType(Field field) {
		int fieldType = 1;
		if (CommonUtil.isValid(field)) {
			String fieldName = field.getName();
			if (CommonUtil.isValidString(fieldName)) {
				if ("state".equals(fieldName)) {
					fieldType = 1;
				} else if ("user".equals(fieldName) || "department".equals(fieldName) || "used_by_asset".equals(fieldName)) {
					fieldType = 2;
				} else if (CommonUtil.isValidInteger(fieldType)) {
					 fieldType= 3;
				}
			}
		}
		
		return fieldType;
	}

	// For filter type in Asset History
	public void fillHistoryFilter(Row historyRow, Field field) {
		if (CommonUtil.isValid(field)) {
			String fieldName = field.getName();
			// Only these four names set FILTER_TYPE, so other fields leave the column unchanged;
			// for example "department" stores 2 and "state" stores 1.
			if ("state".equals(fieldName) || "used_by_asset".equals(fieldName) || "user".equals(fieldName) || "department".equals(fieldName)) {
				historyRow.set("FILTER_TYPE", getFilterType(field));
			}
		}
	}

	// To fill the operation status id for asset history
		// To fill the operation status by using the get method on asset bean
	public Long fillOperationStatus(APIRequest apiRequest) {
			// Starts from the ID of the "COMPLETE" status and keeps it unless the asset bean
			// carries a valid operation status bean, whose ID then replaces it.
			Long statusID =  AssetOperationStatusEntityUtil.getInstance().getID("COMPLETE");
			if(apiRequest!=null) {
				EntityBeanObject currentBeanObject = AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
				// The parent bean is used only when the current bean is not an asset and
				// navigation info is present, as when the request targets a sub object of an
				// asset; the other fill methods follow the same rule.
				if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
					currentBeanObject = CommonAPIRequestUtil.getParentBean(apiRequest);
				}
				if(currentBeanObject instanceof AssetBean) {
					AssetBean assetBean = (AssetBean) currentBeanObject;
					if(CommonUtil.isValidEntityBeanObject(assetBean.fetchOperationStatus(null))) {
						AssetOperationStatusBean statusBeanObject =assetBean.fetchOperationStatus(null);
						statusID = statusBeanObject.fetchID(null);
					}
				}
			}
			return statusID;
		}
		
		// To fill the data source info id for asset history
		// To fill the data source info id using the get method on asset bean
		public Long fillOperationDataSourceInfo(APIRequest apiRequest){
			// Stays null when there is no request, no asset bean, or the asset bean has no valid
			// data source info.
			Long dataSourceInfoID = null;
				if(apiRequest!=null) {
			EntityBeanObject currentBeanObject = AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
			if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
				currentBeanObject = CommonAPIRequestUtil.getParentBean(apiRequest);
			}
			if(currentBeanObject instanceof AssetBean) {
				AssetBean assetBean = (AssetBean) currentBeanObject;
				if(CommonUtil.isValidEntityBeanObject(assetBean.fetchDataSourceInfo(null))) {
					 AssetOperationDataSourceInfoBean dataSourceInfoBean= assetBean.fetchDataSourceInfo(null);
					dataSourceInfoID = dataSourceInfoBean.fetchID(null);
				}
			}
			}
			return dataSourceInfoID;
		}


// To fill the asset history identifier and operation identifier
			// with the help of get method on asset bean
		public String fillAssetIdentifier(APIRequest apiRequest) {
			// Returns the asset bean's identifier as stored, or null when no asset bean is found
			// through the current or parent bean.
			String identifier=null;
			if(apiRequest!=null) {
			EntityBeanObject currentBeanObject = AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
			if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
				currentBeanObject = CommonAPIRequestUtil.getParentBean(apiRequest);
			}
			if(currentBeanObject instanceof AssetBean) {
				AssetBean assetBean = (AssetBean) currentBeanObject;
				identifier = assetBean.fetchAssetIdentifier(null);
				
			}
		
			}
			return identifier;
		}



public String fillOperationIdentifier(APIRequest apiRequest) {
	// Same lookup as fillAssetIdentifier, but returns the bean's operation identifier, which may
	// be null.
	String identifier=null;
	if(apiRequest!=null) {
	EntityBeanObject currentBeanObject = AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
	if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
		currentBeanObject = CommonAPIRequestUtil.getParentBean(apiRequest);
	}
	if(currentBeanObject instanceof AssetBean) {
		AssetBean assetBean = (AssetBean) currentBeanObject;
		identifier = assetBean.fetchOperationIdentifier(null);
	
	}

	}
	return identifier;
}
		
		// To fill the asset Operation trigger id for history
	public Long fillOperationTriggeredBy(APIRequest apiRequest) {
			// Stays null unless the asset bean holds a valid trigger bean, in which case that
			// bean's ID is returned.
			Long triggerID=null;
			if(apiRequest!=null) {
			EntityBeanObject currentBeanObject = AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
			if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
				currentBeanObject = CommonAPIRequestUtil.getParentBean(apiRequest);
			}
			if(currentBeanObject instanceof AssetBean) {
				AssetBean assetBean = (AssetBean) currentBeanObject;
				if(CommonUtil.isValidEntityBeanObject(assetBean.fetchOperationTriggeredBy(null))) {
					AssetOperationTriggerBean operationTriggerBean = assetBean.fetchOperationTriggeredBy(null);
					triggerID = operationTriggerBean.fetchID(null);
				}
			}
			}
			return triggerID;
		}

// To fill the asset Operation Status Code id for history
public Long fillOperationCode(APIRequest apiRequest){
	// Stays null unless the asset bean holds a valid operation status code bean, whose ID is
	// returned.
	Long codeID =null;
		if(apiRequest!=null) {
	EntityBeanObject currentBeanObject = AssetAPIRequestUtil.getCurrentBeanObject(apiRequest);
	if(!(currentBeanObject instanceof AssetBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
		currentBeanObject = CommonAPIRequestUtil.getParentBean(apiRequest);
	}
	if(currentBeanObject instanceof AssetBean) {
		AssetBean assetBean = (AssetBean) currentBeanObject;
		if(CommonUtil.isValidEntityBeanObject(assetBean.fetchOperationStatusCode(null))) {
			AssetOperationCodeBean operationCodeBean = assetBean.fetchOperationStatusCode(null);
			codeID = operationCodeBean.fetchID(null);
		}
	}
	}
	return codeID;
}



		// To fill the Asset History details as json object
	public JSONObject getAssetHistoryDetail(APIRequest apiRequest, JSONObject additionalInfo) {
			// For a sub request the entity is taken from the parent request, so history is
			// recorded against the asset module rather than the sub entity.
			APIRequest parentRequest = null; 
			JSONObject assetHistoryDetails = new JSONObject();
			if (apiRequest.isSubRequest()){
				parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
			}
			else {
				parentRequest =apiRequest;
			}
			if(parentRequest!=null) {
				Long moduleID = null;
				// Only dynamic entities supply a sub module ID; for any other entity the put gets
				// null, which org.json treats as removing the key, so ENTITY_ID is left out.
				if (parentRequest.entity.isDynamicEntity()) {
					moduleID = ((DynamicEntity) parentRequest.entity).getSubModuleId();
				}
				assetHistoryDetails.put("ENTITY_ID", moduleID);
			}
			// Copies each additional value that CommonUtil.isValidObject accepts; because this
			// runs after ENTITY_ID is set, an ENTITY_ID key in additionalInfo replaces the module
			// ID.
			if (CommonUtil.isValidJSONObject(additionalInfo)) {
				Iterator<?> additionalValues = additionalInfo.keySet().iterator();
				while (additionalValues.hasNext()) {
					String key = (String) additionalValues.next();
					Object value = additionalInfo.opt(key);
					if (CommonUtil.isValidObject(value)) {
						assetHistoryDetails.put(key, value);
					}
				}
			}
			
			return assetHistoryDetails;
		}
		
		/**
		 * Resource ID is the parent ID from the request and operation time is the current epoch
		 * milliseconds; the entity ID is set only when the parent entity is dynamic and its sub
		 * module ID is valid; the owner is the logged-in user.
		 */
		private void setBasicDetails(APIRequest apiRequest,Row row, AssetHistoryDO assetHistoryDO) {
			Long entityID = CommonAPIRequestUtil.getParentID(apiRequest);
			assetHistoryDO.setResourceID(entityID, row);
			assetHistoryDO.setOperationTime(System.currentTimeMillis(), row);
			Entity parentEntity = CommonAPIRequestUtil.getParentEntity(CommonAPIRequestUtil.getNavigationInfo(apiRequest));
			Long parentEntityID = null;
			if (parentEntity.isDynamicEntity()) {
				parentEntityID = ((DynamicEntity) parentEntity).getSubModuleId();
			}
			if (CommonUtil.isValidLong(parentEntityID)) {
				assetHistoryDO.setEntityID(parentEntityID, row);
			}
			Long userId = APIContext.getLoggedInUserId();
			assetHistoryDO.setOperationOwner(userId, row);			
		}
		
		private void setHistoryDescription(AssetBean assetBean,Row row,AssetHistoryDO assetHistoryDO) {
			// Writes the description only when it is a valid string, so an empty description
			// leaves the row's column as it was.
			String historyDescription = assetBean.fetchHistoryDescription(null);
			if (CommonUtil.isValidString(historyDescription)) {
				assetHistoryDO.setDescription(historyDescription, row);
			}
		}
		
		/**
		 * Stores the text from getOperation, so ADD and DELETE map to "add" and "delete" and every
		 * other operation to "edit".
		 */
		private void setOperation(APIRequest apiRequest, Row row, AssetHistoryDO assetHistoryDO) {
			String operation = getOperation(apiRequest);
			assetHistoryDO.setOperation(operation, row);
		}
		
		
		
	// To fill the Asset History details as row
		public Row addRow(APIRequest apiRequest, DataObject dataObject) throws DataAccessException{
			// Expects the request to carry navigation info; the row is filled and added to the
			// data object only when the navigation parent bean is an asset, otherwise null is
			// returned and the new row is discarded.
			AssetHistoryDO assetHistoryDO = AssetHistoryDO.getInstance();
			Row assetHistoryRow = assetHistoryDO.getRow();
			EntityBeanObject parentBean =(apiRequest.navigationInfo.getParentBean());
			if (parentBean instanceof AssetBean) {
				AssetBean assetBean = (AssetBean) parentBean;
				// Basic details, description and operation are independent steps, so their order
				// only matters in that all must run before the row is added.
				setBasicDetails(apiRequest,assetHistoryRow, assetHistoryDO);
				setHistoryDescription(assetBean,assetHistoryRow, assetHistoryDO);
				setOperation(apiRequest,assetHistoryRow, assetHistoryDO);
				dataObject.addRow(assetHistoryRow);
				return assetHistoryRow;
			}
			return null;
		}
		
		
		

		// To get history id of the current bean object if not then find the history id in the Parent bean object
		public Long getHistoryIDForSub(APIRequest apiRequest)  {
			// Lookup order is the current bean (asset or asset sub bean), then the navigation
			// parent bean, then the parent request's current bean; the first valid history ID
			// wins, and null is returned when none has one.
			EntityBeanObject inputObject = CommonAPIRequestUtil.getCurrentBeanObject(apiRequest);
			Long historyID =null;
			if(inputObject instanceof AssetBean) {
				historyID = ((AssetBean) inputObject).fetchHistoryID(null);
			}
			else if (inputObject instanceof AssetSubBean) {
				historyID = ((AssetSubBean) inputObject).fetchHistoryID(null);
			}
			if(!CommonUtil.isValid(historyID)) {
				EntityBeanObject parentBean = CommonAPIRequestUtil.getParentBean(apiRequest);
				if(parentBean instanceof AssetBean) {
					historyID= ((AssetBean) parentBean).fetchHistoryID(null);
			}
			}
			if(!CommonUtil.isValid(historyID)) {
				APIRequest parentRequest = CommonAPIRequestUtil.getParentAPIRequest(apiRequest);
				EntityBeanObject parentRequestBean = CommonAPIRequestUtil.getCurrentBeanObject(parentRequest);
				if(parentRequestBean instanceof AssetBean) {
						historyID= ((AssetBean) parentRequestBean).fetchHistoryID(null);
			}
			}
			return historyID;
	}
		
		// To find the Q event of the api request from sub request
public List<QEvent> getSubQEvents(APIRequest apiRequest) {
	// Sub requests share their parent's event list; the returned list is the request's own qEvents
	// field, not a copy.
	List<QEvent> events = new ArrayList();
	                      if (apiRequest.isSubRequest()) {
				events = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().qEvents;
			} else {
				events = apiRequest.qEvents;
			}
	                      return events;
		}

	//To get the Q Event which needed for historical details (Q Event list of parent for sub)
public List<QEvent> getHistoryNeededEvents(List<QEvent> events, Entity entityObj, APIRequest apiRequest)  {
	         // Keeps events on entityObj's entity with the request's operation whose new or old
	         // bean needs sub history. With navigation info, a non-ADD event on the navigated
	         // asset itself is held aside as the parent event, and events on other assets are
	         // dropped. Example: navigation parent 10, events edit-asset-10 and edit-sub-of-10
	         // needing history, gives [sub event, asset event].
	         List<QEvent> historyNeededEvents = new ArrayList();
	         QEvent parentEvent = null;
                 if (events != null) {
                        for (QEvent qEvent : events) {
		          EntityBeanObject currentBean = qEvent.getNewBean();
                                 EntityBeanObject oldBean = qEvent.getOldBean(); 
                                 if (apiRequest.navigationInfo != null) {
                                        Long assetIDFromNavInfo = apiRequest.navigationInfo.getParentId();
                                 Long assetIDFromQEvent = qEvent.getNavigationInfo() != null ? qEvent.getNavigationInfo().getParentId() : null;
                                 // An event on an asset bean is matched by that bean's own ID,
                                 // preferring the new bean, instead of by its navigation info.
                                 if ((currentBean instanceof AllAssetBean) || (oldBean instanceof AllAssetBean)) {
                                     if (currentBean instanceof AllAssetBean) {
                                   assetIDFromQEvent = currentBean.getId();
                                        } else if (oldBean instanceof AllAssetBean) {
                                            assetIDFromQEvent = oldBean.getId();
                                        }
                                        if (assetIDFromNavInfo.equals(assetIDFromQEvent) && !qEvent.getOperation().equals(EntityOperation.ADD)) {
                                            // A later matching asset event replaces an earlier
                                            // one, so at most one parent event is kept; it skips
                                            // the entity checks below.
                                            parentEvent = qEvent;
                                            continue;
                                        }
                                    } else {
                                        // Non-asset events whose navigation parent differs from
                                        // the request's are dropped, so only sub events of the
                                        // navigated asset remain.
                                        if (!Objects.equals(assetIDFromQEvent, assetIDFromNavInfo)) {
                                            continue;
                                        }
                                    }
                                }
                                String qEventEntityName = qEvent.getEntity().getName();
                                if (CommonUtil.isValidString(qEventEntityName)) {
                                    String name = entityObj.getName();
                                    if (qEventEntityName.equals(name)) {
                                        if (qEvent.getOperation() == apiRequest.operation) {
                                            // Asset events that did not become the parent event
                                            // are filtered here by their own navigation parent ID.
                                            if (apiRequest.navigationInfo != null) {
                                                Long assetIDFromNavInfo = apiRequest.navigationInfo.getParentId();
                                                Long assetIDFromQEvent = qEvent.getNavigationInfo() != null ? qEvent.getNavigationInfo().getParentId() : null;
                                                if (!Objects.equals(assetIDFromQEvent, assetIDFromNavInfo)) {
                                                    continue;
                                                }
                                            }
                                            if (CommonUtil.isValid(currentBean) || CommonUtil.isValid(oldBean)) {
                                                Boolean subHistoryNeeded = Boolean.FALSE;
                                                // The new bean is preferred; the old bean decides
                                                // only when the new bean is null.
                                                if (currentBean != null) {
                                                    subHistoryNeeded = AssetSubHistoryUtil.getInstance().isSubHistoryNeeded(currentBean);
                                                } else if (oldBean != null) {
                                                    subHistoryNeeded = AssetSubHistoryUtil.getInstance().isSubHistoryNeeded(oldBean);
                                                }
                                                if (Boolean.TRUE.equals(subHistoryNeeded)) {
                                                    historyNeededEvents.add(qEvent);
                                                }
                                            }
                                        }
                                    }
                                }
                                 }
                        // The parent asset event is appended last, and only when at least one sub
                        // event was kept, so an asset event alone never produces history here.
                        if (!historyNeededEvents.isEmpty() && parentEvent != null) {
			historyNeededEvents.add(parentEvent);
		}
                       }
		return historyNeededEvents;
	}
	
	// To get the string value of the Operation
	public String getOperation(APIRequest apiRequest) {
		// Any operation other than ADD or DELETE, a null operation included, gives "edit"; the
		// request itself must be non-null.
		String result = "edit";
		EntityOperation operation = apiRequest.operation;
		if (EntityOperation.ADD == operation) {
			result = "add";
		} else if (EntityOperation.DELETE == operation) {
			result = "delete";
		}
		return result;
	}



}
