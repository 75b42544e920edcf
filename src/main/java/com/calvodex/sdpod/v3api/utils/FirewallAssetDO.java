/*
 * Builds criteria on the RESOURCEID column of the FirewallAsset table and reads or writes that
 * column through a FirewallAsset parser. Criteria can come from a Long, from a UniqueValueHolder,
 * from any object sorted between those two, or from a collection of IDs, or can compare RESOURCEID
 * with null. Each getter and the setter create a new parser bound to this instance and pass it a
 * row or a data object. getInstance creates the shared instance under a lock.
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

/**
 * <code>FirewallAssetDO</code> get the DO of FirewallAsset.
 */
public class FirewallAssetDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(FirewallAssetDO.class.getName());

    private static FirewallAssetDO util = null;

    /**
     * Synchronized, so concurrent first calls cannot each build an instance; if construction
     * fails, util stays null for a later retry.
     */
    public static synchronized FirewallAssetDO getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new FirewallAssetDO();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    @Override
    public Parser getParserInstance() {
        return new FirewallAsset<>();
    }

    /**
     * <code>FirewallAsset</code> parse the value and fetch the value from DO.
     */
    public class FirewallAsset<T> extends ParserImpl<T> {

        public FirewallAsset() {
            super(FirewallAssetDO.this);
        }

        @Override
        public String getTableName() {
            return "FirewallAsset";
        }
    }

    public Criteria getCriteria(Long resourceID) {
        Criteria criteria = null;
        // Criteria are built only when CommonUtil.isValidLong accepts the ID; otherwise the result
        // is null.
        if (CommonUtil.isValidLong(resourceID)) {
            criteria = new Criteria(Column.getColumn("FirewallAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    public Criteria getCriteria(UniqueValueHolder resourceID) {
        Criteria criteria = null;
        if (resourceID != null) {
            // The holder itself is the compared value and is not turned into a Long first.
            criteria = new Criteria(Column.getColumn("FirewallAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    @Override
    public Criteria getCriteria(Object resourceID) {
        // The holder check runs first, so holder values never go through CommonUtil.getLong.
        if (resourceID instanceof UniqueValueHolder) {
            return getCriteria((UniqueValueHolder) resourceID);
        }
        return getCriteria(CommonUtil.getLong(resourceID));
    }

    @Override
    public Criteria getCriteria(Collection<Long> resourceIDs) {
        Criteria criteria = null;
        // Input rejected by CommonUtil.isValidCollection returns null criteria.
        if (CommonUtil.isValidCollection(resourceIDs)) {
            // Beyond 5000 IDs the method returns null at once; 5000 still produce an IN over all
            // of them.
            if (5000 < resourceIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }
            criteria = new Criteria(Column.getColumn("FirewallAsset", "RESOURCEID"), resourceIDs.toArray(
                    new Long[resourceIDs.size()]), QueryConstants.IN);
        }
        return criteria;
    }

    public Criteria getNullCriteria() {
        // Compares RESOURCEID with a null value using EQUAL; it takes no input, so the result is
        // the same on every call.
        return new Criteria(Column.getColumn("FirewallAsset", "RESOURCEID"), null, QueryConstants.EQUAL);
    }

    public <T> T getResourceID(Row row) throws DataAccessException {
        // The unchecked cast lets the caller choose T, so a wrong expected type fails only where
        // the caller uses the value.
        return (T) new FirewallAsset<>().getValue("RESOURCEID", row);
    }

    public <T> T getResourceID(DataObject dataObject) throws DataAccessException {
        return (T) new FirewallAsset<>().getValue("RESOURCEID", dataObject);
    }

    public void setResourceID(Object resourceID, Row row) throws DataAccessException {
        // Sets the value on the given row only; nothing is persisted by this method.
        new FirewallAsset<>().setValue("RESOURCEID", resourceID, row);
    }

    public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
        // Collects the RESOURCEID values of the data object through the parser's getValues.
        return new FirewallAsset<>().getValues("RESOURCEID", dataObject);
    }
}
