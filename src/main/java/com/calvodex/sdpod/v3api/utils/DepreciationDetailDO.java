/*
 * Builds query criteria for the DepreciationDetails table, keyed on DEPRECIATIONID, and reads
 * single column values out of loaded data objects. Callers reach a lazily created shared instance
 * through getInstance. Lookups go from an ID or an ID collection to a Criteria, then through the
 * inherited getDataObject(Criteria). Each typed getter reads one column from the result through a
 * new DepreciationDetail parser. That parser is an inner class, so every one is tied to the DO
 * instance that creates it.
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
 * <code>DepreciationDetailDO</code> get the DO of DepreciationDetails.
 */
public class DepreciationDetailDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(DepreciationDetailDO.class.getName());

    /**
     * Shared instance; if construction throws, it stays null and the next getInstance call tries
     * again.
     */
    private static DepreciationDetailDO util = null;

    public static DepreciationDetailDO getInstance() {
        if (util == null) {
            try {
                util = new DepreciationDetailDO();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    @Override
    public Parser getParserInstance() {
        // Each call returns a new parser bound to this instance; none is cached.
        return new DepreciationDetail<>();
    }

    /**
     * <code>DepreciationDetail</code> parse the values from DO.
     */
    public class DepreciationDetail<T> extends ParserImpl<T> {

        public DepreciationDetail() {
            // Hands the enclosing DO to ParserImpl, so a parser can only be made through an
            // existing DepreciationDetailDO.
            super(DepreciationDetailDO.this);
        }

        @Override
        public String getTableName() {
            return "DepreciationDetails";
        }
    }

    public Criteria getCriteria(Long depreciationDetailID) {
        // A null ID gives null criteria rather than an exception.
        Criteria criteria = null;
        if (depreciationDetailID != null) {
            criteria = new Criteria(Column.getColumn("DepreciationDetails", "DEPRECIATIONID"), depreciationDetailID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    @Override
    public Criteria getCriteria(Object depreciationDetailID) {
        // Converts the raw value with CommonUtil.getLong and passes whatever it returns, null
        // included, to the Long overload.
        return getCriteria(CommonUtil.getLong(depreciationDetailID));
    }

    @Override
    public Criteria getCriteria(Collection<Long> depreciationDetailIDs) {
        Criteria criteria = null;
        // Null or empty input returns null criteria.
        if (depreciationDetailIDs != null && !depreciationDetailIDs.isEmpty()) {
            // Up to 5000 IDs become one IN criteria, and more are logged at FINE with null
            // returned, never a partial list; for example, 5000 IDs give an IN of 5000, while 5001
            // give null.
            if (5000 < depreciationDetailIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
            } else {
                criteria = new Criteria(Column.getColumn("DepreciationDetails", "DEPRECIATIONID"), depreciationDetailIDs.toArray(
                        new Long[depreciationDetailIDs.size()]), QueryConstants.IN);
            }
        }
        return criteria;
    }

    @Override
    public DataObject getDataObjectWithAllRecords() {
        // This DO loads no full table and always returns null here.
        return null;
    }

    public DataObject getDataObject(Long depreciationDetailID) throws DataAccessException {
        Criteria criteria = getCriteria(depreciationDetailID);
        return getDataObject(criteria);
    }

    public DataObject getDataObject(String depreciationDetailName) throws DataAccessException {
        // Resolves the name through the getCriteria(String) overload, then loads with the
        // resulting criteria.
        Criteria criteria = getCriteria(depreciationDetailName);
        return getDataObject(criteria);
    }

    public Long getDepreciationDetailID(DataObject dataObject) throws DataAccessException {
        // The cast throws ClassCastException if the stored value is not a Long; a null value
        // passes through as null.
        return (Long) new DepreciationDetail<>().getValue("DEPRECIATIONID", dataObject);
    }

    public Long getDepreciationTypeID(DataObject dataObject) throws DataAccessException {
        return (Long) new DepreciationDetail<>().getValue("DEPRECIATIONTYPEID", dataObject);
    }

    public Long getUsefulLife(DataObject dataObject) throws DataAccessException {
        return (Long) new DepreciationDetail<>().getValue("USEFULLIFE", dataObject);
    }

    public Double getSalvageValue(DataObject dataObject) throws DataAccessException {
        // SALVAGEVALUE and DEPRECIATIONPERCENT are cast to Double, so a column holding another
        // numeric type fails at the cast.
        return (Double) new DepreciationDetail<>().getValue("SALVAGEVALUE", dataObject);
    }

    public Double getDepreciationPercent(DataObject dataObject) throws DataAccessException {
        return (Double) new DepreciationDetail<>().getValue("DEPRECIATIONPERCENT", dataObject);
    }
}
