/*
 * Builds query criteria on the StorageDeviceAsset table's RESOURCEID column, and reads or writes
 * that column through a parser tied to the table. Callers take the shared instance from
 * getInstance. Each accessor makes a new inner parser bound to that instance, so the name from
 * getTableName must stay equal to the table used in the criteria. The criteria builders return
 * null rather than throw when they reject input.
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

public class StorageDeviceAssetDO extends CommonDO {
    private static final Logger LOGGER = Logger.getLogger(StorageDeviceAssetDO.class.getName());
    private static StorageDeviceAssetDO util = null;

    /**
     * Synchronized, so at most one instance is built. If the constructor throws, the error is
     * logged and null is returned, and the next call tries again.
     */
    public static synchronized StorageDeviceAssetDO getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new StorageDeviceAssetDO();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    /**
     * Non-static inner class, so it can only be built through an enclosing instance, which it
     * passes to the parent constructor.
     */
    public class StorageDeviceAsset<T> extends CommonDO.ParserImpl<T> {
        public StorageDeviceAsset() {
            super(StorageDeviceAssetDO.this);
        }

        public String getTableName() {
            return "StorageDeviceAsset";
        }
    }

    public CommonDO.Parser getParserInstance() {
        return new StorageDeviceAsset();
    }

    public Criteria getCriteria(Long resourceID) {
        Criteria criteria = null;
        // Yields null when CommonUtil.isValidLong rejects the id.
        if (CommonUtil.isValidLong(resourceID)) {
            criteria = new Criteria(Column.getColumn("StorageDeviceAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }

        return criteria;
    }

    public Criteria getCriteria(UniqueValueHolder resourceID) {
        Criteria criteria = null;
        if (resourceID != null) {
            criteria = new Criteria(Column.getColumn("StorageDeviceAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }

        return criteria;
    }

    public Criteria getCriteria(Object resourceID) {
        // Holders go to their own overload, and any other value is converted by CommonUtil.getLong
        // first. A number or string therefore ends in the Long overload and its validity check.
        return resourceID instanceof UniqueValueHolder ? this.getCriteria((UniqueValueHolder)resourceID) : this.getCriteria(CommonUtil.getLong(resourceID));
    }

    public Criteria getCriteria(Collection<Long> resourceIDs) {
        Criteria criteria = null;
        if (CommonUtil.isValidCollection(resourceIDs)) {
            // Exactly 5000 ids still gives an IN criteria, while 5001 gives null. That null cannot
            // be told apart from the null returned for an empty or rejected collection.
            if (5000 < resourceIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }

            criteria = new Criteria(Column.getColumn("StorageDeviceAsset", "RESOURCEID"), resourceIDs.toArray(new Long[resourceIDs.size()]), QueryConstants.IN);
        }

        return criteria;
    }

    public Criteria getNullCriteria() {
        return new Criteria(Column.getColumn("StorageDeviceAsset", "RESOURCEID"), null, QueryConstants.EQUAL);
    }

    public <T> T getResourceID(Row row) throws DataAccessException {
        // The parser is a raw type, so this cast is unchecked. A wrong T shows up as a
        // ClassCastException where the caller assigns the result.
        return (T) new StorageDeviceAsset().getValue("RESOURCEID", row);
    }

    public <T> T getResourceID(DataObject dataObject) throws DataAccessException {
        return (T) new StorageDeviceAsset().getValue("RESOURCEID", dataObject);
    }

    public void setResourceID(Object resourceID, Row row) throws DataAccessException {
        (new StorageDeviceAsset()).setValue("RESOURCEID", resourceID, row);
    }

    public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
        return (new StorageDeviceAsset()).getValues("RESOURCEID", dataObject);
    }
}
