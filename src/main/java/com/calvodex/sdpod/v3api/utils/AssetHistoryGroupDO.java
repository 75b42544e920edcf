/*
 * Writes values into AssetHistoryGroup table rows, with one setter per column. Each setter builds
 * a new AssetHistoryGroup parser bound to this object. It then calls setValue with the column
 * name, the value and the caller's row. getParserInstance hands other code the same parser type,
 * and one shared instance is handed out by getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.Row;

public class AssetHistoryGroupDO extends CommonDO {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static AssetHistoryGroupDO assetHistoryDO = null;

    public static AssetHistoryGroupDO getInstance() {
        if (assetHistoryDO == null) {
            assetHistoryDO = new AssetHistoryGroupDO();
        }
        return assetHistoryDO;
    }

    /**
     * Declared as an inner class so that each parser is built with the enclosing
     * AssetHistoryGroupDO. getTableName fixes the table to AssetHistoryGroup for every column set
     * through it.
     */
    public class AssetHistoryGroup<T> extends ParserImpl<T> {

        public AssetHistoryGroup() {
            super(AssetHistoryGroupDO.this);
        }

        public String getTableName() {
            return "AssetHistoryGroup";
        }
    }

    @Override
    public Parser getParserInstance() {
        return new AssetHistoryGroup<>();
    }

    /**
     * This is the only setter that filters its input. A value that CommonUtil.isValid rejects
     * leaves the row untouched, while each other setter passes its value to setValue as given,
     * null included.
     */
    public void setResourceId(Object resourceId, Row row) {
        if (CommonUtil.isValid(resourceId)) {
            new AssetHistoryGroup<>().setValue("RESOURCEID", resourceId, row);
        }
    }

    public void setOperationTime(Long operationTime, Row row) {
        new AssetHistoryGroup<>().setValue("OPERATIONTIME", operationTime, row);
    }

    public void setOperation(String operation, Row row) {
        new AssetHistoryGroup<>().setValue("OPERATION", operation, row);
    }

    public void setDescription(String description, Row row) {
        new AssetHistoryGroup<>().setValue("DESCRIPTION", description, row);
    }

    public void setSource(Long source, Row row) {
        new AssetHistoryGroup<>().setValue("SOURCE", source, row);
    }

    public void setOperationOwner(Long operationOwner, Row row) {
        new AssetHistoryGroup<>().setValue("OPERATIONOWNERID", operationOwner, row);
    }

    public void setStatus(Long status, Row row) {
        new AssetHistoryGroup<>().setValue("STATUS", status, row);
    }

    public void setAssetIdentifier(String resourceIdentifier, Row row) {
        new AssetHistoryGroup<>().setValue("ASSET_IDENTIFIER", resourceIdentifier, row);
    }

    public void setOperationIdentifier(String operationIdentifier, Row row) {
        new AssetHistoryGroup<>().setValue("OPERATION_IDENTIFIER", operationIdentifier, row);
    }

    public void setTriggeredBy(Long triggeredBy, Row row) {
        new AssetHistoryGroup<>().setValue("TRIGGERED_BY", triggeredBy, row);
    }

    public void setEntityID(Long entityID, Row row) {
        new AssetHistoryGroup<>().setValue("ENTITY_ID", entityID, row);
    }

    public void setDataSourceInfo(Long dataSourceInfo, Row row) {
        new AssetHistoryGroup<>().setValue("DATASOURCE_INFO_ID", dataSourceInfo, row);
    }

    public void setOperationCode(Long operationCode, Row row) {
        new AssetHistoryGroup<>().setValue("OPERATION_CODE", operationCode, row);
    }
}
