/*
 * Reads and writes the fields of an asset record held as JSON, by key. Accessors come in pairs:
 * get* yields null when the value is missing, while fetch* yields the caller's fallback instead.
 * Setters put the value under the key, and the setNotNull* variants leave the key alone when the
 * value is missing or rejected by CommonUtil.isValid. Referred records such as state, user, site
 * or module are read as nested beans or as their ids through ref and refID. The associationChange
 * flag is the only state kept outside the JSON.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean of the asset entities (asset and its modules): the fields of the asset entity, referred entities
 * held as nested beans under their field names.
 */
public class AssetBean extends EntityBeanObject {

    /**
     * Kept in a Java field rather than under a key, so it is read and written only through
     * getAssociationChange and setAssociationChange.
     */
    private boolean associationChange;

    /**
     * Turns a stored cost into a Double. A number is widened and a numeric string is parsed.
     * Anything else, including a missing value or a string that does not parse, gives alt. For
     * example, 250 gives 250.0, "99.5" gives 99.5 and "n/a" gives alt.
     */
    private Double toDouble(Object value, Double alt) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                return alt;
            }
        }
        return alt;
    }

    /**
     * Falls back to alt only when getId gives null.
     */
    public Long fetchID(Long alt) {
        Long id = getId();
        return id != null ? id : alt;
    }

    public String getName() {
        return optString("name", null);
    }

    public String fetchName(String alt) {
        // A name stored as an explicit JSON null counts as absent here and gives alt, while an
        // empty string is returned as it is.
        return has("name") && !isNull("name") ? optString("name") : alt;
    }

    public String getBarCode() {
        return optString("barcode", null);
    }

    // state
    public AssetStateBean getAssetState() {
        return ref("state", AssetStateBean.class, null);
    }

    /**
     * Same lookup as getAssetState, with alt handed to ref in place of null.
     */
    public AssetStateBean fetchAssetState(AssetStateBean alt) {
        return ref("state", AssetStateBean.class, alt);
    }

    public Long getAssetStateID() {
        return refID("state", null);
    }

    public Long fetchAssetStateID(Long alt) {
        return refID("state", alt);
    }

    public String getAssetStateName() {
        // Reads the name straight from the nested state object without going through a bean. It is
        // null when state is missing, is not a JSON object, or has no name.
        JSONObject state = optJSONObject("state");
        return state != null ? state.optString("name", null) : null;
    }

    public void setState(Long stateID) {
        setRef("state", stateID);
    }

    public String getStateComment() {
        return optString("state_history_comments", null);
    }

    // ownership
    public UserBean getUser() {
        return ref("user", UserBean.class, null);
    }

    /**
     * True whenever the key exists, even if its value is a JSON null.
     */
    public boolean hasUser() {
        return has("user");
    }

    public Long getUserID() {
        return refID("user", null);
    }

    public Long fetchUserID(Long alt) {
        return refID("user", alt);
    }

    public void setUser(Long userID) {
        setRef("user", userID);
    }

    public Long getDepartmentID() {
        return refID("department", null);
    }

    public Long fetchDepartmentID(Long alt) {
        return refID("department", alt);
    }

    public void setDepartmentID(Long departmentID) {
        setRef("department", departmentID);
    }

    public AllAssetBean getUsedByAsset() {
        return ref("used_by_asset", AllAssetBean.class, null);
    }

    public AllAssetBean fetchUsedByAsset(AllAssetBean alt) {
        return ref("used_by_asset", AllAssetBean.class, alt);
    }

    /**
     * Like hasUser, counts a key holding JSON null as present.
     */
    public boolean hasUsedByAsset() {
        return has("used_by_asset");
    }

    public Long getUsedByAssetID() {
        return refID("used_by_asset", null);
    }

    public Long fetchUsedByAssetID(Long alt) {
        return refID("used_by_asset", alt);
    }

    public void setUsedByAssetID(Long assetID) {
        setRef("used_by_asset", assetID);
    }

    // location
    public EntityBeanObject getSite() {
        // The site is read as a plain EntityBeanObject, not a typed bean.
        return ref("site", EntityBeanObject.class, null);
    }

    public Long getSiteID() {
        return refID("site", null);
    }

    public Long fetchSiteID(Long alt) {
        return refID("site", alt);
    }

    public void setSiteID(Long siteID) {
        setRef("site", siteID);
    }

    public EntityBeanObject getSpace() {
        return ref("space", EntityBeanObject.class, null);
    }

    public EntityBeanObject fetchSpace(EntityBeanObject alt) {
        return ref("space", EntityBeanObject.class, alt);
    }

    // product and module
    public Long getProductID() {
        return refID("product", null);
    }

    public Long fetchProductID(Long alt) {
        return refID("product", alt);
    }

    /**
     * The module comes back as an AssetModuleBean, so its names, parent and visibility flags can
     * be read from it.
     */
    public AssetModuleBean fetchModule(AssetModuleBean alt) {
        return ref("module", AssetModuleBean.class, alt);
    }

    public Long getModuleID() {
        return refID("module", null);
    }

    public Long fetchModuleID(Long alt) {
        return refID("module", alt);
    }

    public Long getAssetCategoryID() {
        return refID("asset_category", null);
    }

    /**
     * A null id leaves any existing asset_category reference in place instead of clearing it.
     */
    public void setNotNullAssetCategoryID(Long assetCategoryID) {
        if (assetCategoryID != null) {
            setRef("asset_category", assetCategoryID);
        }
    }

    public Long getAssetTypeID() {
        return refID("asset_type", null);
    }

    /**
     * Same rule as setNotNullAssetCategoryID: null keeps the current asset_type.
     */
    public void setNotNullAssetTypeID(Long assetTypeID) {
        if (assetTypeID != null) {
            setRef("asset_type", assetTypeID);
        }
    }

    public EntityBeanObject getVendor() {
        return ref("vendor", EntityBeanObject.class, null);
    }

    // cost
    public Double getPurchaseCost() {
        return toDouble(opt("purchase_cost"), null);
    }

    public Double fetchPurchaseCost(Double alt) {
        return toDouble(opt("purchase_cost"), alt);
    }

    public boolean hasPurchaseCost() {
        return has("purchase_cost");
    }

    public Long getAcquisitionDate() {
        return getDateTimeValue("acquisition_date");
    }

    /**
     * Gives alt when getDateTimeValue yields null for acquisition_date.
     */
    public Long fetchAcquisitionDate(Long alt) {
        Long date = getAcquisitionDate();
        return date != null ? date : alt;
    }

    public Boolean fetchIsAssetDepreciation(Boolean alt) {
        // An explicit JSON null counts as unset and yields alt.
        return has("is_asset_depreciation") && !isNull("is_asset_depreciation") ? optBoolean("is_asset_depreciation") : alt;
    }

    public AssetDepreciationBean fetchDepreciationDetail(AssetDepreciationBean alt) {
        return ref("depreciation_detail", AssetDepreciationBean.class, alt);
    }

    public boolean hasAssetDepreciationDetail() {
        // Unlike hasPurchaseCost, a depreciation_detail holding JSON null counts as absent.
        return has("depreciation_detail") && !isNull("depreciation_detail");
    }

    // loan
    public boolean isLoanable() {
        // A missing flag reads as false.
        return optBoolean("is_loanable", false);
    }

    public void setLoanable(Boolean loanable) {
        put("is_loanable", loanable);
    }

    public void setIsLoaned(Boolean loaned) {
        put("is_loaned", loaned);
    }

    public JSONObject getLoanStart() {
        // Returns the raw date-time object, while setLoanStart takes a Long and stores it through
        // setDateTimeValue, so the read and write forms differ.
        return optJSONObject("loan_start");
    }

    public void setLoanStart(Long loanStart) {
        setDateTimeValue("loan_start", loanStart);
    }

    public JSONObject getLoanEnd() {
        // Same asymmetry as getLoanStart: a JSON object comes out, while setLoanEnd takes a Long
        // in.
        return optJSONObject("loan_end");
    }

    public void setLoanEnd(Long loanEnd) {
        setDateTimeValue("loan_end", loanEnd);
    }

    // network
    public JSONArray getNetworkInfo() {
        return optJSONArray("network_adapters");
    }

    public JSONArray fetchNetworkInfo(JSONArray alt) {
        // Gives alt when network_adapters is missing or is not a JSON array.
        JSONArray networkInfo = getNetworkInfo();
        return networkInfo != null ? networkInfo : alt;
    }

    public void setNetworkInfo(JSONArray networkInfo) {
        put("network_adapters", networkInfo);
    }

    public void setIPAddresses(String ipAddresses) {
        put("ip_addresses", ipAddresses);
    }

    public void setMacAddresses(String macAddresses) {
        put("mac_addresses", macAddresses);
    }

    public void setPrimaryIP(String primaryIP) {
        // A null IP is stored as JSONObject.NULL, an explicit JSON null, instead of being passed
        // through the way the other setters here pass their arguments.
        put("primary_ip", primaryIP == null ? JSONObject.NULL : primaryIP);
    }

    public JSONObject getUdfFields() {
        return optJSONObject("udf_fields");
    }

    public JSONObject getAssociatedAssetAcknowledgement() {
        return optJSONObject("asset_acknowledgement");
    }

    public boolean getAssociationChange() {
        return associationChange;
    }

    public void setAssociationChange(boolean associationChange) {
        this.associationChange = associationChange;
    }

    // history and operation details
    public void setHistoryGroup(AssetHistoryGroupBean historyGroup) {
        put("history_group", historyGroup);
    }

    public Long fetchHistoryID(Long alt) {
        // A null from optLongObject is replaced by alt.
        Long id = optLongObject("history_id", null);
        return id != null ? id : alt;
    }

    public void setHistoryID(Long historyID) {
        put("history_id", historyID);
    }

    public String fetchHistoryDescription(String alt) {
        // alt is handed to optString as its default for a missing history_description.
        return optString("history_description", alt);
    }

    public void setHistoryDescription(String description) {
        put("history_description", description);
    }

    public String fetchOperationIdentifier(String alt) {
        return optString("operation_identifier", alt);
    }

    public String fetchAssetIdentifier(String alt) {
        return optString("asset_identifier", alt);
    }

    public AssetOperationDataSourceInfoBean fetchDataSourceInfo(AssetOperationDataSourceInfoBean alt) {
        return ref("operation_data_source_info", AssetOperationDataSourceInfoBean.class, alt);
    }

    public AssetOperationTriggerBean fetchOperationTriggeredBy(AssetOperationTriggerBean alt) {
        return ref("operation_triggered_by", AssetOperationTriggerBean.class, alt);
    }

    public AssetOperationStatusBean fetchOperationStatus(AssetOperationStatusBean alt) {
        return ref("operation_status", AssetOperationStatusBean.class, alt);
    }

    public AssetOperationCodeBean fetchOperationStatusCode(AssetOperationCodeBean alt) {
        return ref("operation_status_code", AssetOperationCodeBean.class, alt);
    }

    public void setCreationSource(AssetOperationSourceBean source) {
        // Stores the source bean itself under creation_source; the last-modified and product
        // setters below follow the same form.
        put("creation_source", source);
    }

    public void setLastModifiedSource(AssetOperationSourceBean source) {
        put("last_modified_source", source);
    }

    public void setProductLastModifiedSource(AssetOperationSourceBean source) {
        put("product_last_modified_source", source);
    }

    public void setProductTypeLastModifiedSource(AssetOperationSourceBean source) {
        put("product_type_last_modified_source", source);
    }

    /**
     * Takes a primitive long, so a scan time can never be null here.
     */
    public void setLastScanTime(long time) {
        put("last_scan_time", time);
    }

    public void setLastScanSuccessTime(long time) {
        put("last_scan_success_time", time);
    }

    public void setLastScanFailureTime(long time) {
        put("last_scan_failure_time", time);
    }

    public void setNotNullLastOperationTriggeredBy(AssetOperationTriggerBean value) {
        // Writes only when CommonUtil.isValid accepts the value; otherwise any earlier
        // last_operation_triggered_by stays as it was. The other setNotNull* setters below use the
        // same guard for their own keys.
        if (CommonUtil.isValid(value)) {
            put("last_operation_triggered_by", value);
        }
    }

    public void setNotNullLastDataSourceInfo(AssetOperationDataSourceInfoBean value) {
        if (CommonUtil.isValid(value)) {
            put("last_operation_data_source_info", value);
        }
    }

    public void setNotNullLastOperationStatus(AssetOperationStatusBean value) {
        if (CommonUtil.isValid(value)) {
            put("last_operation_status", value);
        }
    }

    public void setNotNullLastOperationStatusCode(AssetOperationCodeBean value) {
        if (CommonUtil.isValid(value)) {
            put("last_operation_status_code", value);
        }
    }

    public void setNotNullLastScanStatus(AssetOperationStatusBean value) {
        if (CommonUtil.isValid(value)) {
            put("last_scan_status", value);
        }
    }

    public void setNotNullLastScanStatusCode(AssetOperationCodeBean value) {
        if (CommonUtil.isValid(value)) {
            put("last_scan_status_code", value);
        }
    }

    public void setNotNullLastScanTriggeredBy(AssetOperationTriggerBean value) {
        if (CommonUtil.isValid(value)) {
            put("last_scan_triggered_by", value);
        }
    }

    public void setNotNullLastScanDataSourceInfo(AssetOperationDataSourceInfoBean value) {
        if (CommonUtil.isValid(value)) {
            put("last_scan_datasource_info", value);
        }
    }

    public void setNotNullLastScanSuccessTriggeredBy(AssetOperationTriggerBean value) {
        if (CommonUtil.isValid(value)) {
            put("last_scan_success_triggered_by", value);
        }
    }

    public void setNotNullLastScanSuccessDataSourceInfo(AssetOperationDataSourceInfoBean value) {
        if (CommonUtil.isValid(value)) {
            put("last_scan_success_datasource_info", value);
        }
    }

    public void setLastScanHistoryDescription(String description) {
        // Unlike the setNotNull* setters, a null description is passed to put unguarded.
        put("last_scan_history_description", description);
    }
}
