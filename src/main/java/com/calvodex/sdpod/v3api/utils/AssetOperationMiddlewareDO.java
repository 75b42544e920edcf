/*
 * Builds query criteria over the Middleware table by id, by a set of ids or by name, and fetches
 * the matching DataObjects through lookups inherited from CommonDO. One lazily created instance
 * serves all callers. Its inner Middleware parser binds generic column reads to that table, and
 * the getter methods use it to read MIDDLEWARE_ID, NAME or DISPLAY_NAME back from a fetched
 * DataObject.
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

public class AssetOperationMiddlewareDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationMiddlewareDO.class.getName());

    private static AssetOperationMiddlewareDO util = null;

    /**
     * The instance is created on the first call. If construction fails, the failure is logged and
     * null is returned, and later calls retry.
     */
    public static AssetOperationMiddlewareDO getInstance() {
        if (util == null) {
            try {
                util = new AssetOperationMiddlewareDO();
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    public class Middleware<T> extends ParserImpl<T> {

        public Middleware() {
            super(AssetOperationMiddlewareDO.this);
        }

        @Override
        public String getTableName() {
            return "Middleware";
        }
    }

    @Override
	public Parser getParserInstance() {
		return new Middleware<Object>();
	}
    
    /**
     * A null id yields null criteria rather than a MIDDLEWARE_ID filter.
     */
    public Criteria getCriteria(Long middlewareID) {
    	Criteria criteria = null;
    	if (middlewareID != null) {
    		criteria = new Criteria(Column.getColumn("Middleware", "MIDDLEWARE_ID"), middlewareID, QueryConstants.EQUAL);
    	}
		return criteria;
    }

    public Criteria getCriteria(Object middlewareID) {
    	return getCriteria(CommonUtil.getLong(middlewareID));
    }

    public Criteria getCriteria(Collection<Long> middlewareIDs) {
        Criteria criteria = null;
        if (middlewareIDs != null && !middlewareIDs.isEmpty()) {
            // More than 5000 ids returns null, as a null or empty collection does.
            if (5000 < middlewareIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }
            criteria = new Criteria(Column.getColumn("Middleware", "MIDDLEWARE_ID"), middlewareIDs.toArray(new Long[middlewareIDs.size()]), QueryConstants.IN);
        }
        return criteria;
    }

    /**
     * Matches NAME exactly. A null name gives null criteria.
     */
    public Criteria getCriteria(String middlewareName) {
    	Criteria criteria = null;
    	if (middlewareName != null) {
    		criteria = new Criteria(Column.getColumn("Middleware", "NAME"), middlewareName, QueryConstants.EQUAL);
    	}
		return criteria;
    }

    public DataObject getDataObjectWithAllRecords() {
        try {
            return getDataObject("asset_operation_middleware", "MIDDLEWARE_DATA_OBJECT");
        }
        catch (DataAccessException e) {
            return null;
        }
    }
    
    public DataObject getDataObject(Long middlewareID) throws DataAccessException {
    	Criteria criteria = getCriteria(middlewareID);
        return getDataObject(criteria);
    }
    
    public DataObject getDataObject(String middlewareName) throws DataAccessException {
    	Criteria criteria = getCriteria(middlewareName);
        return getDataObject(criteria);
    }
    
    /**
     * A new typed parser is made for each read, so the generic type fixes the Java type returned
     * for the column.
     */
    public Long getOperationMiddlewareID(DataObject dataObject) throws DataAccessException {
        return new Middleware<Long>().getValue("MIDDLEWARE_ID", dataObject);
    }
    
    public String getOperationMiddlewareName(DataObject dataObject) throws DataAccessException {
        return new Middleware<String>().getValue("NAME", dataObject);
    }
    
    public String getOperationMiddlewareDisplayName(DataObject dataObject) throws DataAccessException {
        return new Middleware<String>().getValue("DISPLAY_NAME", dataObject);
    }
    
}
