/*
 * Reads and writes columns of the AssetHistory table through typed methods that share one lazily
 * created instance. Each method creates a fresh AssetHistory parser, which only names the table,
 * and passes it a column name together with a value and Row to write, or a Row or DataObject to
 * read. Every setter except setResourceID writes only when its value passes a CommonUtil check,
 * and every getter casts the parser's result to Long.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class AssetHistoryDO extends CommonDO {

    /**
     * Created on the first call to getInstance and returned again by later calls.
     */
    private static AssetHistoryDO assetHistoryDO = null;

    public static AssetHistoryDO getInstance() {
        if(assetHistoryDO == null) {
            assetHistoryDO = new AssetHistoryDO();
        }

        return assetHistoryDO;
    }

    /**
     * AssetHistory is a non-static inner class, so each new AssetHistory() in the methods below is
     * implicitly bound to this enclosing instance.
     */
    public class AssetHistory<T> extends ParserImpl<T> {

        @Override
        public String getTableName() {
            return "AssetHistory";
        }
    }

    /**
     * A new parser is returned on each call, so callers do not share parser state.
     */
    @Override
    public Parser getParserInstance() {
        return new AssetHistory();
    }

    /*   AssetHistory Set Methods Start   */
    public void setHistoryID(Long historyID, Row row) throws DataAccessException {
        // If the check rejects the id, nothing is written and the row keeps whatever HISTORYID
        // value it already had.
        if(CommonUtil.isValidLong(historyID)){
            new AssetHistory().setValue("HISTORYID", historyID, row);
        }
    }

    public void setResourceID(Object resourceId,Row row) {
        // Unlike the other setters, this one writes its value without a validity check, and the
        // value may be any Object, including null.
        new AssetHistory().setValue("RESOURCEID", resourceId, row);
    }

    public void setGroupID(Long groupID, Row row) throws DataAccessException{
        if(CommonUtil.isValidLong(groupID)){
            new AssetHistory().setValue("GROUP_ID", groupID, row);
        }
    }

    public void setOperationTime(Long operationTime, Row row) {
        if(CommonUtil.isValidLong(operationTime)){
            new AssetHistory().setValue("OPERATIONTIME", operationTime, row);
        }
    }

    public void setOperation(String operation, Row row) {
        if(CommonUtil.isValidString(operation)){
            new AssetHistory().setValue("OPERATION", operation, row);
        }
    }

    public void setDescription(String description, Row row) {
        if(CommonUtil.isValidString(description)){
            new AssetHistory().setValue("DESCRIPTION", description, row);
        }
    }

    public void setOperationOwner(Long operationOwner, Row row) {
        if(CommonUtil.isValidLong(operationOwner)){
            new AssetHistory().setValue("OPERATIONOWNERID", operationOwner, row);
        }
    }

    public void setFilterType(Long filterType, Row row) {
        if(CommonUtil.isValidLong(filterType)){
            new AssetHistory().setValue("FILTER_TYPE", filterType, row);
        }
    }

    public void setEntityID(Long entityID, Row row) {
        if(CommonUtil.isValidLong(entityID)){
            new AssetHistory().setValue("ENTITY_ID", entityID, row);
        }
    }
    /*   AssetHistory Set Methods End   */

    /*   AssetHistory Get Methods Start   */
    public Long getHistoryID(DataObject dataObject) throws DataAccessException {
        // The cast throws ClassCastException if the stored value is not a Long, while a null value
        // passes the cast and is returned as null.
        return (Long) new AssetHistory().getValue("HISTORYID", dataObject);
    }

    public Long getHistoryID(Row historyRow) throws DataAccessException {
        return (Long) new AssetHistory().getValue("HISTORYID", historyRow);
    }

    public Long getGroupID(DataObject dataObject) throws DataAccessException{
        return (Long) new AssetHistory().getValue("GROUP_ID", dataObject);
    }

    public Long getGroupID(Row historyRow) throws DataAccessException{
        return (Long) new AssetHistory().getValue("GROUP_ID", historyRow);
    }

    public Long getResourceID(DataObject dataObject) throws DataAccessException {
        return (Long) new AssetHistory().getValue("RESOURCEID", dataObject);
    }
    /*   AssetHistory Get Methods End   */


}
