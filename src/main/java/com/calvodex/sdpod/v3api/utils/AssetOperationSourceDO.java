/*
 * Builds query criteria for the OperationSource table, fetches matching data objects, and reads
 * the SOURCEID and NAME columns from them. Callers take the shared instance from getInstance, turn
 * an ID, a collection of IDs or a name into a Criteria, and pass it to the inherited
 * getDataObject. The inner OperationSource parser, tied to this instance, extracts column values
 * from the fetched object. The Long, String and collection criteria builders return null for null
 * input, and the collection form also does so for empty or oversized input.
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

public class AssetOperationSourceDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationSourceDO.class.getName());
    /**
     * Created on first use; it stays null if the constructor throws, so getInstance can return
     * null.
     */
    private static AssetOperationSourceDO util = null;

    public static AssetOperationSourceDO getInstance() {
        if (util == null) {
            try {
                util = new AssetOperationSourceDO();
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", exp);
            }
        }
        return util;
    }

    /**
     * Being an inner class, each parser carries a reference to the enclosing instance, which is
     * passed to ParserImpl.
     */
    public class OperationSource<T> extends ParserImpl<T> {
        public OperationSource() {
            super(AssetOperationSourceDO.this);
        }

        public String getTableName() {
            return "OperationSource";
        }
    }

    /**
     * Returns a new raw-typed parser on every call.
     */
    public Parser getParserInstance() {
        return new OperationSource();
    }

    public Criteria getCriteria(Long operationSourceID) {
        Criteria criteria = null;
        if (operationSourceID != null) {
            // An exact match on SOURCEID, for example ID 2 gives SOURCEID = 2.
            criteria = new Criteria(Column.getColumn("OperationSource", "SOURCEID"), operationSourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    public Criteria getCriteria(Object operationSourceID) {
        // Delegates after CommonUtil.getLong, so any value that converts to null gives a null
        // criteria.
        return this.getCriteria(CommonUtil.getLong(operationSourceID));
    }

    public Criteria getCriteria(Collection<Long> operationSourceIDs) {
        Criteria criteria = null;
        if ((operationSourceIDs != null) && (!operationSourceIDs.isEmpty())) {
            // Above 5000 IDs the method logs at FINE and returns null, which a caller cannot tell
            // apart from an empty collection.
            if (5000 < operationSourceIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }
            // For example, the IDs {4, 7} become SOURCEID IN (4, 7).
            criteria = new Criteria(Column.getColumn("OperationSource", "SOURCEID"), operationSourceIDs.toArray(new Long[operationSourceIDs.size()]), QueryConstants.IN);
        }
        return criteria;
    }

    public Criteria getCriteria(String operationSourceName) {
        Criteria criteria = null;
        if (operationSourceName != null) {
            criteria = new Criteria(Column.getColumn("OperationSource", "NAME"), operationSourceName, QueryConstants.EQUAL);
        }
        return criteria;
    }

    /**
     * A DataAccessException is logged here and reported as null.
     */
    public DataObject getDataObjectWithAllRecords() {
        try {
            return this.getDataObject("asset_operation_source", "OPERATION_SOURCE_DATA_OBJECT");
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Unable to fetch operation source records", e);
            return null;
        }
    }

    public DataObject getDataObject(Long operationSourceID) throws DataAccessException {
        // A null ID produces a null criteria that is still passed to getDataObject.
        Criteria criteria = this.getCriteria(operationSourceID);
        return this.getDataObject(criteria);
    }

    public DataObject getDataObject(String operationSourceName) throws DataAccessException {
        Criteria criteria = this.getCriteria(operationSourceName);
        return this.getDataObject(criteria);
    }

    public Long getOperationSourceID(DataObject dataObject) throws DataAccessException {
        // The column value is cast to Long, so a value of any other type throws
        // ClassCastException.
        return (Long) new OperationSource().getValue("SOURCEID", dataObject);
    }
    public String getOperationSourceName(DataObject dataObject) throws DataAccessException {
        return (String) new OperationSource().getValue("NAME", dataObject);
    }
}
