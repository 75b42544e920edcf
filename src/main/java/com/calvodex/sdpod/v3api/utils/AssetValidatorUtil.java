package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBean;

import java.util.Map;

/**
 * State, site and cost rules that the asset validator applies to an asset being added or updated.
 */
public class AssetValidatorUtil {

    private static AssetValidatorUtil util = null;

    public static synchronized AssetValidatorUtil getInstance() {
        if (util == null) {
            util = new AssetValidatorUtil();
        }
        return util;
    }

    private static boolean hasOwner(AssetBean bean) {
        return bean.getUserID() != null || bean.getDepartmentID() != null || bean.getUsedByAssetID() != null;
    }

    /**
     * A new asset without a state gets "In Use" when it is given an owner, else "In Store".
     */
    public void autoFillStateDetails(AssetBean oldBean, AssetBean newBean) {
        if (oldBean == null && newBean != null && newBean.getAssetStateID() == null && newBean.getAssetStateName() == null) {
            String state = hasOwner(newBean) ? "In Use" : "In Store";
            Long stateID = AssetStateDOUtil.getInstance().getResourceStateID(state);
            if (stateID != null) {
                newBean.setState(stateID);
            }
        }
    }

    /**
     * An asset given a parent asset (used_by_asset) without a site takes the parent's site.
     */
    public void preProcessingOfSiteDetails(AssetBean oldBean, AssetBean newBean) {
        if (newBean == null || newBean.has("site")) {
            return;
        }
        Long parentID = newBean.getUsedByAssetID();
        if (parentID != null && (oldBean == null || !parentID.equals(oldBean.getUsedByAssetID()))) {
            Long siteID = AssetDOUtil.getInstance().getSiteId(parentID);
            if (siteID != null) {
                newBean.setSiteID(siteID);
            }
        }
    }

    /**
     * An asset used by another asset must be on that asset's site.
     */
    public void validateSiteDetails(Map<String, FieldDiff> diff, AllAssetBean bean, APIRequest apiRequest) throws SDPAPIException {
        if (diff == null || !(diff.containsKey("site") || diff.containsKey("used_by_asset"))) {
            return;
        }
        Long parentID = bean.getUsedByAssetID();
        if (parentID != null) {
            Long parentSiteID = AssetDOUtil.getInstance().getSiteId(parentID);
            if (!CommonUtil.isEqual(parentSiteID, bean.getSiteID())) {
                throw new SDPAPIException(4001, "site");
            }
        }
    }

    /**
     * A state in which ownership is mandatory needs a user, department or parent asset.
     */
    public void validateStateDetails(Map<String, FieldDiff> diff, AllAssetBean bean, APIRequest apiRequest) throws SDPAPIException {
        if (diff == null || !diff.containsKey("state")) {
            return;
        }
        Long stateID = bean.getAssetStateID();
        if (stateID != null && AssetStateDOUtil.getInstance().getIsOwnershipMandatory(stateID) && !hasOwner(bean)) {
            throw new SDPAPIException(4001, "user");
        }
    }

    /**
     * An asset bought from a vendor without a usable purchase cost is given a cost of 0.
     */
    public void preProcessPurchaseCost(AllAssetBean bean) {
        if (!CommonUtil.isValidDouble(bean.getPurchaseCost())) {
            bean.put("purchase_cost", 0.0d);
        }
    }
}
