/*
 * Column accessors for AssetSubHistoryDiff rows, each recording one field's old and new value
 * within a sub-history entry. A lazily created singleton supplies an inner parser bound to the
 * table. Every setter creates a fresh parser and writes one column without validation, so nulls
 * are stored as given. getSubHistoryDiffViewColumns lists the columns to select when reading diffs
 * back.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public class AssetSubHistoryDiffDO extends CommonDO {
    private static AssetSubHistoryDiffDO assetSubHistoryDiffDO;

    /**
     * Lazily creates the single DO on the first call.
     */
    public static AssetSubHistoryDiffDO getInstance(){
        if (assetSubHistoryDiffDO == null) {
            assetSubHistoryDiffDO = new AssetSubHistoryDiffDO();
        }
        return assetSubHistoryDiffDO;
    }

    public class AssetSubHistoryDiff <T> extends ParserImpl<T>{
        public AssetSubHistoryDiff() {
            super(AssetSubHistoryDiffDO.this);
        }

        @Override
        public String getTableName() {
            return "AssetSubHistoryDiff";
        }
    }

    @Override
    public Parser getParserInstance() { return new AssetSubHistoryDiff<>(); }

    /**
     * Stores whatever id it is given, including null from getHistoryID when no history row exists.
     */
    public void setHistoryID(Object historyId, Row row) throws DataAccessException {
        new AssetSubHistoryDiff<>().setValue("HISTORYID", historyId, row);
    }

    public void setTableName(String tableName, Row row) {
        new AssetSubHistoryDiff<>().setValue("TABLE_NAME", tableName, row);
    }

    public void setTableColumnName(String tableColumnName, Row row) {
        new AssetSubHistoryDiff<>().setValue("TABLE_COLUMN_NAME", tableColumnName, row);
    }

    public void setColumnName(String columnName, Row row) {
        new AssetSubHistoryDiff<>().setValue("COLUMNNAME", columnName, row);
    }

    public void setDisplayName(String displayName, Row row) {
        new AssetSubHistoryDiff<>().setValue("DISPLAY_NAME", displayName, row);
    }

    public void setIsDisplayKey(Boolean isDisplayKey, Row row) {
        new AssetSubHistoryDiff<>().setValue("IS_DISPLAY_KEY", isDisplayKey, row);
    }

    public void setFieldDisplayName(String fieldDisplayName, Row row) {
        new AssetSubHistoryDiff<>().setValue("FIELD_DISPLAY_NAME", fieldDisplayName, row);
    }

    /**
     * The encrypted value columns take raw objects, while the plain value columns take strings.
     * AssetSubHistoryDiffUtil fills only one of these pairs per field.
     */
    public void setCurrentEncryptedValue(Object currentEncryptedValue, Row row) {
        new AssetSubHistoryDiff<>().setValue("CURRENT_ENCRYPTED_VALUE", currentEncryptedValue, row);
    }

    public void setCurrentValue(String currentValue, Row row) {
        new AssetSubHistoryDiff<>().setValue("CURRENT_VALUE", currentValue, row);
    }

    public void setPreviousValue(String previousValue, Row row) {
        new AssetSubHistoryDiff<>().setValue("PREV_VALUE", previousValue, row);
    }

    public void setPreviousEncryptedValue(Object previousEncryptedValue, Row row) {
        new AssetSubHistoryDiff<>().setValue("PREV_ENCRYPTED_VALUE", previousEncryptedValue, row);
    }

    /**
     * Builds a new list on each call with seven columns in a fixed order. It leaves out
     * TABLE_NAME, TABLE_COLUMN_NAME, DISPLAY_NAME and both encrypted value columns.
     */
    public List<Column> getSubHistoryDiffViewColumns() {
        List<Column> columnList = new ArrayList<>();
        columnList.add(new Column("AssetSubHistoryDiff", "DIFF_ID"));
        columnList.add(new Column("AssetSubHistoryDiff", "HISTORYID"));
        columnList.add(new Column("AssetSubHistoryDiff", "COLUMNNAME"));
        columnList.add(new Column("AssetSubHistoryDiff", "PREV_VALUE"));
        columnList.add(new Column("AssetSubHistoryDiff", "CURRENT_VALUE"));
        columnList.add(new Column("AssetSubHistoryDiff", "FIELD_DISPLAY_NAME"));
        columnList.add(new Column("AssetSubHistoryDiff", "IS_DISPLAY_KEY"));
        return columnList;
    }

}
