/*
 * Builds query criteria for the DepreciationType table, either by ID (DEPRECIATIONTYPEID) or by
 * name (DEPRECIATIONTYPE). It loads the matching data objects and reads the ID and name columns
 * back through a new DepreciationType parser. Unlike the single and collection lookups,
 * getDataObjectWithAllRecords loads the whole set of types under a constant key. Callers reach a
 * lazily created shared instance through getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>DepreciationTypeDO</code> get the DO of DepreciationType
 */
public class DepreciationTypeDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(DepreciationTypeDO.class.getName());

    /**
     * Shared instance; a failed construction leaves it null, so the next getInstance call retries.
     */
    private static DepreciationTypeDO util = null;

    public static DepreciationTypeDO getInstance() {
        if (util == null) {
            try {
                util = new DepreciationTypeDO();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    @Override
    public Parser getParserInstance() {
        // A new parser bound to this instance is returned on every call.
        return new DepreciationType<>();
    }

    /**
     * <code>DepreciationType</code> parse the values from DO.
     */
    public class DepreciationType<T> extends ParserImpl<T> {

        public DepreciationType() {
            // Passing the enclosing DO ties each parser to the DepreciationTypeDO that created it.
            super(DepreciationTypeDO.this);
        }

        @Override
        public String getTableName() {
            return "DepreciationType";
        }
    }

    public Criteria getCriteria(Long depreciationTypeID) {
        // A null ID produces null criteria instead of throwing.
        Criteria criteria = null;
        if (depreciationTypeID != null) {
            criteria = new Criteria(Column.getColumn("DepreciationType", "DEPRECIATIONTYPEID"), depreciationTypeID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    @Override
    public Criteria getCriteria(Object depreciationTypeID) {
        // The value goes through CommonUtil.getLong first, and a null result falls into the null
        // check of the Long overload.
        return getCriteria(CommonUtil.getLong(depreciationTypeID));
    }

    @Override
    public Criteria getCriteria(Collection<Long> depreciationTypeIDs) {
        Criteria criteria = null;
        // Null or empty collections give null criteria.
        if (depreciationTypeIDs != null && !depreciationTypeIDs.isEmpty()) {
            // At most 5000 IDs form one IN criteria; from 5001 on, the call only logs at FINE and
            // returns null, for example 4999 IDs give IN, 6000 give null.
            if (5000 < depreciationTypeIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
            } else {
                criteria = new Criteria(Column.getColumn("DepreciationType", "DEPRECIATIONTYPEID"), depreciationTypeIDs.toArray(
                        new Long[depreciationTypeIDs.size()]), QueryConstants.IN);
            }
        }
        return criteria;
    }

    public Criteria getCriteria(String depreciationTypeName) {
        // The name is matched with EQUAL. Only a null name is rejected; an empty string is still
        // used as a value.
        Criteria criteria = null;
        if (depreciationTypeName != null) {
            criteria = new Criteria(Column.getColumn("DepreciationType", "DEPRECIATIONTYPE"), depreciationTypeName, QueryConstants.EQUAL);
        }
        return criteria;
    }

    /**
     * Loads every type under the DEPRECIATION_TYPE key. A DataAccessException is logged and null is
     * returned.
     */
    @Override
    public DataObject getDataObjectWithAllRecords() {
        try {
            // Only DataAccessException is caught and turned into a logged null; unchecked
            // exceptions still reach the caller.
            return getDataObject(DepreciationTypeConstant.DEPRECIATION_TYPE, "DEPRECIATION_TYPE_DATA_OBJECT");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Unable to load depreciation types", e);
        }
        return null;
    }

    public DataObject getDataObject(Long depreciationTypeID) throws DataAccessException {
        Criteria criteria = getCriteria(depreciationTypeID);
        return getDataObject(criteria);
    }

    public DataObject getDataObject(String depreciationTypeName) throws DataAccessException {
        Criteria criteria = getCriteria(depreciationTypeName);
        // Looks the type up by its name column instead of its ID.
        return getDataObject(criteria);
    }

    public Long getDepreciationTypeID(DataObject dataObject) throws DataAccessException {
        // A null column value comes back as null, while a value that is not a Long throws
        // ClassCastException.
        return (Long) new DepreciationType<>().getValue("DEPRECIATIONTYPEID", dataObject);
    }

    public String getDepreciationTypeName(DataObject dataObject) throws DataAccessException {
        // Reads the DEPRECIATIONTYPE name column as a String.
        return (String) new DepreciationType<>().getValue("DEPRECIATIONTYPE", dataObject);
    }
}
