package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AcknowledgementUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetHandler extends HierarchicalEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(AssetHandler.class.getName());

	private void handleAssociatedAssetChanges(AssetBean newBean, AssetBean oldBean, Map<String, FieldDiff> diffMap,Long performedBy) throws Exception {
		boolean dissociateAssets = false;
		String dissociateAssetsComments = null;
		String associatedAssetsComments = null;
		Long resourceId = newBean.getId();
		Long newAssetStateId = newBean.getAssetStateID();
		List<Long> disposedAndExpiredStates = AssetStateDOUtil.getInstance().getDissociateAssetStates();
		Long newCompID = newBean.getProductID();

		// Moving into a state from getDissociateAssetStates frees the associated assets.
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
			// Ownership is honoured only when the state itself changed, so the product-change case
			// always dissociates.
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

	private void handleAssetLoanChanges(AssetBean newBean, Map<String, FieldDiff> diffMap,Long performedBy) throws Exception {
		// Loan work runs only when a loan date, user, department or state differs from the old
		// bean.
		if(diffMap.containsKey("loan_start") || diffMap.containsKey("loan_end") || diffMap.containsKey("user") || diffMap.containsKey("department") || diffMap.containsKey("state")) {
			Long resourceId = newBean.getId();
			Long loan_id= AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
			if(loan_id!=null) {
				// Both loan dates cleared means the loan is ended, so the asset is returned
				// without touching its state. The active loan is closed either way before any new
				// loan is recorded.
				if (newBean.isNull("loan_start") && newBean.isNull("loan_end")) {
					AssetApiUtil.getInstance().returnLoanedAssetWithoutChangingState(resourceId, loan_id);
				}
				AssetLoanUtil.getInstance().checkAndCloseLoan(loan_id);
			}
			// A new loan is recorded only when both dates are present. getUserID().toString() then
			// needs a user on the bean. Department and site may be null.
			if (!newBean.isNull("loan_start") && !newBean.isNull("loan_end")){
				AssetLoanUtil.getInstance().handleLoanChange(new Long[] { resourceId }, newBean.getAssetStateID(),
						newBean.getUserID().toString(), newBean.getDepartmentID() != null ? newBean.getDepartmentID().toString() : null,
						newBean.getSiteID() != null ? newBean.getSiteID().toString() : null, true, newBean.getLoanStart().optLong("value"),
						newBean.getLoanEnd().optLong("value"), performedBy, null, System.currentTimeMillis(),true);
			}
		}
	}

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

		// Generated keys must be filled before RESOURCEOWNERID is read from existing rows below.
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
			// An association row with no target asset is dropped instead of saved.
			if (resourceAssociationRow.get("ASSTTORESOURCEID") == null) {
				dobj.deleteRow(resourceAssociationRow);
				resourceAssociationRow = null;
			} else {
				// An association must point at an owner row, so an empty one is created when none
				// exists.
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

		// An owner row with neither user nor department, and no association, is dropped along with
		// its lease row.
		if (resourceOwnerRow != null && resourceOwnerRow.get("USERID") == null && resourceOwnerRow.get("DEPTID") == null && resourceAssociationRow == null) {
			dobj.deleteRow(resourceOwnerRow);
			if (resourceLeaseRow != null) {
				dobj.deleteRow(resourceLeaseRow);
				resourceLeaseRow = null;
			}
		}

		// A lease with neither start nor end time is dropped.
		if (resourceLeaseRow != null && resourceLeaseRow.get("STARTTIME") == null && resourceLeaseRow.get("ENDTIME") == null) {
			dobj.deleteRow(resourceLeaseRow);
		}

		// Clearing used_by_asset replaces the owner row with one built from the bean's user and
		// department. No row is added if both are null.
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

		// History is written when state, user or department changed, or when the asset was linked
		// to another asset. The state history id ties the owner and association history to it.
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

	private void updateCost(DataObject dobj, Object resourceid, boolean isNew) throws Exception {
		Row resourceToCost = dobj.getRow("ResourceToCost"); // NO I18N
		// On creation the total cost starts equal to the purchase cost. Edits leave it alone.
		if (isNew) {
			resourceToCost.set("TOTALCOST", resourceToCost.get("PURCHASECOST")); // NO I18N
			dobj.updateRow(resourceToCost);
		}

	}

	public JSONArray convertAssetJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		return converToJSONArray(apiRequest, query, listInfo);
	}
	/**
	 * Builds an edit-style history for one asset. State history rows are fetched newest first, 100
	 * per call. Each one is then replaced by its owner history rows when it has any.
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
			// A missing array ends paging, even if an earlier page reported more rows.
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
			// The step must equal row_count (100), or pages overlap or skip rows.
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
		// Owner history is fetched only for the state history ids collected above.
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
			// Seeded with the first row's id, so the first run of a page gets previous_state only
			// on the page's last row. Later runs get it on the first row where the id changes.
			Long prevStateHistoryId = -1L;
			if (ownerHistoryJSONlen > 0) {
				JSONObject ownerHistory = ownerHistoryJSON.optJSONObject(0);
				prevStateHistoryId = ownerHistory.getLong("state_history_id");
			}
			for (int i = 0; i < ownerHistoryJSONlen; i++) {
				JSONObject ownerHistory = ownerHistoryJSON.optJSONObject(i);
				Long stateHistoryId = ownerHistory.getLong("state_history_id");

				// binarySearch with reverseOrder needs stateHistoryIds sorted descending. The
				// found index is also the position in assetHistoryArr, because both lists were
				// filled in the same order.
				int index = Collections.binarySearch(stateHistoryIds, stateHistoryId, Collections.reverseOrder());
				if (index >= 0) {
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
				// Each state entry is replaced by its owner entries. For example, ids [30, 20, 10]
				// with two owner rows for 20 give [s30, o20a, o20b, s10].
				assetHistoryArr.remove(i);
				assetHistoryArr.addAll(i,ownerHistoryList);
			}
		}
		// More than 100 merged entries leaves the response with messages but no data.
		if (100 < assetHistoryArr.size()) {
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
	 * Mutates and returns the same object. The state entry is always added to diff, even when
	 * neither state is present.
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
		    AcknowledgementUtil.getInstance().parseStateHistoryJSON(entityJSON, field, obj, diff);
	    }

		// The department object's name wins over department_name.
		if (!entityJSON.isNull("department") || !entityJSON.isNull("department_name")) {
			field = new JSONObject();
			field.put("display_name", SDPAPIUtil.getI18NString("sdp.inventory.wsDetailView.ownerDetails.dept"));
			obj = new JSONObject();
			obj.put("field", field);
			String departmentName = entityJSON.optString("department_name");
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

		// State history comments take precedence over owner history comments.
		if (!entityJSON.isNull("state_history_comments")) {
			entityJSON.put("description", entityJSON.getString("state_history_comments"));
		} else if (!entityJSON.isNull("owner_history_comments")) {
			entityJSON.put("description", entityJSON.getString("owner_history_comments"));
		}

		// A state_history_id field marks an owner history record, so time and user come from the
		// owner_* fields.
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

		// A null integration_key is removed rather than sent.
		if (entityJSON.isNull("integration_key")) {
			entityJSON.remove("integration_key");
		}

		return entityJSON;
	}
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
