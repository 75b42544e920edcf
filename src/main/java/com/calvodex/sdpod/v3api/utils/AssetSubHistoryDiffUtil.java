/*
 * Builds one AssetSubHistoryDiff row describing a single field's change, links it to its
 * AssetSubHistory row through HISTORYID, adds it to the given DataObject and returns it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.Field;

public class AssetSubHistoryDiffUtil {

    private static AssetSubHistoryDiffUtil assetSubHistoryDiffUtil;

    public static AssetSubHistoryDiffUtil getInstance()
    {
        if (assetSubHistoryDiffUtil == null) {
            assetSubHistoryDiffUtil = new AssetSubHistoryDiffUtil();
        }
        return assetSubHistoryDiffUtil;
    }

    /**
     * Returns null and adds nothing unless field is non-null, tableName is exactly
     * "AssetSubHistoryDiff" and the field has a valid name. historyRow is read as an
     * AssetSubHistory row to obtain the HISTORYID.
     */
    public Row getHistoryDiff(Row historyRow, APIRequest apiRequest, DataObject newDO, Field field, String tableName, Object oldValue, Object newValue) throws Exception {


        if (field != null && CommonUtil.isValidString(tableName)) {

            if("AssetSubHistoryDiff".equals(tableName)) {

                String fieldName = field.getName();

                if(CommonUtil.isValidString(fieldName)) {

                    Row historyDiffRow = new Row(tableName);

                    AssetSubHistoryDiffDO assetSubHistoryDiffDO = AssetSubHistoryDiffDO.getInstance();

                    assetSubHistoryDiffDO.setHistoryID(AssetSubHistoryDO.getInstance().getHistoryID(historyRow), historyDiffRow);
                    assetSubHistoryDiffDO.setColumnName(fieldName, historyDiffRow);
                    assetSubHistoryDiffDO.setTableName(field.getTableName(), historyDiffRow);
                    assetSubHistoryDiffDO.setTableColumnName(field.getColumnName(), historyDiffRow);
                    assetSubHistoryDiffDO.setDisplayName(field.getDisplayKey(), historyDiffRow);
                    assetSubHistoryDiffDO.setFieldDisplayName(field.getDisplayValue(), historyDiffRow);
                    assetSubHistoryDiffDO.setIsDisplayKey(AssetField.isDisplayKey(field),historyDiffRow);

                    // SCHAR fields keep the raw objects in the encrypted columns. Other fields are
                    // converted with CommonUtil.getString into the plain columns. In both cases
                    // the other pair of value columns is left unset.
                    if (AssetField.isSCHARField(field)){
                        assetSubHistoryDiffDO.setCurrentEncryptedValue(newValue, historyDiffRow);
                        assetSubHistoryDiffDO.setPreviousEncryptedValue(oldValue, historyDiffRow);
                    } else {
                        assetSubHistoryDiffDO.setCurrentValue(CommonUtil.getString(newValue), historyDiffRow);
                        assetSubHistoryDiffDO.setPreviousValue(CommonUtil.getString(oldValue), historyDiffRow);
                    }

                    // The row is both added to newDO and returned, so callers can adjust it before
                    // newDO is saved.
                    newDO.addRow(historyDiffRow);
                    return historyDiffRow;
                }

            }
        }

        return null;
    }

}
