/*
 * Builds query criteria for the MiddlewareProtocol table, fetches matching data objects, and reads
 * single column values out of them. Callers get the shared instance from getInstance, turn an ID,
 * a collection of IDs or a name into a Criteria, and hand it to the inherited getDataObject. The
 * inner MiddlewareProtocol parser, bound to this instance, then pulls PROTOCOL_ID, NAME or
 * DISPLAY_NAME from the fetched object. The Long, String and collection criteria builders return
 * null instead of a criteria when their input is null, and the collection form does the same for
 * an empty or oversized collection.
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

public class AssetOperationMiddlewareProtocolDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationMiddlewareProtocolDO.class.getName());
    /**
     * Created lazily on the first getInstance call and stays null if construction throws, so
     * callers of getInstance can receive null.
     */
    private static AssetOperationMiddlewareProtocolDO util = null;

    /**
     * Builds the instance on first use; if the constructor throws, the error is logged, null is
     * returned, and the next call tries again.
     */
    public static AssetOperationMiddlewareProtocolDO getInstance() {
        if (util == null) {
            try {
                util = new AssetOperationMiddlewareProtocolDO();
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", exp);
            }
        }
        return util;
    }

    /**
     * A non-static inner class, so it can only be created through an instance of the enclosing
     * class, which it passes to ParserImpl together with the table name it reports.
     */
    public class MiddlewareProtocol<T> extends ParserImpl<T> {
        public MiddlewareProtocol() {
            super(AssetOperationMiddlewareProtocolDO.this);
        }

        public String getTableName() {
            return "MiddlewareProtocol";
        }
    }

    /**
     * Returns a new raw-typed parser on every call.
     */
    public Parser getParserInstance() {
        return new MiddlewareProtocol();
    }

    public Criteria getCriteria(Long middlewareProtocolID) {
        Criteria criteria = null;
        if (middlewareProtocolID != null) {
            // An exact match on the primary key, for example ID 3 gives PROTOCOL_ID = 3.
            criteria = new Criteria(Column.getColumn("MiddlewareProtocol", "PROTOCOL_ID"), middlewareProtocolID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    public Criteria getCriteria(Object middlewareProtocolID) {
        // Converts the value with CommonUtil.getLong and reuses the Long form, so a conversion
        // that yields null gives a null criteria.
        return this.getCriteria(CommonUtil.getLong(middlewareProtocolID));
    }

    public Criteria getCriteria(Collection<Long> middlewareProtocolIDs) {
        Criteria criteria = null;
        if ((middlewareProtocolIDs != null) && (!middlewareProtocolIDs.isEmpty())) {
            // More than 5000 IDs yields null rather than an IN clause; exactly 5000 is still
            // accepted, and the caller gets the same null as for empty input.
            if (5000 < middlewareProtocolIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }
            // The IDs are copied into a Long array for the IN operator, for example {1, 2, 3}
            // gives PROTOCOL_ID IN (1, 2, 3).
            criteria = new Criteria(Column.getColumn("MiddlewareProtocol", "PROTOCOL_ID"), middlewareProtocolIDs.toArray(new Long[middlewareProtocolIDs.size()]), QueryConstants.IN);
        }
        return criteria;
    }

    public Criteria getCriteria(String middlewareProtocolName) {
        Criteria criteria = null;
        if (middlewareProtocolName != null) {
            criteria = new Criteria(Column.getColumn("MiddlewareProtocol", "NAME"), middlewareProtocolName, QueryConstants.EQUAL);
        }
        return criteria;
    }

    public DataObject getDataObjectWithAllRecords() {
        try {
            // Reads the whole table through the inherited module-keyed lookup and returns null on
            // a DataAccessException.
            return this.getDataObject("asset_operation_middleware_protocol","MIDDLEWARE_PROTOCOL_DATA_OBJECT");
        } catch (DataAccessException e) {
            return null;
        }
    }

    public DataObject getDataObject(Long middlewareProtocolID) throws DataAccessException {
        // A null ID gives a null criteria, which is passed on to getDataObject unchanged.
        Criteria criteria = this.getCriteria(middlewareProtocolID);
        return this.getDataObject(criteria);
    }

    public DataObject getDataObject(String middlewareProtocolName) throws DataAccessException {
        Criteria criteria = this.getCriteria(middlewareProtocolName);
        return this.getDataObject(criteria);
    }

    public Long getOperationMiddlewareProtocolID(DataObject dataObject) throws DataAccessException {
        // A new parser is built on every call, and the column value is cast to Long, so a value of
        // another type throws ClassCastException.
        return (Long) new MiddlewareProtocol().getValue("PROTOCOL_ID", dataObject);
    }
    public String getOperationMiddlewareProtocolName(DataObject dataObject) throws DataAccessException {
        return (String) new MiddlewareProtocol().getValue("NAME", dataObject);
    }
    public String getOperationMiddlewareProtocolDisplayName(DataObject dataObject) throws DataAccessException {
        return (String) new MiddlewareProtocol().getValue("DISPLAY_NAME", dataObject);
    }
}
