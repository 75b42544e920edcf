/*
 * Writes column values for the AssetSubHistoryMapping table into persistence rows and lists the
 * columns a sub-history diff view selects. Each setter builds an inner AssetSubHistoryMapping
 * parser and calls its setValue on the caller's row. The ID setters and the field-name setter
 * write only when CommonUtil accepts the value. The previous-value, current-value and
 * secondary-key setters write whatever they are given.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public class AssetSubHistoryMappingDO extends CommonDO {
    
    private static AssetSubHistoryMappingDO assetSubHistoryMappingDO = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AssetSubHistoryMappingDO getInstance() {
        if (assetSubHistoryMappingDO == null) {
            assetSubHistoryMappingDO = new AssetSubHistoryMappingDO();
        }
        return assetSubHistoryMappingDO;
    }

    /**
     * Parser tied to the enclosing instance through super(AssetSubHistoryMappingDO.this),
     * reporting AssetSubHistoryMapping as its table name.
     */
    public class AssetSubHistoryMapping<T> extends ParserImpl<T> {
        public AssetSubHistoryMapping() {
            super(AssetSubHistoryMappingDO.this);
        }

        @Override
        public String getTableName() {
            return "AssetSubHistoryMapping";
        }
    }

    @Override
    public Parser getParserInstance() {
        return new AssetSubHistoryMapping();
    }

    /**
     * DataObject Util methods
     */

    public void setMappingID(Long mappingID, Row row) {
        // An ID that fails CommonUtil.isValidLong leaves MAPPINGID in the row untouched.
        if (CommonUtil.isValidLong(mappingID)) {
            new AssetSubHistoryMapping().setValue("MAPPINGID", mappingID, row);
        }
    }

    public void setAssetHistoryDiffID(Object assetHistoryDiffID, Row row) {
        if (CommonUtil.isValid(assetHistoryDiffID)) {
            new AssetSubHistoryMapping().setValue("ASSETHISTORYDIFFID", assetHistoryDiffID, row);
        }
    }

    public void setAssetSubHistoryID(Object assetSubHistoryID, Row row) {
        if (CommonUtil.isValid(assetSubHistoryID)) {
            new AssetSubHistoryMapping().setValue("ASSETSUBHISTORYID", assetSubHistoryID, row);
        }
    }

    private void setFieldName(String fieldName, Row row) {
        if (CommonUtil.isValidString(fieldName)) {
            new AssetSubHistoryMapping().setValue("FIELD_NAME", fieldName, row);
        }
    }

    private void setPreviousValue(String previousValue, Row row) {
        // Unlike the ID setters there is no validity check here, so null or empty text is passed
        // straight to setValue.
        new AssetSubHistoryMapping().setValue("PREV_VALUE", previousValue, row);
    }

    private void setCurrentValue(String currentValue, Row row) {
        new AssetSubHistoryMapping().setValue("CURRENT_VALUE", currentValue, row);
    }

    public void setSecPKValue(Object secPKValue, Row row) {
        new AssetSubHistoryMapping().setValue("SEC_PK_VALUE", secPKValue, row);
    }

    public Row getTempRow(Long mappingID) {
        // The row comes from a fresh parser, and an invalid mapping ID is skipped, so such a call
        // returns a row with no MAPPINGID set.
        Row subHistoryMappingRow = this.getParserInstance().getRow();
        setMappingID(mappingID, subHistoryMappingRow);
        return subHistoryMappingRow;
    }

    public List<Column> getSubHistoryDiffViewColumns() {
        List<Column> columnList = new ArrayList<>();
        columnList.add(new Column("AssetSubHistoryMapping", "MAPPINGID"));
        columnList.add(new Column("AssetSubHistoryMapping", "ASSETHISTORYDIFFID"));
        columnList.add(new Column("AssetSubHistoryMapping", "ASSETSUBHISTORYID"));
        columnList.add(new Column("AssetSubHistoryMapping", "SEC_PK_VALUE"));
        return columnList;
    }
}
