/*
 * Writes columns of the AssetHistoryDiff table, reads its DIFFID column and builds query
 * conditions on its COLUMNNAME column, all through one lazily created instance. Each accessor
 * creates a fresh AssetHistoryDiff parser, which only names the table, and forwards a column name
 * and value to it. Unlike the AssetHistory setters, none of these setters checks its value first,
 * so null is passed straight to setValue.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetHistoryDiffDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(AssetHistoryDiffDO.class.getName());
    private static AssetHistoryDiffDO util = null;

    public static AssetHistoryDiffDO getInstance() {
        if(util == null) {
            // If construction throws, the error is logged at SEVERE and null is returned. util
            // then stays null, so the next call tries construction again.
            try {
                if(util == null) {
                    util = new AssetHistoryDiffDO();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Instance cannot be created",e);
            }
        }
        return util;
    }

    public class AssetHistoryDiff<T> extends ParserImpl<T> {

        @Override
        public String getTableName() {
            return "AssetHistoryDiff";
        }
    }

    @Override
    public Parser getParserInstance() {
        return new AssetHistoryDiff();
    }

    /*   AssetHistoryDiff Set Methods Start   */
    public void setHistoryId(Object historyId, Row row) throws DataAccessException {
        // historyId is typed Object and is written as given, without the validity check that the
        // AssetHistory setters apply.
        new AssetHistoryDiff().setValue("HISTORYID", historyId, row);
    }

    public void setGroupId(Long groupId, Row row) throws DataAccessException {
        new AssetHistoryDiff().setValue("GROUP_ID", groupId, row);
    }

    public void setTableName(String tableName, Row row) {
        new AssetHistoryDiff().setValue("TABLE_NAME", tableName, row);
    }

    public void setTableColumnName(String tableColumnName, Row row) {
        new AssetHistoryDiff().setValue("TABLE_COLUMN_NAME", tableColumnName, row);
    }

    public void setColumnName(String columnName, Row row) {
        new AssetHistoryDiff().setValue("COLUMNNAME", columnName, row);
    }

    public void setDisplayName(String displayName, Row row) {
        new AssetHistoryDiff().setValue("DISPLAY_NAME", displayName, row);
    }

    public void setFieldDisplayName(String fieldDisplayName, Row row) {
        new AssetHistoryDiff().setValue("FIELD_DISPLAY_NAME", fieldDisplayName, row);
    }

    public void setIsDisplayKey(Boolean isDisplayKey, Row row) {
        new AssetHistoryDiff().setValue("IS_DISPLAY_KEY", isDisplayKey, row);
    }

    /**
     * The encrypted setters take Object while the plain current and previous setters take String,
     * so each pair fills separate columns through separate calls.
     */
    public void setCurrentEncryptedValue(Object currentEncryptedValue, Row row) {
        new AssetHistoryDiff().setValue("CURRENT_ENCRYPTED_VALUE", currentEncryptedValue, row);
    }

    public void setCurrentValue(String currentValue, Row row) {
        new AssetHistoryDiff().setValue("CURRENT_VALUE", currentValue, row);
    }

    public void setPreviousValue(String previousValue, Row row) {
        new AssetHistoryDiff().setValue("PREV_VALUE", previousValue, row);
    }

    public void setPreviousEncryptedValue(Object previousEncryptedValue, Row row) {
        new AssetHistoryDiff().setValue("PREV_ENCRYPTED_VALUE", previousEncryptedValue, row);
    }

    public void setOperation(String operation, Row row) {
        new AssetHistoryDiff().setValue("OPERATION", operation, row);
    }
    /*   AssetHistoryDiff Set Methods End   */

    /*   AssetHistoryDiff Get Methods Start   */
    public Long getHistoryDiffID(Row historyDiffRow) throws DataAccessException {
        // DIFFID is only read here; no setter in this class writes it.
        return (Long) new AssetHistoryDiff().getValue("DIFFID", historyDiffRow);
    }
    /*   AssetHistoryDiff Get Methods End   */

    /*   AssetHistoryDiff Criteria Methods Start   */
    public Criteria getNameCriteria(int comparator, Object name) {
        // A null name yields a null Criteria rather than an exception, so a caller combining
        // criteria must allow for null.
        Criteria criteria = null;
        if (name != null) {
            // The condition targets COLUMNNAME, the column that setColumnName writes, and uses the
            // comparator passed in unchanged.
            criteria = new Criteria(Column.getColumn("AssetHistoryDiff", "COLUMNNAME"), name, comparator);
        }
        return criteria;
    }

    public Criteria getNameCriteria(String[] names) {
        // Forwards the whole array as the value with the fixed comparator 8. A null array reaches
        // the null check in the other overload and yields null.
        return getNameCriteria(8, names);
    }
    /*   AssetHistoryDiff Criteria Methods End   */
}
