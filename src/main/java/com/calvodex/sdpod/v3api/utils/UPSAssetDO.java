/*
 * Gives access to the UPSAsset table, keyed by RESOURCEID, through the CommonDO base. The
 * getCriteria overloads build a RESOURCEID condition from a single id, a UniqueValueHolder, an
 * untyped object or a collection, and return null when the input is not usable. The getter and
 * setter methods read and write RESOURCEID through a new UPSAsset parser tied to this instance.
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

public class UPSAssetDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(UPSAssetDO.class.getName());

    private static UPSAssetDO util = null;

    /**
     * Synchronized, so concurrent first calls create one instance. If construction throws, the
     * error is logged and null is returned.
     */
    public static synchronized UPSAssetDO getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new UPSAssetDO();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    /**
     * An inner class, so each parser is bound to the enclosing instance through UPSAssetDO.this.
     * getTableName directs the shared parser logic at UPSAsset.
     */
    public class UPSAsset<T> extends CommonDO.ParserImpl<T> {

        public UPSAsset() {
            super(UPSAssetDO.this);
        }

        @Override
        public String getTableName() {
            return "UPSAsset";
        }
    }

    @Override
    public CommonDO.Parser getParserInstance() {
        return new UPSAsset();
    }

    /**
     * Returns null for an id that fails CommonUtil.isValidLong, so callers must handle a missing
     * criteria.
     */
    public Criteria getCriteria(Long resourceID) {
        Criteria criteria = null;
        if (CommonUtil.isValidLong(resourceID)) {
            criteria = new Criteria(Column.getColumn("UPSAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    public Criteria getCriteria(UniqueValueHolder resourceID) {
        Criteria criteria = null;
        if (resourceID != null) {
            criteria = new Criteria(Column.getColumn("UPSAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    /**
     * Anything that is not a UniqueValueHolder is converted with CommonUtil.getLong and then
     * follows the Long overload's validity rule.
     */
    public Criteria getCriteria(Object resourceID) {
        if (resourceID instanceof UniqueValueHolder) {
            return getCriteria((UniqueValueHolder) resourceID);
        } else {
            return getCriteria(CommonUtil.getLong(resourceID));
        }
    }

    /**
     * Returns null for an invalid collection and also for more than 5000 ids. For example, 5001
     * ids logs at FINE and yields null rather than a partial IN list.
     */
    public Criteria getCriteria(Collection<Long> resourceIDs) {
        Criteria criteria = null;
        if (CommonUtil.isValidCollection(resourceIDs)) {
            if (5000 < resourceIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }
            criteria = new Criteria(Column.getColumn("UPSAsset", "RESOURCEID"),
                resourceIDs.toArray(new Long[resourceIDs.size()]), QueryConstants.IN);
        }
        return criteria;
    }

    /**
     * Matches rows whose RESOURCEID is null.
     */
    public Criteria getNullCriteria() {
        return new Criteria(Column.getColumn("UPSAsset", "RESOURCEID"), null, QueryConstants.EQUAL);
    }

    /**
     * Each accessor builds a new parser. The result is cast unchecked to whatever type the caller
     * expects.
     */
    public <T> T getResourceID(Row row) throws DataAccessException {
        return (T) new UPSAsset().getValue("RESOURCEID", row);
    }

    public <T> T getResourceID(DataObject dataObject) throws DataAccessException {
        return (T) new UPSAsset().getValue("RESOURCEID", dataObject);
    }

    public void setResourceID(Object resourceID, Row row) throws DataAccessException {
        new UPSAsset().setValue("RESOURCEID", resourceID, row);
    }

    public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
        return new UPSAsset().getValues("RESOURCEID", dataObject);
    }

}
