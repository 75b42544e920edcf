/*
 * Reacts to asset acknowledgement entity events around the database write. Before an update, it
 * copies per-entity form data from a transient map on the request into the bean. After an add, it
 * points the asset's ResourceOwner row, and any open ResourceOwnerHistory row, at the new
 * acknowledgement. When a bulk delete or update completes, unless a skip flag is set, it
 * recomputes parent acknowledgement statuses through AcknowledgementUtil and then sends received
 * or not-received notifications for the affected assets.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetAcknowledgementBean;
import com.calvodex.sdpod.v3api.utils.AcknowledgementUtil;
import com.calvodex.sdpod.v3api.utils.CommonDO;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetAcknowledgementListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EntityOperation operation = event.request.operation;

		if (operation == EntityOperation.UPDATE) {
			this.populateFormDataForSaveAcknowledgement(event);
		}

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityOperation operation = event.request.operation;
		if (operation == EntityOperation.ADD) {
			this.ownerHistoryRowUpdate(event);
		}

	}

	@Override
	@ListenerEvents(value = {
			@ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL),
			@ListenerEvent(eventType = EventType.UPDATE, policyType = PolicyType.ALL)
	})
	public void bulkCompletionEvent(EntityEvent event) throws Exception {

		// Only Boolean.TRUE skips; a missing value or any other object still leads on to the
		// status and notification work.
		Object skipResponding = event.request.getTransientValue("skipRespondingValues");

		if (Boolean.TRUE.equals(skipResponding)) {
			return;
		}
		this.postNotificationForAcknowledgement(event);
	}

	public void validateToMarkParentAckAsCompleted(Long[] assetAckIdArray, APIRequest request,ArrayList<Long> assetIds )
			throws Exception {
		AcknowledgementUtil ackUtil = AcknowledgementUtil.getInstance();
		// Loads acknowledgement statuses through an internal GET call as the current user, so that
		// status internal names can be turned into ids below.
		APIRequest assetStatusGetReq = SDPAPIUtil.invokeGetAPI("acknowledgement_status", null, null, MDHThreadLocal.getUserId(), false, false, false, null);
		
		JSONObject[] ackStatusJO = (JSONObject[]) assetStatusGetReq.er.getData();
		JSONArray acknowledgementStatusJA = new JSONArray(Arrays.asList(ackStatusJO));
	

		// assetIds is passed in empty and is read by the caller afterwards, so any asset ids it
		// holds come from this util call.
		JSONArray parentAcknowledgementIdsJA = ackUtil.getParentAckIdsToMarkAsCompleted(assetAckIdArray, request,assetIds);
		
		// Despite its name, this map is keyed by status internal name and holds the status id; if
		// two statuses share an internal name, the later one wins.
		HashMap<String, Long> statusInternvalNameVsDisplayName = new HashMap<String, Long>();
		
		int acknowledgementStatusLength = acknowledgementStatusJA.length();
		for(int i=0;i<acknowledgementStatusLength;i++) {
			JSONObject statusJO = acknowledgementStatusJA.getJSONObject(i);
			statusInternvalNameVsDisplayName.put(statusJO.getString("internal_name").toString(), Long.valueOf(statusJO.get("id").toString()));
		}
		int parentAcknowledgementIdsLength = parentAcknowledgementIdsJA.length();
		
		List<Long> parentIdsToBeMarkedCompleted = new ArrayList<Long>();

		for (int j = 0; j < parentAcknowledgementIdsLength; j++) {
			JSONObject parentStatusChangeJO = parentAcknowledgementIdsJA.getJSONObject(j);
			Long parentId = parentStatusChangeJO.getLong("parentId");
			// Only the first entry for each parent is applied. For example, with two entries for
			// parent 7, the second is skipped even if its status or count differ.
			if(!parentIdsToBeMarkedCompleted.contains(parentId)) {
				String markParentAs = parentStatusChangeJO.getString("markParentStatus");
				Long updatedAssetAckCount = parentStatusChangeJO.getLong("resultantCount"); 
				// If markParentStatus matches no loaded internal name, statusId is null and is
				// passed on as null.
				Long statusId = statusInternvalNameVsDisplayName.get(markParentAs);
				// Absent the flag, the parent acknowledgement is kept rather than deleted.
				boolean deleteParentAck=parentStatusChangeJO.optBoolean("deleteParentAcknowledgement", false);
				ackUtil.updateParentAckStatusIds(parentId,statusId,updatedAssetAckCount, markParentAs,deleteParentAck);
				parentIdsToBeMarkedCompleted.add(parentId);
			}
		}
	}

	private void populateFormDataForSaveAcknowledgement(EntityEvent event) throws Exception {
        Object formDataMapObj = event.request.getTransientValue("saveAcknowledgementFormDataMap");
        // With no map stashed on the request, the bean is saved unchanged.
        if (formDataMapObj == null) return;
        @SuppressWarnings("unchecked")
        Map<Long, JSONObject> formDataMap = (Map<Long, JSONObject>) formDataMapObj;
        // The map is keyed by entity id, so in a bulk update each bean receives only its own form
        // data.
        Long entityId = event.new_beanobj.getId();
        JSONObject assetFormData = formDataMap.get(entityId);
        if (assetFormData != null) {
            event.new_beanobj.put("form_data", assetFormData);
        }
    }

	public void ownerHistoryRowUpdate(EntityEvent event) throws Exception {
		// The cast requires the bean to be an AssetAcknowledgementBean; the asset id then selects
		// the owner row.
		Long assetId = ((AssetAcknowledgementBean) event.new_beanobj).getAsset();
		// Get the current resource owner of the asset
		SelectQuery currentOwnerQuery = new SelectQueryImpl(new Table("ResourceOwner"));
		currentOwnerQuery.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
		currentOwnerQuery.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
		currentOwnerQuery.addSelectColumn(Column.getColumn("ResourceOwner", "ASSETACKNOWLEDGEMENTID"));
		currentOwnerQuery.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), assetId, QueryConstants.EQUAL));

		// Join to check for null endtime in ResourceOwnerHistory
		currentOwnerQuery.addJoin(
				QueryUtil.getJoin(
						"ResourceOwner",
						"ResourceOwnerHistory",
						new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), assetId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, QueryConstants.EQUAL)),
						Join.LEFT_JOIN
						)
				);

		// These history columns come from the left join, so the DataObject holds a
		// ResourceOwnerHistory row only when the asset has one with no end time.
		currentOwnerQuery.addSelectColumn(new Column("ResourceOwnerHistory", "RESOURCEOWNERID")); 
		currentOwnerQuery.addSelectColumn(new Column("ResourceOwnerHistory", "ASSETACKNOWLEDGEMENTID")); 

		DataObject currentOwnerDO = DataAccessUtil.getInstance().get(currentOwnerQuery);

		// Update ResourceOwner row
		Row ownerRow = currentOwnerDO.getFirstRow("ResourceOwner");
		// The current owner is linked to the just-added acknowledgement by its generated id.
		ownerRow.set("ASSETACKNOWLEDGEMENTID", event.new_beanobj.getId());
		currentOwnerDO.updateRow(ownerRow);

		// If exists, update ResourceOwnerHistory row
		if (currentOwnerDO.containsTable("ResourceOwnerHistory")) {
			Row ownershipHistoryRow = currentOwnerDO.getFirstRow("ResourceOwnerHistory");
			ownershipHistoryRow.set("ASSETACKNOWLEDGEMENTID", event.new_beanobj.getId());
			currentOwnerDO.updateRow(ownershipHistoryRow); 
		}

		// Perform update using ResourcesUtil
		ResourcesUtil.getInstance().update(currentOwnerDO);
	}

	public void postNotificationForAcknowledgement(EntityEvent event) throws Exception {
		// The bulk request's entity ids are acknowledgement ids; they drive the parent status
		// update and, through it, the asset list.
		Long[] assetAckIdArray = event.request.inputData.getEntityIDs();
		ArrayList<Long> assetIds= new ArrayList<Long>();
		validateToMarkParentAckAsCompleted(assetAckIdArray, event.request,assetIds);
		Long[] resourceIds = assetIds.toArray(new Long[0]);
		// Without affected assets there is nobody to notify, so the input is not examined.
		if(resourceIds.length==0) {
			return;
		}

		JSONObject inputData = event.request.inputData.getInputJSON();

		JSONObject inputDataJO = null;
		if (inputData != null) {
			inputDataJO = inputData.optJSONObject("asset_acknowledgement");
		}

		String internalName = null;

		// The status sits two levels deep, under asset_acknowledgement inside
		// asset_acknowledgement, which matches the nested check in the notification conditions
		// below.
		JSONObject firstLevelAckJO = inputData != null ? inputData.optJSONObject("asset_acknowledgement") : null;
		JSONObject assetAckJO = firstLevelAckJO != null ? firstLevelAckJO.optJSONObject("asset_acknowledgement") : null;
		JSONObject statusJO = assetAckJO != null ? assetAckJO.optJSONObject("status") : null;

		// When the input gives only a status id, the internal name is looked up among the
		// AcknowledgementStatus rows; a missing id reads as 0 and an unmatched id leaves the name
		// null.
		if (statusJO != null && !statusJO.has("internal_name")) {
			Long statusId = statusJO.optLong("id");
			DataObject ackStatusDO = CommonDO.getInstance().getEntityDOFromName("acknowledgement_status");
			if (ackStatusDO != null) {
				Criteria ackStatusCri = new Criteria(Column.getColumn("AcknowledgementStatus", "ID"), statusId, QueryConstants.EQUAL);
				com.adventnet.persistence.Row ackStatusRow = ackStatusDO.getRow("AcknowledgementStatus", ackStatusCri);
				if (ackStatusRow != null) {
					internalName = (String) ackStatusRow.get("INTERNALNAME");
				}
			}
		} else if (statusJO != null) {
			internalName = statusJO.optString("internal_name");
		}

		// Both notifications go through the same util method with different template names; any
		// status other than received or not_received sends nothing.
		if (inputDataJO != null && inputDataJO.has("asset_acknowledgement") && inputDataJO.optJSONObject("asset_acknowledgement").has("status") && "received".equals(internalName)) {
			AssetNotificationUtil.getInstance().notifyAcknowledgementReceived(resourceIds, null, "AcknowledgementReceivedNotification");
		}
		if (inputDataJO != null && inputDataJO.has("asset_acknowledgement") && inputDataJO.optJSONObject("asset_acknowledgement").has("status")&& "not_received".equals(internalName)) {
			AssetNotificationUtil.getInstance().notifyAcknowledgementReceived(resourceIds, null, "AcknowledgementNotReceivedNotification");
		}
	}

}
