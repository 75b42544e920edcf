/*
 * Records and presents asset change history. getAssetHistoryDiff turns one field change into an
 * AssetHistoryDiff row, links it to a parent history row and adds it to the caller's DataObject.
 * The other methods decide which entities and fields get diff rows, read a secondary key value
 * from a bean, prefix a diff's display name with its parent's name, and pick a localized operation
 * label. Localized texts come from the ApiInterface implementation that ApiInterfaceUtil returns,
 * and one shared instance is handed out by getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetHistoryDiffUtil {


    protected static final Logger LOGGER = Logger.getLogger(AssetHistoryDiffUtil.class.getName());

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static AssetHistoryDiffUtil assetHistoryDiffUtil = null;

    public static AssetHistoryDiffUtil getInstance() {
        if (assetHistoryDiffUtil == null) {
            assetHistoryDiffUtil = new AssetHistoryDiffUtil();
        }
        return assetHistoryDiffUtil;
    }

    /**
     * Builds a row only when field is non-null, tableName is exactly AssetHistoryDiff and the
     * field name passes isValidString. In every other case nothing is added to newDO and null is
     * returned. Both the history ID and the group ID are read from historyRow, so the diff row
     * links to whatever IDs that row holds at call time.
     */
    public Row getAssetHistoryDiff(Row historyRow, APIRequest apiRequest, DataObject newDO, Field field, String tableName, Object oldValue, Object newValue) throws DataAccessException {
        if (field != null && CommonUtil.isValidString(tableName) && "AssetHistoryDiff".equals(tableName)) {
            String fieldName = field.getName();
            if (CommonUtil.isValidString(fieldName)) {
                Row historyDiffRow = new Row("AssetHistoryDiff");
                AssetHistoryDiffDO assetHistoryDiffDO = AssetHistoryDiffDO.getInstance();
                AssetHistoryDO assetHistoryDO = AssetHistoryDO.getInstance();
                Long historyID = assetHistoryDO.getHistoryID(historyRow);
                assetHistoryDiffDO.setHistoryId(historyID, historyDiffRow);
                assetHistoryDiffDO.setColumnName(fieldName, historyDiffRow);
                String fieldTableName = field.getTableName();
                assetHistoryDiffDO.setTableName(fieldTableName, historyDiffRow);
                String columnName = field.getColumnName();
                assetHistoryDiffDO.setTableColumnName(columnName, historyDiffRow);
                String displayKey = field.getDisplayKey();
                assetHistoryDiffDO.setDisplayName(displayKey, historyDiffRow);
                String displayValue = field.getDisplayValue();
                assetHistoryDiffDO.setFieldDisplayName(displayValue, historyDiffRow);
                Boolean displayKey1 = AssetField.isDisplayKey(field);
                assetHistoryDiffDO.setIsDisplayKey(displayKey1, historyDiffRow);
                // SCHAR fields keep the raw new and old objects in the encrypted-value columns.
                // Every other field stores them as strings from CommonUtil.getString in the plain
                // value columns. A diff row therefore fills only one of the two column pairs.
                if (AssetField.isSCHARField(field)) {
                    assetHistoryDiffDO.setCurrentEncryptedValue(newValue, historyDiffRow);
                    assetHistoryDiffDO.setPreviousEncryptedValue(oldValue, historyDiffRow);
                } else {
                    String currentValue = CommonUtil.getString(newValue);
                    assetHistoryDiffDO.setCurrentValue(currentValue, historyDiffRow);
                    String previousValue = CommonUtil.getString(oldValue);
                    assetHistoryDiffDO.setPreviousValue(previousValue, historyDiffRow);
                }
                // The operation is taken from the API request through AssetHistoryUtil, not
                // inferred from oldValue or newValue.
                String operation = AssetHistoryUtil.getInstance().getOperation(apiRequest);
                assetHistoryDiffDO.setOperation(operation, historyDiffRow);
                Long groupID = assetHistoryDO.getGroupID(historyRow);
                assetHistoryDiffDO.setGroupId(groupID, historyDiffRow);
                // The same row object is both added to newDO and returned to the caller.
                newDO.addRow(historyDiffRow);
                return historyDiffRow;
            }
        }
        return null;
    }

    /**
     * Looks up the secondary-key name for the field in AssetConstant.SECONDARY_PK, then reads that
     * key from the bean. A JSONObject value yields its name entry, and any other value that
     * CommonUtil.isValid accepts is converted by the field's FieldType. A null bean or a rejected
     * value gives null. field must be non-null whenever beanObject is.
     */
    public Object getSecPkValueFromBean(EntityBeanObject beanObject, Field field) throws Exception {
        Object result = null;
        if (beanObject != null) {
            String fieldName = field.getName();
            String secPK = AssetConstant.SECONDARY_PK.getProperty(fieldName);
            Object secondaryObject = beanObject.opt(secPK);
            if (secondaryObject instanceof JSONObject) {
                result = ((JSONObject) secondaryObject).opt("name");
            } else if (CommonUtil.isValid(secondaryObject)) {
                FieldType fieldType = field.getFieldType();
                result = fieldType.valueOf(field, secondaryObject);
            }
        }
        return result;
    }

    /**
     * Returns true when the module is a sub form or a sub entity, or when the entity name is in
     * HISTORY_NEEDED_SUBENTITIES. In every case the name must also be absent from
     * ASSET_SUB_SKIP_LIST. A null moduleDetail always gives false.
     */
    public boolean isSubHistoryDiff(SDModule moduleDetail, Entity entity) {
        if(moduleDetail != null){
            CustomModuleConstants.CustomEntityType customEntityType = moduleDetail.getCustomEntityType();
            if((CustomModuleConstants.CustomEntityType.SUB_FORM == customEntityType || CustomModuleConstants.CustomEntityType.SUB_ENTITY == customEntityType || SoftwareAPIConstants.HISTORY_NEEDED_SUBENTITIES.contains(entity.getName())) && !AssetHistoryConstant.ASSET_SUB_SKIP_LIST.contains(entity.getName())){
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a template API name to its own diff field set. For example, asset_router returns
     * ROUTER_HISTORY_DIFF_FIELDS. A name that is invalid or not listed falls back to
     * ASSET_HISTORY_DIFF_FIELDS. The constant set itself is returned, not a copy.
     */
    public Set<String> getHistoryDiffFields(String templateApiName) {
        Set<String> list = AssetHistoryConstant.ASSET_HISTORY_DIFF_FIELDS;
        if (CommonUtil.isValidString(templateApiName)) {
            switch (templateApiName) {
                case "asset_computer":
                    list = AssetHistoryConstant.COMPUTER_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_firewall":
                    list = AssetHistoryConstant.FIREWALL_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_cisco_ip_phone":
                    list = AssetHistoryConstant.CISCO_IP_PHONE_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_ips":
                    list = AssetHistoryConstant.IPS_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_mobile_device":
                    list = AssetHistoryConstant.MOBILE_DEVICE_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_ntp":
                    list = AssetHistoryConstant.NTP_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_printer":
                    list = AssetHistoryConstant.PRINTER_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_rack":
                    list = AssetHistoryConstant.RACK_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_router":
                    list = AssetHistoryConstant.ROUTER_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_storage_device":
                    list = AssetHistoryConstant.STORAGE_DEVICE_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_switch":
                    list = AssetHistoryConstant.SWITCH_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_ups":
                    list = AssetHistoryConstant.UPS_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_video_encoder":
                    list = AssetHistoryConstant.VIDEO_ENCODER_HISTORY_DIFF_FIELDS;
                    break;
                default:
                    list = AssetHistoryConstant.ASSET_HISTORY_DIFF_FIELDS;
                    break;
            }
        }
        return list;
    }

    /**
     * First, when display_name is absent and diffRow is given, fills it with the localized
     * FIELD_DISPLAY_NAME of the row. It then prefixes the parent name. Example: parent Processors,
     * secPKValue Core1 and display name Speed give "(Processors-Core1) Speed". A secPKValue that
     * isValidString rejects gives "(Processors) Speed". If display_name is still missing at the
     * getString step, JSONObject.getString throws. diffObject is changed in place and then
     * returned.
     */
    public JSONObject appendParentDisplayName(Row diffRow, JSONObject diffObject, String parentFieldDisplayName, String secPKValue) {
        if (diffObject.has("field") && diffObject.get("field") instanceof JSONObject) {
            JSONObject fieldObject = diffObject.getJSONObject("field");
            if (diffRow != null && CommonUtil.isValidJSONObject(fieldObject) && !fieldObject.has("display_name")) {
                String fieldDisplayName = diffRow.getString("FIELD_DISPLAY_NAME");
                ApiInterface apiInterfaceImpl = ApiInterfaceUtil.getApiInterfaceImpl();
                String i18nFieldDisplayName = apiInterfaceImpl.getI18nMsg(fieldDisplayName);
                fieldObject.put("display_name", i18nFieldDisplayName);
            }
            String displayName = fieldObject.getString("display_name");
            if (CommonUtil.isValidString(secPKValue)) {
                fieldObject.put("display_name", "(" + parentFieldDisplayName + "-" + secPKValue + ") " + displayName);
            } else {
                fieldObject.put("display_name", "(" + parentFieldDisplayName + ") " + displayName);
            }
        }
        return diffObject;
    }

    /**
     * For any entity name containing "software", add and delete get the installed and uninstalled
     * inventory labels. Other entities get the generic added and deleted labels. Every other
     * operation, null included, gets the updated label. entityName must be non-null.
     */
    public String getOperationName(String operation,String entityName){
        String i18nOperationName = getAssetHistoryUpdatedMessage();
        if(entityName.contains("software")) {
            if ("add".equals(operation)) {
                i18nOperationName = getAssetHistorySoftwareAddedMessage();
            } else if ("delete".equals(operation)) {
                i18nOperationName = getAssetHistorySoftwareDeletedMessage();
            }
        } else {
            if ("add".equals(operation)) {
                i18nOperationName = getAssetHistoryAddedMessage();
            } else if ("delete".equals(operation)) {
                i18nOperationName = getAssetHistoryDeletedMessage();
            }
        }
        return i18nOperationName;
    }

    /**
     * Each of these helpers fetches the ApiInterface implementation again and returns the
     * localized text for one fixed message key.
     */
    private String getAssetHistoryDeletedMessage() {
        ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
        return apiInterface.getI18nMsg("asset.history.deleted");
    }

    private String getAssetHistoryUpdatedMessage(){
        ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
        return apiInterface.getI18nMsg("sdp.requests.history.updated");
    }

    private String getAssetHistoryAddedMessage() {
        ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
        return apiInterface.getI18nMsg("sdp.history.added");
    }

    private String getAssetHistorySoftwareDeletedMessage(){
        ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
        return apiInterface.getI18nMsg("sdp.inventory.software.listView.uninstalled");
    }

    private String getAssetHistorySoftwareAddedMessage(){
        ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
        return apiInterface.getI18nMsg("sdp.inventory.software.listView.installed");
    }
}
