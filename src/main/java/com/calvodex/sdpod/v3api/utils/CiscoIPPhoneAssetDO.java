/*
 * Gives access to the CiscoIPPhoneAsset table: builds query criteria on its RESOURCEID column and
 * reads or writes RESOURCEID and ASSETID values in rows and data objects. Each accessor makes a
 * new inner CiscoIPPhoneAsset parser bound to this singleton and delegates to its getValue,
 * setValue or getValues by column name, and getParserInstance hands the same parser type to
 * CommonDO. Criteria builders return null when the input is rejected, so callers must check for
 * null.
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

public class CiscoIPPhoneAssetDO extends CommonDO {
	
    private static final Logger LOGGER = Logger.getLogger(CiscoIPPhoneAssetDO.class.getName());

    /**
     * Created lazily on the first getInstance call.
     */
    private static CiscoIPPhoneAssetDO util = null;

    /**
     * The method is synchronized, so one instance is made; if the constructor throws, the error is
     * logged, null is returned and the next call tries again.
     */
    public static synchronized CiscoIPPhoneAssetDO getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new CiscoIPPhoneAssetDO();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    @Override
    public Parser getParserInstance() {
        return new CiscoIPPhoneAsset();
    }

    /**
     * Non-static inner class so it can pass the enclosing instance to ParserImpl; getTableName
     * fixes the table its lookups use.
     */
    public class CiscoIPPhoneAsset<T> extends ParserImpl<T> {

        public CiscoIPPhoneAsset() {
            super(CiscoIPPhoneAssetDO.this);
        }

        @Override
        public String getTableName() {
            return "CiscoIPPhoneAsset";
        }
    }

    public Criteria getCriteria(Long resourceID) {
        Criteria criteria = null;
        // Null unless CommonUtil.isValidLong accepts the id.
        if (CommonUtil.isValidLong(resourceID)) {
            criteria = new Criteria(Column.getColumn("CiscoIPPhoneAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    public Criteria getCriteria(UniqueValueHolder resourceID) {
        Criteria criteria = null;
        if (resourceID != null) {
            criteria = new Criteria(Column.getColumn("CiscoIPPhoneAsset", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        }
        return criteria;
    }

    /**
     * A UniqueValueHolder is used as it is; any other value goes through CommonUtil.getLong and
     * the same validity check as a Long.
     */
    public Criteria getCriteria(Object resourceID) {
        if (resourceID instanceof UniqueValueHolder) {
            return getCriteria((UniqueValueHolder) resourceID);
        }
        return getCriteria(CommonUtil.getLong(resourceID));
    }

    public Criteria getCriteria(Collection<Long> resourceIDs) {
        Criteria criteria = null;
        if (CommonUtil.isValidCollection(resourceIDs)) {
            // More than 5000 ids gives null with only a FINE log, not a partial criteria; a
            // collection that isValidCollection rejects also gives null.
            if (5000 < resourceIDs.size()) {
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }
            criteria = new Criteria(Column.getColumn("CiscoIPPhoneAsset", "RESOURCEID"), resourceIDs.toArray(new Long[resourceIDs.size()]), QueryConstants.IN);
        }
        return criteria;
    }
    
    public Criteria getNullCriteria() {
    	// Matches rows whose RESOURCEID equals null.
    	return new Criteria(Column.getColumn("CiscoIPPhoneAsset", "RESOURCEID"), null, QueryConstants.EQUAL);
    }
    
 // RESOURCEID Methods
    public <T> T getResourceID(Row row) throws DataAccessException {
        // The cast is unchecked, so T is whatever the caller assigns to, and a wrong type fails
        // there with a ClassCastException.
        return (T) new CiscoIPPhoneAsset().getValue("RESOURCEID", row);
    }
    
    public <T> T getResourceID(DataObject dataObject) throws DataAccessException {
        return (T) new CiscoIPPhoneAsset().getValue("RESOURCEID", dataObject);
    }
    
    public void setResourceID(Object resourceID, Row row) throws DataAccessException {
        new CiscoIPPhoneAsset().setValue("RESOURCEID", resourceID, row);
    }
    
    public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
        return new CiscoIPPhoneAsset().getValues("RESOURCEID", dataObject);
    }
    
    // TEMP RESOURCE ID METHODS
    public <T> T getTempResourceID(Row row) throws DataAccessException { return (T) new CiscoIPPhoneAsset().getValue("ASSETID", row); }
    /**
     * The temp resource id methods work on the ASSETID column with the same delegation as the
     * RESOURCEID ones.
     */
    public <T> T getTempResourceID(DataObject dataObject) throws DataAccessException { return (T) new CiscoIPPhoneAsset().getValue("ASSETID", dataObject); }
    public void setTempResourceID(Object resourceID, Row row) throws DataAccessException { new CiscoIPPhoneAsset().setValue("ASSETID", resourceID, row); }
    public Collection<Long> getTempResourceIDs(DataObject dataObject) throws DataAccessException { return new CiscoIPPhoneAsset().getValues("ASSETID", dataObject); }
}
