/*
 * Reads and writes columns of AssetSubHistory rows. A lazily created singleton DO supplies an
 * inner parser bound to the table name. Each setter creates a fresh parser to write one column on
 * a row the caller supplies, and getTempRow builds a new row with its history id already set.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class AssetSubHistoryDO extends CommonDO {
    private static AssetSubHistoryDO assetSubHistoryDO;

    /**
     * Lazily creates the single DO on the first call.
     */
    public static AssetSubHistoryDO getInstance(){
        if(assetSubHistoryDO == null) {
            assetSubHistoryDO = new AssetSubHistoryDO();
        }
        return assetSubHistoryDO;
    }

    public class AssetSubHistory <T> extends ParserImpl<T>{
        public AssetSubHistory() {
            super(AssetSubHistoryDO.this);
        }

        @Override
        public String getTableName() {
            return "AssetSubHistory";
        }
    }

    @Override
    public Parser getParserInstance() { return new AssetSubHistory<>(); }

    /**
     * Skips the write when the id fails isValidLong, leaving the row's HISTORYID as it was.
     */
    public void setHistoryID(Long historyID, Row row) {
        if (CommonUtil.isValidLong(historyID)) {
            new AssetSubHistory<>().setValue("HISTORYID", historyID, row);
        }
    }

    /**
     * Writes unconditionally, so a null resource id is stored as given.
     */
    public void setResourceId(Object resourceId, Row row) {
        new AssetSubHistory<>().setValue("SUBRESOURCEID", resourceId, row);
    }

    /**
     * Skips the write when the time fails isValidLong.
     */
    public void setOperationTime(Long operationTime, Row row) {
        if (CommonUtil.isValidLong(operationTime)) {
            new AssetSubHistory<>().setValue("OPERATIONTIME", operationTime, row);
        }
    }

    /**
     * Skips the write when the operation fails isValidString. The description and owner setters
     * below write without a check.
     */
    private void setOperation(String operation, Row row) {
        if (CommonUtil.isValidString(operation)){
            new AssetSubHistory<>().setValue("OPERATION", operation, row);
        }
    }

    private void setDescription(String description, Row row) {
        new AssetSubHistory<>().setValue("DESCRIPTION", description, row);
    }

    private void setOperationOwner(Long operationOwner, Row row) {
        new AssetSubHistory<>().setValue("OPERATIONOWNERID", operationOwner, row);
    }

    /**
     * Returns a fresh row from the parser with only HISTORYID set, and only if the id is valid.
     */
    public Row getTempRow(Long subHistoryID) {
        Row subHistoryRow = getParserInstance().getRow();
        setHistoryID(subHistoryID, subHistoryRow);
        return subHistoryRow;
    }

    public Object getHistoryID(Row historyRow) throws DataAccessException {
        return new AssetSubHistory<>().getValue("HISTORYID", historyRow);
    }

    /**
     * Reads HISTORYID from the first AssetSubHistory row only, and returns null when the table is
     * absent from the DataObject.
     */
    public Object getHistoryID(DataObject dataObject) throws DataAccessException {
        if (dataObject.containsTable("AssetSubHistory")) {
            Row historyRow = dataObject.getFirstRow("AssetSubHistory");
            return AssetSubHistoryDO.getInstance().getHistoryID(historyRow);
        }
        return null;
    }

}
