/*
 * Reacts to asset add, update and delete events around the database write and passes work between
 * its methods through the request's transient values. For deletes, beforeDBEvent collects
 * associated assets, parent acknowledgement IDs and the set of orphaned parents, and afterDBEvent
 * or the bulk hooks act on them. afterDBEvent handles loans and owner notices on add, notices and
 * booking checks on update, and link removal, loan closing and dissociation on delete. It also
 * builds depreciation and cost-update jobs, which run at once for single requests but accumulate
 * in transient values for bulk requests until bulkCompletionEvent runs them. Acknowledgement steps
 * catch and log their exceptions so the asset operation continues.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.utils.AcknowledgementUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.AssetCostAPIUtil;
import com.calvodex.sdpod.v3api.utils.AssetListenerUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DepreciationApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request fields; every value shared between the event methods lives in the
 * APIRequest transient map, keyed by fixed strings that must match across methods.
 */
public class AssetListener implements EntityListener {
	
	private static final Logger LOGGER = Logger.getLogger(AssetListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		EventType eventType = event.getType();
		AssetBean oldBean = (AssetBean)event.old_ro_beanobj;
		AssetBean newBean = (AssetBean)event.new_beanobj;

		// Runs for every event type, before the delete check.
		AssetListenerUtil.getInstance().preProcess(event);
		APIRequest apireq=event.request;
		Map<String, FieldDiff> diffValues = event.differingValues;
		
		
		// Either the event type or the request operation marks a delete, so a delete request is
		// handled even if its event carries a different type.
		if (EventType.DELETE.equals(eventType) || EntityOperation.DELETE.equals(event.request.operation)) {
			Long resourceId = oldBean.getId();

			// The returned list may be extended in place by the bulk branch below.
			List<Long> associatedAsset = AssetApiUtil.getInstance().getImmediateAssociatedResources(resourceId, false);

			// In bulk, each item adds its associated assets to what earlier items stored, so the
			// key ends up holding the whole batch. Example: earlier items stored [5], this asset
			// has [7, 8], giving [7, 8, 5]. If this asset has none, the earlier list (possibly
			// null) is kept as it is.
			if(event.request.isBulkOperation()) {
				List<Long> oldAssociations = (List) event.request.getTransientValue("associated_assets");

				if (CommonUtil.isValid(associatedAsset) && !associatedAsset.isEmpty()) {
					if (CommonUtil.isValid(oldAssociations)) {
						associatedAsset.addAll(oldAssociations);
					}
				} else {
					associatedAsset = oldAssociations;
				}
				event.request.setTransientValue("associated_assets", associatedAsset);
			} else {
				// A single delete simply replaces the key with this asset's associations.
				event.request.setTransientValue("associated_assets", associatedAsset);
			}
			// Capture parent acknowledgement IDs before deletion for orphan cleanup.
			// Use transient set so bulk delete accumulates across items.
			Set<Long> parentAckIds = (Set<Long>) event.request.getTransientValue("parent_ack_ids_for_cleanup");
			// Null only on the first item of the request; later items keep adding to the same set.
			if (parentAckIds == null) {
				parentAckIds = new HashSet<>();
			}
			Set<Long> allParentAckIds =
			        AcknowledgementUtil.getInstance().getAllParentAckIdsForAsset(resourceId);
			parentAckIds.addAll(allParentAckIds);

			// If the asset belongs to an acknowledgement, the parent acknowledgement is found
			// through the asset_acknowledgement record, and its stored assets_count is passed to
			// the decrement call.
			if (oldBean.getAssociatedAssetAcknowledgement() != null) {
				JSONObject associatedAckJO = oldBean.getAssociatedAssetAcknowledgement();
				Long acknowledgementId = associatedAckJO.getLong("id");
				JSONObject parentAckJO = (JSONObject) EntityBeanUtil.getTempObject("asset_acknowledgement", acknowledgementId).get("acknowledgement_id");
				Long parentAckId = parentAckJO.getLong("id");
				Long assetsCount = EntityBeanUtil.getTempObject("acknowledgement", parentAckId).getLong("assets_count");

				AcknowledgementUtil.getInstance().decrementAssetCountInAcknowledgement(parentAckId, assetsCount);

				// The set removes duplicates if this parent was also returned by
				// getAllParentAckIdsForAsset.
				parentAckIds.add(parentAckId);
			}
			event.request.setTransientValue("parent_ack_ids_for_cleanup", parentAckIds);

			// Track assets being deleted in this operation so that the parent
			// acknowledgements which will become orphaned can be determined.
			Set<Long> assetsBeingDeleted = (Set<Long>) event.request.getTransientValue("assets_being_deleted");
			if (assetsBeingDeleted == null) {
				assetsBeingDeleted = new HashSet<>();
			}
			assetsBeingDeleted.add(resourceId);
			event.request.setTransientValue("assets_being_deleted", assetsBeingDeleted);
			// Recomputed from the cumulative sets on every item, so after the last item of a bulk
			// delete the stored result covers the whole batch and replaces earlier results.
			Set<Long> parentsToDelete = AcknowledgementUtil.getInstance().findOrphanedParentAckIds(parentAckIds, assetsBeingDeleted);
			event.request.setTransientValue("parent_ack_ids_to_delete", parentsToDelete);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
		AssetBean newBean = (AssetBean)event.new_beanobj;
		AssetBean oldBean = (AssetBean)event.old_ro_beanobj;
		Map<String, FieldDiff> diffMap = event.differingValues;
		APIRequest apiRequest = event.request;
		EntityOperation operation = apiRequest.operation;
		// Only whether the key is present matters; its value is never read.
		boolean isCostHandledInEdit = apiRequest.getTransientValue("cost_handled_in_edit") !=null;

		
		Long resID= null;
		
		// On delete there may be no new bean, so the ID comes from the old bean.
		if(newBean!=null) {
			resID = newBean.getId();
		}
		else {
			resID = oldBean.getId();
		}

		Long parentId=null;
		Long oldParentId=null;
		boolean isUpdateParentCost = false;
		boolean isUpdateTotalCost = false;
		boolean isHandleDepreciation = false;
		
		if((EntityOperation.ADD.equals(operation)) || (EntityOperation.UPDATE.equals(operation))) {

			// Defaults to 0, so addPurchaseCost below gets 0 when the asset has no purchase cost.
			Double purchaseCost = newBean.fetchPurchaseCost(Double.valueOf(0));

			if(EntityOperation.ADD.equals(operation)) {
				
				boolean isUser = false;
				
				// Missing key means the asset was not added with a user.
				if(apiRequest.getTransientValue("isUser")!=null)
				{
					isUser = (Boolean) apiRequest.getTransientValue("isUser");
				}
				
				if(isUser) {
					
					Long userId = (Long) apiRequest.getTransientValue("userId");
					Long resStateID = (Long) apiRequest.getTransientValue("resStateID");
					Long siteId = (Long) apiRequest.getTransientValue("resSiteId");
					Long leaseStart = null;
					Long leaseEnd = null;
					// Both lease bounds are read only when a loan start exists; optLong gives 0 if
					// the JSON has no "value".
					if(CommonUtil.isValid(newBean.getLoanStart())) {
						leaseStart = newBean.getLoanStart().optLong("value");
						leaseEnd = newBean.getLoanEnd().optLong("value");
					}
					
					// With a loan start the asset is loaned to the user; without one the user is
					// only notified of ownership.
					if(CommonUtil.isValid(newBean.getLoanStart())) { 
						AssetLoanUtil.getInstance().addLoan(new JSONArray().put(resID), resStateID, leaseStart, leaseEnd, userId, newBean.getSiteID(), newBean.getStateComment() == null ? "" : newBean.getStateComment());
					}
					else {
						Long[] resourceIds = {resID};
						AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(resourceIds, userId);
					}
					
				}
				
				// Runs for every add, whether or not a user was set, and always marks the total
				// cost for update.
				AssetCostAPIUtil.getInstance().addPurchaseCost(resID, purchaseCost);
				isUpdateTotalCost= true;
				// && binds tighter than ||, so depreciation is handled when cost and acquisition
				// date are both valid, or whenever depreciation detail is present.
				if(CommonUtil.isValidDouble(purchaseCost) && CommonUtil.isValidLong(newBean.fetchAcquisitionDate(null))
						|| CommonUtil.isValid(newBean.fetchDepreciationDetail(null))) {
					isHandleDepreciation = true;
				}
			}

			else if(EntityOperation.UPDATE.equals(apiRequest.operation)) {

				// Keys are cleared before notifying so the same notice is not sent again if these
				// values are read later in this request.
				if(apiRequest.getTransientValue("notifyDeAssignOwnerResourceId")!=null) {
					
					Long deAssignResourceId = (Long) apiRequest.getTransientValue("notifyDeAssignOwnerResourceId");
					Long deAssignUserId = (Long) apiRequest.getTransientValue("notifyDeAssignOwnerUserId");
					
					apiRequest.setTransientValue("notifyDeAssignOwnerResourceId", null);
					apiRequest.setTransientValue("notifyDeAssignOwnerUserId", null);
					AssetNotificationUtil.getInstance().notifyDeAssignOwnerInfo(deAssignResourceId, deAssignUserId);
				}
				
				if(apiRequest.getTransientValue("notifyAssignOwnerResourceIds")!=null) {
					
					Long[] notifyResourceIds = (Long[]) apiRequest.getTransientValue("notifyAssignOwnerResourceIds");
					Long notifyUserId = (Long) apiRequest.getTransientValue("notifyAssignOwnerUserId");
					
					apiRequest.setTransientValue("notifyAssignOwnerResourceIds", null);
					apiRequest.setTransientValue("notifyAssignOwnerUserId", null);
					AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(notifyResourceIds, notifyUserId);
				}
				
				// Old and new parent (used-by asset) IDs decide which parents get their cost
				// refreshed.
				parentId = newBean.getUsedByAssetID();
				oldParentId = oldBean.getUsedByAssetID();
				
				if(diffMap.containsKey("purchase_cost") || diffMap.containsKey("acquisition_date") || diffMap.containsKey("is_asset_depreciation") || diffMap.containsKey("depreciation_detail") || diffMap.containsKey("product")) {

					isHandleDepreciation = true;
					
					if(diffMap.containsKey("purchase_cost")) {

						// When the edit already handled cost, the purchase cost is not written
						// again, but any old or new parent still gets its cost refreshed.
						if(!isCostHandledInEdit) {
							AssetCostAPIUtil.getInstance().updatePurchaseCost(resID, purchaseCost);
							isUpdateTotalCost = true;
						}
						else if(oldParentId != null || parentId !=null) {
							isUpdateParentCost = true;
						}
					}
				}
				
				// A module change affects the parent only when the asset is used by another asset.
				if(diffMap.containsKey("module") && CommonUtil.isValidLong(newBean.fetchUsedByAssetID(null)))
				{
					isUpdateParentCost = true;
				}
				
				if(diffMap.containsKey("used_by_asset"))
				{
					isUpdateParentCost = true;
				}
				
				// A changed total cost also changes the cost of the old and new parent.
				if(isUpdateTotalCost && (oldParentId != null || parentId !=null) )
				{
					isUpdateParentCost = true;
				}

				// Uses the old bean, so the check applies to assets that were loanable before this
				// update.
				if(oldBean.isLoanable()){
					
					boolean checkAndUpdateBooking = false;
					boolean includeAssetForBooking = false;

					// A change to one of these fields rechecks bookings without
					// includeAssetForBooking; otherwise the booking fields for the asset's module
					// are scanned and the first match sets both flags.
					if(diffMap.containsKey("is_loanable") || diffMap.containsKey("product") || diffMap.containsKey("module") || diffMap.containsKey("product_type") || diffMap.containsKey("asset_type") || diffMap.containsKey("asset_category") || diffMap.containsKey("site")) {
						checkAndUpdateBooking = true;
					}
					else if(!diffMap.isEmpty()) {
						Long productTypeId = newBean.getModuleID();
						JSONArray bookingImpactFields = AssetBookingUtil.getInstance().getFields(productTypeId,false);
						int length = bookingImpactFields.length();
						for(int i =0; i< length; i++) {
							BookingFieldBean field =(BookingFieldBean) bookingImpactFields.optJSONObject(i);
							String groupName = field.getGroupName();
							String fieldName = field.getFieldName();

							if(diffMap.containsKey(groupName) || diffMap.containsKey(fieldName)) {
								checkAndUpdateBooking = true;
								includeAssetForBooking = true;
								break;
							}
						}
					}
					
					if(checkAndUpdateBooking) {
						AssetBookingUtil.getInstance().checkAndUpdateBookings(newBean.getId(), true, includeAssetForBooking);
					}

				}
			}
		}
		
		if(EntityOperation.DELETE.equals(operation)) {
			
			AssetBean oldObject = (AssetBean)event.old_ro_beanobj;
			Long assetId = oldObject.optLong("id");
			// Expects the old asset to have a module object; getLong throws if it has no id.
			Long productTypeId = oldObject.optJSONObject("module").getLong("id");

			IntegrationDataSyncUtil.getInstance().deleteLink(assetId, productTypeId);
			
			if(event.request.getTransientValue("parentId")!=null) {
				parentId = (Long) event.request.getTransientValue("parentId");
			}
			List associatedResourceIds = new ArrayList<>();
			String dissociateAssetsComments = null;
			if(event.request.getTransientValue("associated_assets")!=null) {
				associatedResourceIds = (List) event.request.getTransientValue("associated_assets");
			}
			// A failure while closing the loan is printed and does not stop the rest of the delete
			// handling.
			try
			{
				Long loanId =(Long) event.request.getTransientValue("loan_id");
				if(loanId != null)
				{
					AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// Delete always queues a parent cost update; oldParentId stays null here, so only the
			// parent from the transient value can be queued.
			isUpdateParentCost = true;
			dissociateAssetsComments = "After deleting main asset the associated resources are moved to In Store state.";
			// Bulk dissociation is left to bulkInitiationEvent, which uses the accumulated list.
			if(!event.request.isBulkOperation()) {
				if(!associatedResourceIds.isEmpty()) {
					AssetApiUtil.getInstance().dissociateAssets(associatedResourceIds, ServiceDeskUtil.getInstance().getUserId(), dissociateAssetsComments);
				}
			}
		}
		
		// The flag is only set in add or update, so newBean is present here; nothing happens
		// without depreciation detail.
		if(isHandleDepreciation) {

			Double purchaseCost = newBean.fetchPurchaseCost(null);
			Long acquisitionDate = newBean.fetchAcquisitionDate(null);
			AssetDepreciationBean depreciationBean = newBean.fetchDepreciationDetail(null);
			DepreciationApiUtil depreciationApiUtil = new DepreciationApiUtil();
			if(depreciationBean!=null) {

				depreciationBean.put("asset_id", resID);
				depreciationBean.put("purchase_cost", purchaseCost);
				depreciationBean.put("acquisition_date", acquisitionDate);

				JSONArray depreciationAssets = new JSONArray();
				depreciationAssets.put(depreciationBean);

				// Depreciation calculation operation
				JSONArray depreciation_asset_ids = new JSONArray();
				depreciation_asset_ids.put(resID);

				// A single request runs the calculation at once unless the edit already handled
				// depreciation; a bulk request only adds this asset to the shared job.
				if(!apiRequest.isBulkOperation()) {
					if(apiRequest.getTransientValue("depreciation_handled_in_edit")==null) {
						JSONObject depreciation_calculation_operation = new JSONObject();
						depreciation_calculation_operation.put("depreciation_details",depreciationAssets );
						depreciation_calculation_operation.put("assets",depreciation_asset_ids);

						depreciationApiUtil.depreciationCalculationForAssets(depreciation_calculation_operation);
					}

				} else {

					JSONArray assetIds = new JSONArray();
					JSONArray depreciationValues = new JSONArray();
					JSONObject depreciation_calculation_operation = new JSONObject();
					// The first bulk item starts an empty job; later items append. Example: after
					// assets 10 and 11, "assets" is [10, 11] and "depreciation_details" holds both
					// beans.
					if (apiRequest.getTransientValue("depreciation_calculation_operation") != null) {
						depreciation_calculation_operation = (JSONObject) apiRequest.getTransientValue("depreciation_calculation_operation");
						depreciationValues = depreciation_calculation_operation.optJSONArray("depreciation_details");
						assetIds = depreciation_calculation_operation.optJSONArray("assets");
					}
					depreciationValues.put(depreciationBean);
					assetIds.put(resID);
					depreciation_calculation_operation.put("depreciation_details", depreciationValues);
					depreciation_calculation_operation.put("assets", assetIds);

					apiRequest.setTransientValue("depreciation_calculation_operation", depreciation_calculation_operation);
				}
			}
		}
		
		if(isUpdateParentCost || isUpdateTotalCost) {
			
			// Cost update operation
			JSONObject updateCostForAssets = new JSONObject();
			JSONArray assets = new JSONArray();
			JSONArray components = new JSONArray();
			// A bulk request reuses the job stored by earlier items, so the arrays keep growing
			// across the batch.
			if (apiRequest.getTransientValue("cost_update_operation") != null) {
				updateCostForAssets = (JSONObject) apiRequest.getTransientValue("cost_update_operation");
				assets = updateCostForAssets.optJSONArray("assets");
				components = updateCostForAssets.optJSONArray("components");
			}
			if(isUpdateParentCost) {
				
				// Both old and new parents are queued. Example: moving from parent 3 to parent 4
				// adds 3 and 4 to "assets".
				if(oldParentId!= null) {
					assets.put(oldParentId);
				}
				
				if(parentId!=null) {
					assets.put(parentId);
				}
			}
			
			if(isUpdateTotalCost) {
				
				Long newCompID = newBean.getProductID();
				
				// The product decides whether the asset's own ID goes to the component list or the
				// asset list.
				if(AssetUtil.getInstance().isComponent(newCompID)) {
					components.put(resID);
				}
				else {
					assets.put(resID);
				}
			}
			
			updateCostForAssets.put("assets", assets);
			updateCostForAssets.put("components", components);
			// Current cost is skipped when depreciation is handled, and component cost is skipped
			// on add. Example: an add with depreciation sets both flags to false.
			updateCostForAssets.put("update_current_cost", !isHandleDepreciation);
			updateCostForAssets.put("update_component_cost", !EntityOperation.ADD.equals(event.request.operation));
			// Stored even for single requests; the next lines read it back and run it immediately.
			apiRequest.setTransientValue("cost_update_operation", updateCostForAssets);

			// Bulk cost operations are only run by bulkCompletionEvent.
			if(!apiRequest.isBulkOperation()) {
				JSONObject cost_update_operation = (JSONObject) apiRequest.getTransientValue("cost_update_operation");
				AssetCostAPIUtil.getInstance().initCostUpdateOperation(cost_update_operation);
			}
		}

		if (operation == EntityOperation.UPDATE || operation == EntityOperation.ADD) {
			try {
				// Validation errors are logged as warnings so the add or update still completes.
				AcknowledgementUtil.getInstance().validateAssetAcknowledgement(oldBean, newBean, event, apiRequest);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING,"Acknowledgement validation failed for asset (non-fatal, continuing asset operation)", e);
			}
		}

		// When an asset's owner (user) or state changes, validate the old acknowledgements of this asset.
		if (event.differingValues != null
				&& (event.differingValues.containsKey("user") || event.differingValues.containsKey("state"))) {
			try {
				// Only runs when the diff map exists and contains a user or state change.
				AcknowledgementUtil.getInstance().validateOldAcknowledgements(oldBean, newBean, event);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "validateOldAcknowledgements failed (non-fatal, continuing asset operation)", e);
			}
		}

		// Delete orphaned parent acknowledgements after individual asset deletion
		if (EntityOperation.DELETE == operation && !apiRequest.isBulkOperation()) {
			// Uses the orphan set computed in beforeDBEvent; bulk deletes do this once in
			// bulkCompletionEvent.
			Set<Long> parentsToDelete = (Set<Long>) apiRequest.getTransientValue("parent_ack_ids_to_delete");
			if (parentsToDelete != null && !parentsToDelete.isEmpty()) {
				try {
					AcknowledgementUtil.getInstance().deleteOrphanParentAcknowledgements(parentsToDelete);
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "deleteOrphanParentAcknowledgements failed (non-fatal, continuing asset delete)", e);
				}
			}
		}

		// Update acknowledgement tracking after individual asset operation (not for bulk)
		if (!event.request.isBulkOperation() && event.request.getTransientValue("valid_assets_for_acknowledgements") != null) {
			// Only runs when an earlier step stored valid_assets_for_acknowledgements; bulk
			// requests do this in bulkCompletionEvent.
			try {
				AcknowledgementUtil.getInstance().populateAcknowledgement(apiRequest);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "populateAcknowledgement failed (non-fatal, continuing asset operation)", e);
			}
		}

		// On update into a disposed or expired state, the asset's software licenses are
		// deallocated.
		if(EntityOperation.UPDATE.equals(operation) && ResourceStateInfoUtil.getInstance().isDisposedORExpiredStateId(newBean.getAssetStateID())) {
			AssetUtil.getInstance().handleDeallocateSWLicense(resID);
		}
	}
	/**
	 * Declared for delete events only; after the default behaviour it dissociates, in one call,
	 * the associated assets stored under "associated_assets".
	 */
	@Override
	@EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL)
	public void bulkInitiationEvent(EntityEvent event) throws Exception{
		EntityListener.super.bulkInitiationEvent(event);
		
		if (EntityOperation.DELETE.equals(event.request.operation)) {
			List associatedResourceIds = (List) event.request.getTransientValue("associated_assets");
			
			if(associatedResourceIds!=null && !associatedResourceIds.isEmpty()) {
				String dissociateAssetsComments = "After deleting main asset the associated resources are moved to In Store state.";
				AssetApiUtil.getInstance().dissociateAssets(associatedResourceIds, ServiceDeskUtil.getInstance().getUserId(), dissociateAssetsComments);
			}
		}
	}
	
	/**
	   * This method gets called after bulk Add/Update/Delete completed
	   * @param event entity event
	   * @throws Exception unhandled exception 
	*/
	@Override
    @EntityListener.ListenerEvents( {
    @EntityListener.ListenerEvent(eventType = EventType.UPDATE,
            policyType = EntityListener.PolicyType.ALL),
    @EntityListener.ListenerEvent(eventType = EventType.DELETE,
            policyType = EntityListener.PolicyType.ALL),
    @EntityListener.ListenerEvent(eventType = EventType.ADD,
                policyType = EntityListener.PolicyType.ALL)
    })
	 public void bulkCompletionEvent(EntityEvent event) throws Exception {
		
		 // Runs the jobs that afterDBEvent queued during bulk processing: depreciation first,
		 // whatever the operation, then cost updates for add, update and delete.
		 APIRequest request = event.request;
		 EntityOperation operation = request.operation;
		 
		 if(request.getTransientValue("depreciation_calculation_operation") != null) {
		 
			 // Depreciation calculation operation
			 JSONObject depreciation_calculation_operation = (JSONObject) request
					 .getTransientValue("depreciation_calculation_operation");
			 DepreciationApiUtil depreciationUtil = new DepreciationApiUtil();
			 depreciationUtil.depreciationCalculationForAssets(depreciation_calculation_operation);
			 
		 }
		 
		 // The queued cost operation is run for bulk ADD, UPDATE and DELETE.
		 if(operation == EntityOperation.UPDATE || operation == EntityOperation.ADD || operation == EntityOperation.DELETE) {
			 if (request.getTransientValue("cost_update_operation") != null) {
				 
				 // Cost update operation
				 JSONObject cost_update_operation = (JSONObject) request.getTransientValue("cost_update_operation");
				 // For a bulk request this is the only place the queued cost job runs, since
				 // afterDBEvent skips it.
				 AssetCostAPIUtil.getInstance().initCostUpdateOperation(cost_update_operation);
			 }
		 }

		 // Populate the acknowledgement record with the processed assets.
		 // This is non-fatal: exceptions are caught and logged as a warning.
		 AssetBean newBean = (AssetBean)event.new_beanobj;
		 AssetBean oldBean = (AssetBean)event.old_ro_beanobj;

		 if (event.request.getTransientValue("valid_assets_for_acknowledgements") != null) {
			 try {
				 AcknowledgementUtil.getInstance().populateAcknowledgement(event.request);
			 } catch (Exception e) {
				 LOGGER.log(Level.WARNING, "populateAcknowledgement (bulk) failed (non-fatal, continuing)", e);
			 }
		 }

		 // After bulk delete, delete orphaned parent acknowledgements (best-effort)
		 if (EntityOperation.DELETE == operation) {
			 // The set was last recomputed from the cumulative sets, so it covers every asset
			 // deleted in the batch.
			 Set<Long> parentsToDelete = (Set<Long>) request.getTransientValue("parent_ack_ids_to_delete");
			 if (parentsToDelete != null && !parentsToDelete.isEmpty()) {
				 try {
					 AcknowledgementUtil.getInstance().deleteOrphanParentAcknowledgements(parentsToDelete);
				 } catch (Exception e) {
					 LOGGER.log(Level.WARNING, "deleteOrphanParentAcknowledgements (bulk) failed (non-fatal, continuing)", e);
				 }
			 }
		 }
	}
}
