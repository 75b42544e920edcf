/*
 * Handles updates to a loaned asset record in two phases. Before the database write, it tells a
 * return apart from a change of the loan end date, validates the change, records loan frequency,
 * and pushes the matching changes onto the asset itself. It leaves its decision on the request as
 * the transient value "operation". After the write, and only for top-level requests, that value
 * decides whether the parent loan is checked for closing or for extending, and which notification
 * is sent. The two phases share state only through the request's transient values, so
 * beforeDBEvent must run first for afterDBEvent to act.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.LoanResourceBean;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.Date;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoanResourceEntityListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(LoanResourceEntityListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {

		LoanResourceBean newBean = (LoanResourceBean) event.new_beanobj;
		LoanResourceBean oldBean = (LoanResourceBean) event.old_ro_beanobj;

		EntityOperation operation = event.request.operation;
		if (operation == EntityOperation.UPDATE) {
			JSONObject assetJSON = newBean.getAsset();
			Long resourceId = newBean.getAsset().optLong("id");
			// This state ID is looked up so that a return into the repair state keeps the asset's
			// user and department.
			Long inRepairStateId = CommonAssetUtil.getInstance().getAssetStateId("In Repair");
			newBean.getComments();
			// Any change of the returned flag is treated as a return. A record that was already
			// returned cannot change the flag, and the attempt throws error code 4001 on
			// loaned_assets.
			if (newBean.getIsReturned() != oldBean.getIsReturned()) {
				if (oldBean.getIsReturned()) {
					throw new SDPAPIException("sdp.asset.loan.return.failure", 4001, "loaned_assets");
				}
				// After a return the asset goes to In Store unless the input asset carries a
				// non-zero state id. For example, state {id: 0} still leads to In Store.
				Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");

				JSONObject stateJSON = assetJSON.optJSONObject("state");
				if (stateJSON != null && stateJSON.optLong("id") != 0) {
					resourceStateId = stateJSON.optLong("id");
				}
				// Adding frequency data.
				Long returned_by = oldBean.getLoan().optJSONObject("loaned_to").optLong("id");
				if (newBean.optJSONObject("returned_by") != null) {
					returned_by = newBean.optJSONObject("returned_by").optLong("id");
				}
				Date dateTest = new Date(newBean.getLoanStartDateValue());
				Date datTest1 = new Date(newBean.getLoanEndDateValue());
				// This counts the days between the start and end dates, both taken from the new
				// bean. A loan of zero days adds no frequency entry.
				int loanedDays = AssetUtil.getInstance().printDiff(dateTest, datTest1, null, null);
				if (loanedDays != 0) {
					AssetLoanUtil.getInstance().addLoanFrequency(resourceId, loanedDays);
				}
				// When the update already comes from the asset_loan module, the asset is not
				// updated again here.
				String fromModule = event.request.getTransientValue("from_module") != null ? (String)event.request.getTransientValue("from_module") : null;
				if(!"asset_loan".equals(fromModule)){
					String comments = "Asset State changed as Asset Loan is returned";
					JSONArray assetArray = new JSONArray();
					JSONObject assetBean = new JSONObject();
					assetBean.put("id", resourceId);
					assetBean.put("state", new JSONObject().put("id", resourceStateId));
					// The owner fields are cleared unless the target state is In Repair or a state
					// with ownership enabled.
					if (!resourceStateId.equals(inRepairStateId) && !ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId)) {
						assetBean.put("user", JSONObject.NULL);
						assetBean.put("department", JSONObject.NULL);
					}
					// Both loan dates on the asset are cleared, which ends its loan window.
					assetBean.put("loan_start", JSONObject.NULL);
					assetBean.put("loan_end", JSONObject.NULL);
					assetBean.put("state_history_comments", comments);

					assetArray.put(assetBean);
					event.request.setTransientValue("operation","return");
					AssetLoanUtil.getInstance().invokeAssetUpdateAPI(assetArray, returned_by, comments);
				}

				// The marker is set even when the asset update above was skipped, so afterDBEvent
				// still sees a return.
				String internal_operation = "return";
				event.request.setTransientValue("operation", internal_operation);

			} else if (!newBean.getLoanEndDateValue().equals(oldBean.getLoanEndDateValue())) {
				Long startTime = oldBean.getLoanStartDateValue();
				Long endTime = newBean.getLoanEndDateValue();
				if(endTime < startTime) {
					throw new SDPAPIException("sdp.inventory.assignownertoWS.leaseend.error", 4001, "end_time");
				}
				event.request.setTransientValue("operation", "extend");
				String fromModule = event.request.getTransientValue("from_module") != null ? (String)event.request.getTransientValue("from_module") : null;
				// The new end date is pushed to the asset only for loans not yet returned, and the
				// update runs as the requesting user.
				if(!"asset_loan".equals(fromModule) && !oldBean.getIsReturned() && endTime >= startTime){
					JSONArray assetArray = new JSONArray();
					JSONObject assetBean = new JSONObject();
					assetBean.put("id", resourceId);
					assetBean.put("loan_end", new JSONObject().put("value", endTime));
					assetArray.put(assetBean);
					String comments = "Asset Loan extended";
					AssetLoanUtil.getInstance().invokeAssetUpdateAPI(assetArray, event.request.userId, comments);
				}
			}
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EntityOperation operation = event.request.operation;
		// Only top-level update requests follow up on the loan, so sub-requests do nothing here.
		if(!event.request.isSubRequest() && operation ==EntityOperation.UPDATE)
		{
			LoanResourceBean oldBean = (LoanResourceBean) event.old_ro_beanobj;
			Long loanId = oldBean.getLoan().getLong("id");


			String internal_operation = (String) event.request.getTransientValue("operation");
			// The flag is false unless the transient value is present and true.
			Boolean skipNotification = event.request.getTransientValue("skipNotification") != null && (Boolean) event.request.getTransientValue("skipNotification");
			LoanResourceBean beanJSON = (LoanResourceBean) event.new_beanobj;
			// The marker set in beforeDBEvent picks the follow-up. Any other value, including
			// none, does nothing.
			if("extend".equals(internal_operation)){
				AssetLoanUtil.getInstance().checkAndExtendLoan(loanId);
				if(!skipNotification){
					JSONArray assetLoanArr = new JSONArray();
					assetLoanArr.put(beanJSON);
					AssetNotificationUtil.getInstance().notifyAssetLoanExtendInfo(assetLoanArr);	
				}
			}else if ("return".equals(internal_operation)){
				AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
				if(!skipNotification){
					JSONArray assetLoanArr = new JSONArray();
					assetLoanArr.put(beanJSON);
					AssetNotificationUtil.getInstance().notifyReturnAssets(assetLoanArr);	
				}
			}
		}
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	@Override
	public void bulkInitiationEvent(EntityEvent event) throws Exception {

	}

}
