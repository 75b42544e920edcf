/*
 * Keeps booking item totals and asset booking history in line with changes to booked assets.
 * Deleting a booked asset that has a booking item, or an update that changes is_loaned, recounts
 * that booking item's total. An update that changes the asset is written to booking history. In a
 * single operation this runs at once; in a bulk operation, afterDBEvent only gathers booking item
 * ids and per-booking diffs into request transient values, and bulkCompletionEvent processes them
 * once at the end. handleBulkHistory turns the gathered diffs into one history row per booking
 * plus its diff rows.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BookedAssetListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest request = event.request;
		EntityOperation operation = request.operation;
		// Raw map of field name to FieldDiff; it may be null, so each use checks it first.
		Map diff = event.differingValues;
		if((operation == EntityOperation.DELETE && event.old_ro_beanobj != null &&
				event.old_ro_beanobj.has("booking_item"))
				|| (operation == EntityOperation.UPDATE && diff != null && diff.containsKey("is_loaned"))){
			// The booking item id is taken from the old bean in both the delete and the is_loaned
			// update case.
			BookedAssetBean newBean = (BookedAssetBean)event.old_ro_beanobj;
			Long bookingItem = newBean.getBookingItemId();
			// In bulk, each booking item is recounted once at completion; ids go into a
			// de-duplicated list on the request, so three deleted assets of item 7 leave [7].
			if(event.request.isBulkOperation()) {
				ArrayList bookingItems = new ArrayList();
				if (request.getTransientValue("bulk_update_booking_item_count") != null){
					bookingItems = (ArrayList)request.getTransientValue("bulk_update_booking_item_count");
				}
				if(!bookingItems.contains(bookingItem)){
					bookingItems.add(bookingItem); 
				}
				// Stored back so that a list created here is seen by later events of the same
				// request.
				request.setTransientValue("bulk_update_booking_item_count", bookingItems);
			} else {
				AssetBookingUtil.getInstance().updateTotalCount(bookingItem);
			}
		}
		// Only an update whose diff holds "asset" produces history; entries are keyed by the
		// booking id as a string.
		if((operation == EntityOperation.UPDATE) && 
				(diff != null && diff.size() > 0) && (diff.containsKey("asset"))){
			BookedAssetBean bean = (BookedAssetBean)event.new_beanobj;
			Long bookingId = bean.getAssetBookingId();
			HashMap historyJSON = new HashMap();
			ArrayList differingValues = new ArrayList();
			ArrayList assetList = new ArrayList();
			if(event.request.isBulkOperation()) {
				HashMap allHistoryJSON = new HashMap();
				// An existing entry for this booking is reused, so each event's whole diff map is
				// appended to differingValues and its asset ids join assetList.
				if (request.getTransientValue("bulk_history_operation") != null){
					allHistoryJSON = (HashMap)request.getTransientValue("bulk_history_operation");
					HashMap bookingJSON = (HashMap)allHistoryJSON.get(bookingId.toString());
					if (bookingJSON != null) {
						differingValues = (ArrayList)bookingJSON.get("differingValues");
						assetList = (ArrayList)bookingJSON.get("assetList");
					}
				}				
				differingValues.add(diff);	
				if(diff.containsKey("asset")){
					FieldDiff f = (FieldDiff)diff.get("asset");
					// Old and new asset ids are both gathered, skipping nulls and duplicates, so
					// handleBulkHistory can look up all names in one call.
					if(f.getNewValue() != null && !assetList.contains(f.getNewValue())){
						assetList.add(f.getNewValue());
					}
					if(f.getOldValue() != null && !assetList.contains(f.getOldValue())){
						assetList.add(f.getOldValue());
					}
				}
				historyJSON.put("differingValues", differingValues);
				historyJSON.put("assetList", assetList);
				// The merged entry replaces any earlier one for this booking, and the whole map is
				// stored back on the request.
				allHistoryJSON.put(bookingId.toString(), historyJSON);
				request.setTransientValue("bulk_history_operation", allHistoryJSON);
			}else
			{				
				// A single operation builds a one-booking map of the same shape and writes history
				// at once.
				HashMap allHistoryJSON = new HashMap();
				differingValues.add(diff);
				historyJSON.put("differingValues", differingValues);						
				if(diff.containsKey("asset")){
					FieldDiff f = (FieldDiff)diff.get("asset");
					if(f.getNewValue() != null && !assetList.contains(f.getNewValue())){
						assetList.add(f.getNewValue());
					}
					if(f.getOldValue() != null && !assetList.contains(f.getOldValue())){
						assetList.add(f.getOldValue());
					}
				}
				historyJSON.put("assetList", assetList);
				allHistoryJSON.put(bookingId.toString(), historyJSON);
				handleBulkHistory(allHistoryJSON, request.userId);
			}
		}
	}

	/**
	 * Runs when a bulk add, update or delete completes and applies the work that afterDBEvent
	 * gathered on the request.
	 */
	@ListenerEvents({
		@ListenerEvent(eventType = EventType.UPDATE, policyType = PolicyType.ALL), 
		@ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL),
		@ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL)
	})
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		APIRequest request = event.request;
		EntityOperation operation = request.operation;
		// Each gathered booking item is recounted once, in the order it was first seen.
		if((operation == EntityOperation.DELETE || operation == EntityOperation.UPDATE) && request.getTransientValue("bulk_update_booking_item_count") != null){
			ArrayList bookingItems = (ArrayList)request.getTransientValue("bulk_update_booking_item_count");
			int len = bookingItems.size();
			for(int i=0; i < len; i++)
			{
				Long bookingItem = (Long)bookingItems.get(i);
				AssetBookingUtil.getInstance().updateTotalCount(bookingItem);
			}
		}
		// History is gathered only for updates, so only updates write it here.
		if((operation == EntityOperation.UPDATE) && request.getTransientValue("bulk_history_operation") != null){
			HashMap bookedAssets = (HashMap)request.getTransientValue("bulk_history_operation");
			handleBulkHistory(bookedAssets, request.userId);
		}
	}

	/**
	 * Nothing is needed before the write; all work uses the diff or the stored bean.
	 */
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	/**
	 * Expects each value to be a map holding "differingValues" (a list of field-to-FieldDiff maps)
	 * and "assetList" (asset ids). For each booking it builds one DataObject with an
	 * AssetBookingHistory row and its AssetBookingHistoryDiff rows.
	 */
	private void handleBulkHistory(HashMap bookedAssetJSON, Long userId) throws Exception {
		if (bookedAssetJSON != null) {
			// With no requesting user, the system user is recorded as the operation owner.
			if(userId == null) {
				userId = ServiceDeskUtil.getInstance().getSystemUser();
			}
			Iterator itr = bookedAssetJSON.keySet().iterator();
			while(itr.hasNext()) {
				String bookingId = (String)itr.next();
				DataObject bookingDO = ResourcesUtil.getInstance().constructDataObject();
				Row historyRow = new Row("AssetBookingHistory");
				historyRow.set("BOOKINGID", bookingId);
				historyRow.set("OPERATION", "booked_asset_edit");
				historyRow.set("OPERATIONOWNERID", userId);
				historyRow.set("OPERATIONTIME", System.currentTimeMillis() );
				bookingDO.addRow(historyRow);
				HashMap json = (HashMap)bookedAssetJSON.get(bookingId);
				ArrayList differingValues = (ArrayList) json.get("differingValues");
				ArrayList assetList = (ArrayList) json.get("assetList");
				HashMap assetNames = new HashMap();
				// Names for every gathered asset id are fetched once per booking, so both the old
				// and the new names are at hand.
				if(assetList != null){
					assetNames = AssetUtil.getInstance().getAssetNames(assetList);
				}
				if(differingValues != null && differingValues.size() > 0){
					int length = differingValues.size();
					for(int i=0; i< length; i++){
						HashMap hm = (HashMap)differingValues.get(i);
						Iterator keys = hm.keySet().iterator();
						while(keys.hasNext()){
							FieldDiff f = (FieldDiff)hm.get(keys.next());
							// An asset change gives two diff rows, one with display names under
							// asset_display_value and one with raw ids under ASSETID; e.g. asset
							// 10 to 12 stores both names and both ids. Any other field gives one
							// row under its own name.
							if("asset".equals(f.getFieldOrColName())){
								Row historyDetailRow = new Row("AssetBookingHistoryDiff");
								// Detail rows take HISTORYID from the history row in the same
								// DataObject.
								historyDetailRow.set("HISTORYID", historyRow.get("HISTORYID"));
								historyDetailRow.set("COLUMNNAME", "asset_display_value");
								historyDetailRow.set("CURRENT_VALUE", assetNames.get(f.getNewValue()));
								historyDetailRow.set("PREV_VALUE", assetNames.get(f.getOldValue()));
								bookingDO.addRow(historyDetailRow);
							}
							String colName = "asset".equals(f.getFieldOrColName()) ? "ASSETID" : f.getFieldOrColName();
							Row historyDetailRow = new Row("AssetBookingHistoryDiff");
							historyDetailRow.set("HISTORYID", historyRow.get("HISTORYID"));
							historyDetailRow.set("COLUMNNAME", colName);
							historyDetailRow.set("CURRENT_VALUE", f.getNewValue());
							historyDetailRow.set("PREV_VALUE", f.getOldValue());
							bookingDO.addRow(historyDetailRow);
						}
					}
				}
				// One add per booking, so each booking's history is saved as its own DataObject.
				ResourcesUtil.getInstance().add(bookingDO);
			}
		}
	}
}
