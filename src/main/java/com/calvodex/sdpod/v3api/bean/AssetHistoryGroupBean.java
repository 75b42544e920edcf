/*
 * Wraps one asset history record as a keyed JSON-style object and gives typed access to each of
 * its eleven fields. Every field follows the same four-part pattern. A has method checks the key,
 * and a get method reads it with no fallback. A fetch method returns the caller's fallback when
 * the key is absent, and a set method stores the value. The operation time goes through the
 * inherited date-time helpers in both directions. Owner, asset info, trigger, status and source
 * are held as nested JSON objects.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetHistoryGroupBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(AssetHistoryGroupBean.class.getName());

    //history_id
    public Long fetchHistoryID(Long alt) {
        // Starts from the fallback so an absent key returns it untouched; for example
        // fetchHistoryID(0L) on a record without history_id yields 0.
        Long historyID = alt;
        if (hasHistoryID()) {
            // The fallback is passed again so a key that is present but whose value the opt read
            // cannot convert still resolves to it.
            historyID = optLongObject("history_id", alt);
        }
        return historyID;
    }

    public Long getHistoryID() {
        // There is no fallback argument here, so whatever the single-argument opt read gives for
        // an absent key is returned as is.
        return optLongObject("history_id");
    }

    public Boolean hasHistoryID() {
        return has("history_id");
    }

    public void setHistoryID(Long historyID) {
        put("history_id", historyID);
    }

    //operation_time
    public Long fetchOperationTime(Long alt) {
        if (hasOperationTime()) {
            // Reads through getOperationTime so a present value is decoded the same way
            // setOperationTime wrote it; the fallback is used only when the key is missing.
            return getOperationTime();
        }
        return alt;
    }

    public Long getOperationTime() {
        // Pairs with setOperationTime, and both use the inherited date-time helpers rather than a
        // plain opt read or put.
        return getDateTimeValue("operation_time");
    }

    public Boolean hasOperationTime() {
        return has("operation_time");
    }

    public void setOperationTime(Long operationTime) {
        setDateTimeValue("operation_time", operationTime);
    }

    //description
    public String fetchDescription(String alt) {
        if (hasDescription()) {
            // Same shape as every other fetch here: the has check decides between the stored value
            // and the caller's fallback before any read happens.
            return optString("description", alt);
        }
        return alt;
    }

    public String getDescription() {
        return optString("description");
    }

    public Boolean hasDescription() {
        return has("description");
    }

    public void setDescription(String description) {
        put("description", description);
    }

    //operation_owner
    public JSONObject fetchOperationOwner(JSONObject alt) {
        if (hasOperationOwner()) {
            return optJSONObject("operation_owner", alt);
        }
        return alt;
    }

    public JSONObject getOperationOwner() {
        return optJSONObject("operation_owner");
    }

    public Boolean hasOperationOwner() {
        return has("operation_owner");
    }

    public void setOperationOwner(JSONObject operationOwner) {
        put("operation_owner", operationOwner);
    }

    //operation
    public String fetchOperation(String alt) {
        if (hasOperation()) {
            return optString("operation", alt);
        }
        return alt;
    }

    public String getOperation() {
        return optString("operation");
    }

    public Boolean hasOperation() {
        return has("operation");
    }

    public void setOperation(String operation) {
        put("operation", operation);
    }

    //asset_info
    public JSONObject getAssetInfo() {
        return optJSONObject("asset_info");
    }

    public JSONObject fetchAssetInfo(JSONObject alt) {
        if (hasAssetInfo()) {
            return optJSONObject("asset_info", alt);
        }
        return alt;
    }

    public Boolean hasAssetInfo() {
        return has("asset_info");
    }

    public void setAssetInfo(JSONObject assetInfo) {
        put("asset_info", assetInfo);
    }

    //asset_identifier
    public String getAssetIdentifier() {
        return optString("asset_identifier");
    }

    public String fetchAssetIdentifier(String alt) {
        if (hasAssetIdentifier()) {
            return optString("asset_identifier", alt);
        }
        return alt;
    }

    public Boolean hasAssetIdentifier() {
        return has("asset_identifier");
    }

    public void setAssetIdentifier(String assetIdentifier) {
        put("asset_identifier", assetIdentifier);
    }

    //operation_identifier
    public String fetchOperationIdentifier(String alt) {
        if (hasOperationIdentifier()) {
            return optString("operation_identifier", alt);
        }
        return alt;
    }

    public String getOperationIdentifier() {
        return optString("operation_identifier");
    }

    public Boolean hasOperationIdentifier() {
        return has("operation_identifier");
    }

    public void setOperationIdentifier(String operationIdentifier) {
        put("operation_identifier", operationIdentifier);
    }

    //triggered_by
    public JSONObject fetchTriggeredBy(JSONObject alt) {
        if (hasTriggeredBy()) {
            return optJSONObject("triggered_by", alt);
        }
        return alt;
    }

    public JSONObject getTriggeredBy() {
        return optJSONObject("triggered_by");
    }

    public Boolean hasTriggeredBy() {
        return has("triggered_by");
    }

    public void setTriggeredBy(JSONObject triggeredBy) {
        put("triggered_by", triggeredBy);
    }

    //asset_operation_status_entity
    public JSONObject fetchOperationStatus(JSONObject alt) {
        if (hasOperationStatus()) {
            // The accessors say OperationStatus but the stored key is
            // asset_operation_status_entity; anything reading the raw JSON must use that key.
            return optJSONObject("asset_operation_status_entity", alt);
        }
        return alt;
    }

    public JSONObject getOperationStatus() {
        return optJSONObject("asset_operation_status_entity");
    }

    public Boolean hasOperationStatus() {
        return has("asset_operation_status_entity");
    }

    public void setOperationStatus(JSONObject operationStatus) {
        put("asset_operation_status_entity", operationStatus);
    }

    //asset_operation_source_entity
    public JSONObject fetchSource(JSONObject alt) {
        if (hasSource()) {
            // Source maps to the key asset_operation_source_entity, so the method names and the
            // JSON key differ here as well.
            return optJSONObject("asset_operation_source_entity", alt);
        }
        return alt;
    }

    public JSONObject getSource() {
        return optJSONObject("asset_operation_source_entity");
    }

    public Boolean hasSource() {
        return has("asset_operation_source_entity");
    }

    public void setSource(JSONObject source) {
        put("asset_operation_source_entity", source);
    }

}
