/*
 * Builds criteria on the RESOURCEID column of the IPPhoneAsset table and reads or writes that
 * column through an IPPhoneAsset parser. A criteria can start from a Long, a UniqueValueHolder, an
 * object routed to one of those, or an ID collection. It can also compare RESOURCEID with null.
 * Every getter and the setter make a new parser bound to this instance and give it a row or data
 * object. The shared instance is created under a lock in getInstance.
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
 * <code>IPPhoneAssetDO</code> get the DO of IPPhoneAsset.
 */
public class IPPhoneAssetDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(IPPhoneAssetDO.class.getName());

    private static IPPhoneAssetDO util = null;

    /**
     * The lock keeps concurrent first calls from creating two instances; a failed construction
     * leaves util null so a later call retries.
     */
    public static synchronized IPPhoneAssetDO getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new IPPhoneAssetDO();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    @Override
    public Parser getParserInstance() {
        // Each call yields a new parser tied to this instance.
        return new IPPhoneAsset<>();
    }

    /**
     * <code>IPPhoneAsset</code> parse the value and fetch the value from DO.
     */
    public class IPPhoneAsset<T> extends ParserImpl<T> {

        public IPPhoneAsset() {
            super(IPPhoneAssetDO.this);
        }

        @Override
        public String getTableName() {
            return "IPPhoneAsset";
        }
    }

    public Criteria getCriteria(Long resourceID) {
        Criteria criteria = null;
        // Null criteria result whenever CommonUtil.isValidLong rejects the ID.
        if (CommonUtil.isValidLong(resourceID)) {
            criteria = new Criteria(Column.getColumn("IPPhoneAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    public Criteria getCriteria(UniqueValueHolder resourceID) {
        Criteria criteria = null;
        if (resourceID != null) {
            // The holder goes into the criteria unchanged, not converted to a Long.
            criteria = new Criteria(Column.getColumn("IPPhoneAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    @Override
    public Criteria getCriteria(Object resourceID) {
        // Holders are checked before conversion, so they never reach CommonUtil.getLong.
        if (resourceID instanceof UniqueValueHolder) {
            return getCriteria((UniqueValueHolder) resourceID);
        }
        return getCriteria(CommonUtil.getLong(resourceID));
    }

    @Override
    public Criteria getCriteria(Collection<Long> resourceIDs) {
        Criteria criteria = null;
        // A collection that CommonUtil.isValidCollection rejects yields null criteria.
        if (CommonUtil.isValidCollection(resourceIDs)) {
            // 5000 IDs give an IN criteria, while 5001 return null at once after a FINE log.
            if (5000 < resourceIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }
            criteria = new Criteria(Column.getColumn("IPPhoneAsset", "RESOURCEID"), resourceIDs.toArray(
                    new Long[resourceIDs.size()]), QueryConstants.IN);
        }
        return criteria;
    }

    public Criteria getNullCriteria() {
        // EQUAL against a null value on RESOURCEID, built the same way on every call.
        return new Criteria(Column.getColumn("IPPhoneAsset", "RESOURCEID"), null, QueryConstants.EQUAL);
    }

    public <T> T getResourceID(Row row) throws DataAccessException {
        // The cast to the caller's T is unchecked, so a mismatch shows up only where the result is
        // used.
        return (T) new IPPhoneAsset<>().getValue("RESOURCEID", row);
    }

    public <T> T getResourceID(DataObject dataObject) throws DataAccessException {
        return (T) new IPPhoneAsset<>().getValue("RESOURCEID", dataObject);
    }

    public void setResourceID(Object resourceID, Row row) throws DataAccessException {
        // Changes only the passed row; writing it to the database is left to the caller.
        new IPPhoneAsset<>().setValue("RESOURCEID", resourceID, row);
    }

    public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
        // Gathers RESOURCEID values from the data object through getValues.
        return new IPPhoneAsset<>().getValues("RESOURCEID", dataObject);
    }
}
