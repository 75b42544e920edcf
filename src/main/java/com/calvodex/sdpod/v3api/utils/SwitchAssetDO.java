/*
 * Gives the SwitchAsset table a single shared helper that filters on RESOURCEID and moves that
 * column's value in and out of rows and data objects. Every read or write goes through a
 * short-lived SwitchAsset parser built on the shared instance. Any criteria built here use the
 * same table and column the parser reports, so the two stay in step. Rejected input gives null, so
 * callers must check for it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SwitchAssetDO extends CommonDO {
    private static final Logger LOGGER = Logger.getLogger(SwitchAssetDO.class.getName());
    private static SwitchAssetDO util = null;

    /**
     * A constructor failure is only logged, so this can return null. Later calls retry the
     * creation.
     */
    public static synchronized SwitchAssetDO getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new SwitchAssetDO();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    public class SwitchAsset<T> extends CommonDO.ParserImpl<T> {
        public SwitchAsset() {
            super(SwitchAssetDO.this);
        }

        /**
         * Must match the table name in every Column.getColumn call below, since criteria and
         * values both refer to this one table.
         */
        public String getTableName() {
            return "SwitchAsset";
        }
    }

    public CommonDO.Parser getParserInstance() {
        return new SwitchAsset();
    }

    public Criteria getCriteria(Long resourceID) {
        Criteria criteria = null;
        // Null comes back for any id that CommonUtil.isValidLong does not accept.
        if (CommonUtil.isValidLong(resourceID)) {
            criteria = new Criteria(Column.getColumn("SwitchAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }

        return criteria;
    }

    public Criteria getCriteria(UniqueValueHolder resourceID) {
        Criteria criteria = null;
        if (resourceID != null) {
            criteria = new Criteria(Column.getColumn("SwitchAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }

        return criteria;
    }

    public Criteria getCriteria(Object resourceID) {
        // Because the parameter is typed Object, a Collection passed here is not sent to the
        // collection overload. It goes through CommonUtil.getLong instead.
        return resourceID instanceof UniqueValueHolder ? this.getCriteria((UniqueValueHolder)resourceID) : this.getCriteria(CommonUtil.getLong(resourceID));
    }

    public Criteria getCriteria(Collection<Long> resourceIDs) {
        Criteria criteria = null;
        if (CommonUtil.isValidCollection(resourceIDs)) {
            // Above 5000 ids the method logs at FINE and returns null instead of building an IN
            // list. For example, 6000 ids give null and 4000 give a criteria.
            if (5000 < resourceIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }

            // The ids are copied into a Long array sized to the collection, which is the value
            // passed with the IN operator.
            criteria = new Criteria(Column.getColumn("SwitchAsset", "RESOURCEID"), resourceIDs.toArray(new Long[resourceIDs.size()]), QueryConstants.IN);
        }

        return criteria;
    }

    public Criteria getNullCriteria() {
        // Unlike the other builders, this always returns a criteria: an EQUAL comparison of
        // RESOURCEID against null.
        return new Criteria(Column.getColumn("SwitchAsset", "RESOURCEID"), null, QueryConstants.EQUAL);
    }

    public <T> T getResourceID(Row row) throws DataAccessException {
        return (T) new SwitchAsset().getValue("RESOURCEID", row);
    }

    public <T> T getResourceID(DataObject dataObject) throws DataAccessException {
        return (T) new SwitchAsset().getValue("RESOURCEID", dataObject);
    }

    /**
     * Writes the id through a new parser. The value is passed as an Object, so no Long conversion
     * happens here.
     */
    public void setResourceID(Object resourceID, Row row) throws DataAccessException {
        (new SwitchAsset()).setValue("RESOURCEID", resourceID, row);
    }

    public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
        return (new SwitchAsset()).getValues("RESOURCEID", dataObject);
    }
}
