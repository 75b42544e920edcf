/*
 * Keeps asset loans in step with the assets, bookings and notices around them, before and after
 * each loan is written. Before an add is saved, it fills in the borrower's department, takes the
 * next custom loan number from the loan config row and, unless the request came from the loan
 * module itself, passes the unreturned assets to owner-change handling. After an add is saved, it
 * sends a new-loan notice and, for a loan tied to a booking, marks the matching booked assets as
 * loaned, one page at a time. On update, the before-step stores an "extend" flag as a transient
 * value on the request, and the after-step reads it to send an extension notice.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLoanEntityListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		AssetLoanBean newBean = (AssetLoanBean) event.new_beanobj;
		AssetLoanBean oldBean = (AssetLoanBean) event.old_ro_beanobj;

		EntityOperation operation = event.request.operation;

		if (operation == EntityOperation.ADD) {
			String user = newBean.getUserID().toString();
			String site = null;
			String department = null;

			Long deptId = UserAdminUtil.getInstance().getUserDepartment(newBean.getUserID());
			// A department id of 0 or -1 counts as no department, so the bean keeps its own
			// department and owner-change handling gets null.
			if (deptId != null && deptId != 0 && deptId != -1) {
				newBean.setDepartment(deptId);
				department = deptId.toString();
			}

			if (newBean.getSiteID() != null) {
				site = newBean.getSiteID().toString();
			}

			Long startTime = newBean.getLoanStartDateValue();
			Long endTime = newBean.getLoanEndDateValue();
			String comment = newBean.getComments();

			Long userId = event.request.userId;
			JSONArray loaned_assets = newBean.getLoanedAssets();
			// The array is as long as loaned_assets, so the indexes line up. Slots for assets
			// already marked is_returned, and for entries without an asset, stay null.
			Long[] resourceIds = new Long[loaned_assets.length()];
			for (int i = 0; i < loaned_assets.length(); i++) {
				JSONObject asset = loaned_assets.optJSONObject(i).optJSONObject("asset");
				if (!loaned_assets.optJSONObject(i).optBoolean("is_returned") && asset != null) {
					resourceIds[i] = asset.optLong("id");
				}
			}

			// A caller can choose the asset state through the "loaned_on_state" transient value;
			// without it, the id of the "In Use" state is used.
			Long resourceStateId = (Long) event.request.getTransientValue("loaned_on_state");
			if (resourceStateId == null) {
				resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
			}
			// Reads the whole LoanConfigValue table with no criteria and uses its first row as a
			// counter.
			DataObject confDO = ResourcesUtil.getInstance().get("LoanConfigValue", (Criteria) null);
			Long custom_id = null;
			if (confDO.containsTable("LoanConfigValue")) {
				Row confRow = confDO.getRow("LoanConfigValue");
				if (confRow != null) {
					// The stored value becomes this loan's number and the table keeps the next
					// one: a stored 41 gives this loan 41 and leaves 42 behind. With no table or
					// no row, the loan's custom id is set to null.
					custom_id = (Long) confRow.get("CUSTOMLOANID");
					confRow.set("CUSTOMLOANID", custom_id + 1L);
					confDO.updateRow(confRow);
					ResourcesUtil.getInstance().update(confDO);
				}
			}
			newBean.setCustomId(custom_id);

			// Requests tagged "asset_loan" skip owner-change handling.
			String fromModule = (String) event.request.getTransientValue("from_module");
			if (!"asset_loan".equals(fromModule)) {
				AssetLoanUtil.getInstance().handleOwnerChange(resourceIds, resourceStateId, user, department, site, startTime, endTime, userId, comment);
			}

		} else if (operation == EntityOperation.UPDATE) {
			// Only a change in the extended-to value sets the flag that afterDBEvent reads for the
			// extension notice.
			if(!oldBean.getExtendedToValue().equals(newBean.getExtendedToValue())) {
				event.request.setTransientValue("operation", "extend");
			}
		}

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityOperation operation = event.request.operation;
		String internal_operation = (String) event.request.getTransientValue("operation");
		// A missing skipNotification value counts as false.
		Boolean skipNotification = (event.request.getTransientValue("skipNotification") != null) ? (Boolean) event.request.getTransientValue("skipNotification") : false;
		AssetLoanBean newBean = (AssetLoanBean) event.new_beanobj;
		if (operation == EntityOperation.ADD) {
			AssetNotificationUtil.getInstance().notifyNewLoanInfo(newBean);
			// Booked assets are updated only in a service desk build, and only when the loan has a
			// non-null booking object and a booking id.
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && newBean.has("booking") && newBean.optJSONObject("booking") != null) {
				Long bookingId = newBean.getBookingId();
				if (bookingId != null) {
					// Unlike the before-step, this collects every listed asset id, returned ones
					// included.
					JSONArray assetIds = new JSONArray();
					JSONArray loanedAssets = newBean.getLoanedAssets();
					int length = loanedAssets.length();
					for (int i = 0; i < length; i++) {
						JSONObject loanedAsset = loanedAssets.optJSONObject(i).optJSONObject("asset");
						if (loanedAsset != null) {
							assetIds.put(loanedAsset.optLong("id"));
						}
					}
					// Finds booked assets whose booking equals this booking AND whose asset id is
					// one of the collected ids, returning only their ids.
					JSONObject searchRule = new JSONObject();
					searchRule.put("field", "booking");
					searchRule.put("value", bookingId);
					searchRule.put("condition", "=");
					JSONArray searchChildren = new JSONArray();
					JSONObject children = new JSONObject().put("field", "asset.id").put("values", assetIds).put("condition", "=").put("logical_operator", "AND");
					searchChildren.put(children);
					searchRule.put("children", searchChildren);

					JSONArray fieldsReq = new JSONArray().put("id");
					JSONObject list_info = new JSONObject();
					list_info.put("search_criteria", searchRule);
					list_info.put("fields_required", fieldsReq);
					list_info.put("row_count", 100);

					// Pages of 100 start at index 1 and move on by 100 while has_more_rows is
					// true: 1, 101, 201 and so on.
					int start_index = 1;
					JSONObject result_json = null;
					do {
						list_info.put("start_index", start_index).put("sort_order", "asc").put("sort_field", "id").put("row_count",100);

						APIResult apiResult = SDPAPIUtil.invokeListAPICall("booked_asset", list_info, null, null, true, true).result;
						result_json = apiResult.getResultJSON(EntityOperation.GET);

						JSONArray book_assets = result_json.getJSONArray("booked_assets");
						int len = book_assets.length();

						Long[] bookedAssetIds = new Long[len];
						for (int i = 0; i < len; i++) {
							JSONObject bookedAssetJSON = book_assets.optJSONObject(i);
							Long bookedAssetId = bookedAssetJSON.optLong("id");
							bookedAssetIds[i] = bookedAssetId;
						}

						// Each page's booked assets are bulk-updated with is_loaned true, and the
						// loan bean is passed along as loan_details.
						JSONObject inputData = new JSONObject().put("is_loaned", "true");
						HashMap loanDetails = new HashMap();
						loanDetails.put("loan_details", newBean);
						SDPAPIUtil.invokeBulkUpdateAPI("booked_asset", bookedAssetIds, null, inputData, event.request.userId, true, true, true, false, loanDetails, false, false);
						if (result_json.getJSONObject("list_info").getBoolean("has_more_rows")) {
							start_index = start_index + 100;
						}
					} while (result_json.getJSONObject("list_info").getBoolean("has_more_rows"));
				}
			}
		} else {
			// This branch covers every operation except add; the notice goes out only when the
			// before-step flagged an extension and notifications were not skipped.
			if("extend".equals(internal_operation) && !skipNotification) {
				AssetNotificationUtil.getInstance().notifyExtendLoanInfo(newBean);
			}
		}
	}

	/**
	 * Asks for no notification when a delete fails.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
