/*
 * Builds query criteria for the OperationStatus table, fetches matching data objects, and reads
 * the STATUS_ID, NAME, DISPLAY_NAME and IS_SUCCESS columns from them. Callers get the shared
 * instance from getInstance, build a Criteria from an ID, a collection of IDs or a name, and pass
 * it to the inherited getDataObject. The inner OperationStatus parser, bound to this instance,
 * extracts the column values. The Long, String and collection criteria builders return null for
 * null input, and the collection form also does so for empty or oversized input.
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

public class AssetOperationStatusDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationStatusDO.class.getName());
    /**
     * Lazily created; if construction throws it stays null and getInstance returns null.
     */
    private static AssetOperationStatusDO util = null;

    public static AssetOperationStatusDO getInstance() {
        if (util == null) {
            try {
                util = new AssetOperationStatusDO();
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", exp);
            }
        }
        return util;
    }

    /**
     * Being an inner class, the parser can only be created through an enclosing instance, which it
     * hands to ParserImpl.
     */
    public class OperationStatus<T> extends ParserImpl<T> {
        public OperationStatus() {
            super(AssetOperationStatusDO.this);
        }

        public String getTableName() {
            return "OperationStatus";
        }
    }

    /**
     * Returns a new raw-typed parser on every call.
     */
    public Parser getParserInstance() {
        return new OperationStatus();
    }

    public Criteria getCriteria(Long operationStatusID) {
        Criteria criteria = null;
        if (operationStatusID != null) {
            // An exact match on STATUS_ID, for example ID 5 gives STATUS_ID = 5.
            criteria = new Criteria(Column.getColumn("OperationStatus", "STATUS_ID"), operationStatusID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    public Criteria getCriteria(Object operationStatusID) {
        // Converts with CommonUtil.getLong first, so a value that converts to null gives a null
        // criteria.
        return this.getCriteria(CommonUtil.getLong(operationStatusID));
    }

    public Criteria getCriteria(Collection<Long> operationStatusIDs) {
        Criteria criteria = null;
        if ((operationStatusIDs != null) && (!operationStatusIDs.isEmpty())) {
            // A collection of 5001 or more IDs returns null after logging at FINE; 5000 still
            // builds the IN clause.
            if (5000 < operationStatusIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }
            // For example, {1, 3} becomes STATUS_ID IN (1, 3).
            criteria = new Criteria(Column.getColumn("OperationStatus", "STATUS_ID"), operationStatusIDs.toArray(new Long[operationStatusIDs.size()]), QueryConstants.IN);
        }
        return criteria;
    }

    public Criteria getCriteria(String operationStatusName) {
        Criteria criteria = null;
        if (operationStatusName != null) {
            criteria = new Criteria(Column.getColumn("OperationStatus", "NAME"), operationStatusName, QueryConstants.EQUAL);
        }
        return criteria;
    }

    public DataObject getDataObjectWithAllRecords() {
        try {
            // Loads every status record through the inherited module-keyed lookup and returns null
            // on a DataAccessException.
            return this.getDataObject("asset_operation_status","OPERATION_STATUS_DATA_OBJECT");
        } catch (DataAccessException e) {
            return null;
        }
    }

    public DataObject getDataObject(Long operationStatusID) throws DataAccessException {
        // A null ID gives a null criteria, which is passed to getDataObject unchanged.
        Criteria criteria = this.getCriteria(operationStatusID);
        return this.getDataObject(criteria);
    }

    public DataObject getDataObject(String operationStatusName) throws DataAccessException {
        Criteria criteria = this.getCriteria(operationStatusName);
        return this.getDataObject(criteria);
    }

    public Long getOperationStatusID(DataObject dataObject) throws DataAccessException {
        // The column value is cast to Long, so a value of a different type throws
        // ClassCastException.
        return (Long) new OperationStatus().getValue("STATUS_ID", dataObject);
    }
    public String getOperationStatusName(DataObject dataObject) throws DataAccessException {
        return (String) new OperationStatus().getValue("NAME", dataObject);
    }
    public String getOperationStatusDisplayName(DataObject dataObject) throws DataAccessException {
        return (String) new OperationStatus().getValue("DISPLAY_NAME", dataObject);
    }
    public Boolean getOperationStatusIsSuccess(DataObject dataObject) throws DataAccessException {
        // A null column value passes through the cast as null, so callers must handle null as well
        // as true and false.
        return (Boolean) new OperationStatus().getValue("IS_SUCCESS", dataObject);
    }
}
