package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Adds operation and scan details to AssetSubBean. The fetch methods resolve nested beans. The
 * setNotNull methods write a key only when the value passes CommonUtil.isValid, so a rejected
 * value keeps the earlier one.
 */
public class AssetSubEntityBean extends AssetSubBean {
    private static final Logger LOGGER = Logger.getLogger(AssetSubEntityBean.class.getName());

    /**
     * Fetches OperationDataSourceInfo or Alt
     * @param alt AssetOperationDataSourceInfoBean JSON
     * @return AssetOperationDataSourceInfoBean or Alt
     */
    public AssetOperationDataSourceInfoBean fetchDataSourceInfo(AssetOperationDataSourceInfoBean alt){
        // There are three outcomes. A value that passes isValidEntityBeanObject is returned as is.
        // A value that fails it but passes isValid, and carries a valid "id", gets that id set and
        // is returned. Anything else falls back to alt.
        if (hasDataSourceInfo()){
            AssetOperationDataSourceInfoBean assetOperationDataSourceInfoBean = (AssetOperationDataSourceInfoBean) optJSONObject("operation_data_source_info", alt);
            if (CommonUtil.isValidEntityBeanObject(assetOperationDataSourceInfoBean)){
                return assetOperationDataSourceInfoBean;
            } else if (CommonUtil.isValid(assetOperationDataSourceInfoBean)){
                // null is the alternate, so a missing id is not replaced by any default before the
                // isValidLong check.
                Long dataSourceInfoId = assetOperationDataSourceInfoBean.fetchID(null);
                if (CommonUtil.isValidLong(dataSourceInfoId)){
                    // setId changes the nested object stored under the key, so the update stays in
                    // this bean after the call.
                    assetOperationDataSourceInfoBean.setId(dataSourceInfoId);
                    return assetOperationDataSourceInfoBean;
                }
            }
        }
        return alt;
    }

    /**
     * Returns if instance has operation_data_source_info
     * @return true or false
     */
    public Boolean hasDataSourceInfo(){
        return has("operation_data_source_info");
    }

    /**
     * Fetches OperationTriggerBean or Alt
     * @param alt AssetOperationTriggerBean JSON
     * @return AssetOperationTriggerBean or Alt
     */
    public AssetOperationTriggerBean fetchOperationTriggeredBy(AssetOperationTriggerBean alt){
        if (hasOperationTriggeredBy()){
            // Resolves operation_triggered_by by the same three-way rule as fetchDataSourceInfo.
            AssetOperationTriggerBean assetOperationTriggerBean = (AssetOperationTriggerBean) optJSONObject("operation_triggered_by", alt);
            if (CommonUtil.isValidEntityBeanObject(assetOperationTriggerBean)){
                return assetOperationTriggerBean;
            } else if (CommonUtil.isValid(assetOperationTriggerBean)){
                Long operationTriggerId = assetOperationTriggerBean.fetchID(null);
                if (CommonUtil.isValidLong(operationTriggerId)){
                    assetOperationTriggerBean.setId(operationTriggerId);
                    return assetOperationTriggerBean;
                }
            }
        }
        return alt;
    }

    /**
     * Returns if instance has operation_triggered_by
     * @return true or false
     */
    public Boolean hasOperationTriggeredBy(){
        return has("operation_triggered_by");
    }

    /**
     * Fetches AssetOperationStatusBean or Alt
     * @param alt AssetOperationStatusBean JSON
     * @return AssetOperationStatusBean or Alt
     */
    public AssetOperationStatusBean fetchOperationStatus(AssetOperationStatusBean alt){
        if (hasOperationStatus()){
            // Resolves operation_status by the same three-way rule as fetchDataSourceInfo.
            AssetOperationStatusBean assetOperationStatusBean = (AssetOperationStatusBean) optJSONObject("operation_status", alt);
            if (CommonUtil.isValidEntityBeanObject(assetOperationStatusBean)){
                return assetOperationStatusBean;
            } else if (CommonUtil.isValid(assetOperationStatusBean)){
                Long operationStatusId = assetOperationStatusBean.fetchID(null);
                if (CommonUtil.isValidLong(operationStatusId)){
                    assetOperationStatusBean.setId(operationStatusId);
                    return assetOperationStatusBean;
                }
            }
        }
        return alt;
    }

    /**
     * Returns if instance has operation_status
     * @return true or false
     */
    public Boolean hasOperationStatus(){
        return has("operation_status");
    }

    /**
     * Fetches AssetOperationCodeBean or Alt
     * @param alt AssetOperationCodeBean JSON
     * @return AssetOperationCodeBean or Alt
     */
    public AssetOperationCodeBean fetchOperationStatusCode(AssetOperationCodeBean alt){
        if (hasOperationStatusCode()){
            // Resolves operation_status_code by the same three-way rule as fetchDataSourceInfo.
            AssetOperationCodeBean assetOperationCodeBean = (AssetOperationCodeBean) optJSONObject("operation_status_code", alt);
            if (CommonUtil.isValidEntityBeanObject(assetOperationCodeBean)){
                return assetOperationCodeBean;
            } else if (CommonUtil.isValid(assetOperationCodeBean)){
                Long operationCodeId = assetOperationCodeBean.fetchID(null);
                if (CommonUtil.isValidLong(operationCodeId)){
                    assetOperationCodeBean.setId(operationCodeId);
                    return assetOperationCodeBean;
                }
            }
        }
        return alt;
    }

    /**
     * Returns if instance has operation_status_code
     * @return true or false
     */
    public Boolean hasOperationStatusCode(){
        return has("operation_status_code");
    }

    /**
     * put last_scan_failure_time
     * @param time Long value
     */
    public void setLastScanFailureTime(Long time){
        // The time setters do no validation: null or any Long is passed to put as given.
        put("last_scan_failure_time", time);
    }

    /**
     * put last_scan_success_time
     * @param time Long value
     */
    public void setLastScanSuccessTime(Long time){
        put("last_scan_success_time", time);
    }

    /**
     * put last_scan_time
     * @param time Long value
     */
    public void setLastScanTime(Long time){
        put("last_scan_time", time);
    }

    /**
     * put last_operation_data_source_info
     * @param info AssetOperationDataSourceInfoBean
     */
    public void setNotNullLastDataSourceInfo(JSONObject info){
        // The key is left untouched when info fails isValid, so an earlier value survives.
        if (CommonUtil.isValid(info)){
            put("last_operation_data_source_info",info);
        }
    }

    /**
     * put last_operation_status
     * @param status AssetOperationStatusBean
     */
    public void setNotNullLastOperationStatus(JSONObject status){
        if (CommonUtil.isValid(status)){
            put("last_operation_status", status);
        }
    }

    /**
     * put last_operation_status_code
     * @param code AssetOperationCodeBean
     */
    public void setNotNullLastOperationStatusCode(JSONObject code){
        if (CommonUtil.isValid(code)){
            put("last_operation_status_code", code);
        }
    }

    /**
     * put last_operation_triggered_by
     * @param triggeredBy AssetOperationTriggerBean
     */
    public void setNotNullLastOperationTriggeredBy(EntityBeanObject triggeredBy){
        // This is the only setNotNull method that takes an EntityBeanObject; its siblings take a
        // plain JSONObject.
        if (CommonUtil.isValid(triggeredBy)){
            put("last_operation_triggered_by", triggeredBy);
        }
    }

    /**
     * put last_scan_status
     * @param status AssetOperationStatusBean
     */
    public void setNotNullLastScanStatus(JSONObject status){
        if (CommonUtil.isValid(status)){
            put("last_scan_status", status);
        }
    }

    /**
     * put last_scan_status_code
     * @param statusCode AssetOperationStatusCodeBean
     */
    public void setNotNullLastScanStatusCode(JSONObject statusCode){
        if (CommonUtil.isValid(statusCode)){
            put("last_scan_status_code", statusCode);
        }
    }

    /**
     * put last_scan_triggered_by
     * @param scanTriggeredBy AssetOperationTriggerBean
     */
    public void setNotNullLastScanTriggeredBy(JSONObject scanTriggeredBy){
        if (CommonUtil.isValid(scanTriggeredBy)){
            put("last_scan_triggered_by", scanTriggeredBy);
        }
    }

    /**
     * put last_scan_datasource_info
     * @param scanDataSourceInfo AssetOperationDataSourceInfoBean
     */
    public void setNotNullLastScanDataSourceInfo(JSONObject scanDataSourceInfo){
        if (CommonUtil.isValid(scanDataSourceInfo)){
            put("last_scan_datasource_info", scanDataSourceInfo);
        }
    }

    /**
     * put last_scan_success_triggered_by
     * @param scanTriggeredBy AssetOperationTriggerBean
     */
    public void setNotNullLastScanSuccessTriggeredBy(JSONObject scanTriggeredBy){
        if (CommonUtil.isValid(scanTriggeredBy)){
            put("last_scan_success_triggered_by", scanTriggeredBy);
        }
    }

    /**
     * put last_scan_success_datasource_info
     * @param scanDataSourceInfo AssetOperationDataSourceInfoBean
     */
    public void setNotNullLastScanSuccessDataSourceInfo(JSONObject scanDataSourceInfo){
        if (CommonUtil.isValid(scanDataSourceInfo)){
            put("last_scan_success_datasource_info", scanDataSourceInfo);
        }
    }

    /**
     * Sets last modified source
     * @param source source
     */
    public void setLastModifiedSource(JSONObject source){
        // Written without any check, unlike the setNotNull methods.
        put("last_modified_source", source);
    }

    /**
     * Sets last scan history description
     * @param historyDescription Description
     */
    public void setLastScanHistoryDescription(String historyDescription){
        // This writes unconditionally. setNotNullLastScanHistoryDescription writes the same key
        // only when the value passes isValidString.
        put("last_scan_history_description", historyDescription);
    }

    /**
     * Checks for the value to be not null and then adds to the bean
     * @param historyDescription Description
     */
    public void setNotNullLastScanHistoryDescription(String historyDescription){
        // Uses isValidString, whereas setNotNullHistoryDescription checks its value with the more
        // general isValid.
        if(CommonUtil.isValidString(historyDescription)){
            put("last_scan_history_description", historyDescription);
        }
    }

    /**
     * Method to fetch History Description
     * @param alt Alternate value
     * @return History Description  string
     */
    public String fetchHistoryDescription(String alt){
        // Reads history_description, which is a separate key from last_scan_history_description.
        if (hasHistoryDescription()){
            return optString("history_description",alt);
        }
        return alt;
    }

    /**
     * Method to check for History Description Key
     * @return boolean value of presence of History Description key in bean
     */
    public Boolean hasHistoryDescription(){
        return has("history_description");
    }

    /**
     * Method to set History Description
     */
    public void setHistoryDescription(String description){
        put("history_description",description);
    }

    /**
     * checks the for the not nullity of the value and then sets the value to key
     * @param historyDescription Description
     */
    public void setNotNullHistoryDescription(String historyDescription){
        if (CommonUtil.isValid(historyDescription)){
            put("history_description", historyDescription);
        }
    }
}
