/*
 * Validates an asset loan before the generic entity checks run. The date fields are handed to
 * updateDateTime first, and then the method returns early if the request policy skips basic
 * validation. Otherwise it defaults the extension date, turns an expired status back to "On Loan",
 * and rejects extending a closed loan. On add it checks booking roles, requires the loaned assets
 * to share one site, and checks that each asset is loanable. On update it copies the start time,
 * extension date and comments into the loaned-asset rows, and it ends by delegating to the parent
 * validator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLoanBeanValidator extends DefaultEntityValidator {

	public AssetLoanBeanValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		AssetLoanBean bean = (AssetLoanBean) currentBean;
		// These four keys go to updateDateTime before the skip check, so requests with
		// skipBasicValidation still have their dates processed.
		JSONArray dateColumns = new JSONArray().put("extended_to").put("start_time").put("end_time").put("created_on");
		AssetLoanUtil.getInstance().updateDateTime(bean, dateColumns);
		if (req.requestPolicy.skipBasicValidation) {
			return true;
		}
		EntityOperation operation = req.operation;
		// Start and end are read before extended_to is defaulted, and on add this end_time becomes
		// every loaned asset's end.
		JSONObject start_time = bean.getLoanStart();
		JSONObject end_time = bean.getLoanEnd();
		JSONObject extendedTo = bean.getExtendedTo();
		// Without an extension date the loan end is used, so the update branch below, which reads
		// getExtendedTo, always has a value to copy.
		if(extendedTo == null) {
			bean.setExtendedTo(bean.getLoanEnd());
		}
		String comments = bean.getComments();
		String status = bean.getStatus();
		// The status must be non-null here, and any status containing "Expired" is stored back as
		// "On Loan" before the closed-loan check.
		if (status.contains("Expired")) {
			status = "On Loan";
			bean.setStatus(status);
		}
		// Extending is refused only on updates whose diff touches extended_to while the status is
		// exactly "Closed".
		if (operation == EntityOperation.UPDATE && diff.containsKey("extended_to") && bean.getStatus().equals("Closed")) {
			throw new SDPAPIException("sdp.asset.loan.extend.closedloan.failure", 4001, "extended_to");
		}
		// Despite its name, this flag is true only when the transient "ignore_validation" value
		// prints as "true", and it then skips the loanable and retain-site checks below.
		Boolean isAssetLoanable = false;
		if (req.getTransientValue("ignore_validation") != null) {
			isAssetLoanable = "true".equals(String.valueOf(req.getTransientValue("ignore_validation")));
		}
		Long bookingId = null;
		// A booking is looked at only on add; the caller needs BookingTechnician or BookingAdmin,
		// and from_booking is set before the booking validations run.
		if (bean.has("booking") && operation == EntityOperation.ADD ) {
			bookingId = bean.getBookingId();
			if(bookingId != null) {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") && !ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin")) {
					throw new SDPAPIException("sdp.api.unauthorized", 4001, "booking");
				}
				req.setTransientValue("from_booking", true);
				AssetBookingUtil.getInstance().handleBookingValidations(bookingId, bean);
			}
		}
		Long site = null;
		JSONArray loaned_assets = bean.getLoanedAssets();
		if (operation == EntityOperation.ADD) {
			int len = loaned_assets.length();
			for (int i = 0; i < len; i++) {
				JSONObject loaned_asset = loaned_assets.optJSONObject(i);
				if (loaned_asset != null) {
					loaned_asset.put("start_time", start_time);
					loaned_asset.put("end_time", end_time);
					JSONObject loan_res_JSON = loaned_asset.optJSONObject("asset");
					if (loan_res_JSON != null) {
						Long resourceId = loan_res_JSON.optLong("id");

						// optLong yields 0 when the id is missing, so such rows skip the site and
						// loanable checks but still reach setSite with the site found so far.
						if (resourceId.longValue() != 0L) {
							AssetBean assetJSON = (AssetBean) loan_res_JSON;
							Long assetSite = assetJSON.getSiteID();
							// A site of -1 is treated as no site, so -1 and null compare as equal
							// below.
							if (assetSite != null && assetSite == -1) {
								assetSite = null;
							}
							Boolean ignore_site_validation = false;
							if (req.getTransientValue("ignore_site_validation") != null) {
								ignore_site_validation = "true".equals(String.valueOf(req.getTransientValue("ignore_site_validation")));
							}
							// With ignore_site_validation the loan's own site is kept and the
							// assets are not compared with each other.
							if (ignore_site_validation) {
								site = bean.getSiteID();
							} else {
								// The first row seeds the site and later rows must match it, e.g.
								// sites 5 then 7 throw, and no site then 5 also throws.
								if (i == 0) {
									site = assetSite;
								} else {
									// all loaned assets must belong to the same site
									if(site == null && assetSite != null || site != null && assetSite == null || site != null && assetSite != null && !site.equals(assetSite)){ 
										throw new SDPAPIException("sdp.asset.loan.add.site.failure", 4001, "site");
									}
									site = assetSite;
								}
							}
							// loanable checks are skipped when ignore_validation is set
							if(!isAssetLoanable ) { 
								if (!AssetLoanUtil.getInstance().isAssetLoanable(assetJSON)) { 
									throw new SDPAPIException("sdp.asset.loan.add.failure", 4001, "loaned_assets");
								} else {
									// With retain_user_site, the loaned-to user's site (with -1
									// again meaning none) must equal the asset's site.
									if (assetJSON.has("retain_user_site") && assetJSON.optBooleanObject("retain_user_site")) {
										JSONObject loanedToUser = bean.getLoanedToUser();
										Long loanedUserId = loanedToUser.optLong("id");
										Long userSiteId = ServiceDeskUtil.getInstance().getUserSite(loanedUserId);
										if(userSiteId != null && userSiteId == -1) {
											userSiteId = null;
										}
										if(userSiteId == null && assetSite != null || userSiteId != null && assetSite == null || userSiteId != null && assetSite != null && !userSiteId.equals(assetSite)) {
											throw new SDPAPIException("sdp.asset.loan.add.failure.retainsite", 4001, "loaned_assets");
										}
									}
								}
							}
						}
						// This runs for every row that has an asset object, so the loan ends up
						// with the site from the last such row.
						bean.setSite(site);
					}
					loaned_asset.put("end_time", end_time);
					loaned_asset.put("comments", comments);
				}
			}
		} else if (operation == EntityOperation.UPDATE) {
			// The transient value is cast to Boolean; when it is true, rows still get start_time
			// but keep their own end time and comments.
			Boolean skipChildUpdate = req.getTransientValue("skipChildUpdate") != null ? (Boolean) req.getTransientValue("skipChildUpdate") : false;
			for (int i = 0; i < loaned_assets.length(); i++) {
				JSONObject loaned_asset = loaned_assets.optJSONObject(i);
				if (loaned_asset != null) {
					loaned_asset.put("start_time", start_time);
					if(!skipChildUpdate) {
						// Marks loaned_assets as a tracked key so the changed child rows are
						// carried with the update.
						currentBean.insertTrackedKey("loaned_assets");
						// On update the row end becomes the extension date, and only unreturned
						// rows receive it, and only when extended_to is in the diff.
						end_time = bean.getExtendedTo();
						Boolean is_returned = loaned_asset.optBoolean("is_returned");
						if(!is_returned) {
							if (diff.containsKey("extended_to")) {
								loaned_asset.put("end_time", end_time);
							}
							if (diff.containsKey("comments")) {
								loaned_asset.put("comments", comments);
							}	
						}
					}
				}
			}
		}
		return super.validate(diff, currentBean, req);
	}
}
