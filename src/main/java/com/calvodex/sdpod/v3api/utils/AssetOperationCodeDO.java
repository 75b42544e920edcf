/*
 * Builds query criteria for the OperationCode table and reads its columns from fetched data
 * objects, using the shared loading and parsing logic inherited from CommonDO. The ID, name and
 * ID-list lookups turn an input into a Criteria on CODE_ID or NAME and hand it to the inherited
 * getDataObject. The getters create a fresh OperationCode parser bound to this instance to pull
 * one column out of a DataObject. One instance is shared through getInstance.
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

public class AssetOperationCodeDO extends CommonDO {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationCodeDO.class.getName());
    
    private static AssetOperationCodeDO util = null;
    
    /**
     * Creates the shared instance on first call; if the constructor throws, the error is logged,
     * null is returned, and the next call tries again.
     */
    public static AssetOperationCodeDO getInstance() {
        
        if (util == null) {
            
            try {
                util = new AssetOperationCodeDO();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        
        return util;
    }
    
    /**
     * Inner class, so each parser is tied to its enclosing AssetOperationCodeDO, which is passed
     * to the base parser.
     */
    public class OperationCode<T> extends CommonDO.ParserImpl<T> {
     
        public OperationCode() {
            super(AssetOperationCodeDO.this);
        }
        
        @Override
        public String getTableName() {
            return "OperationCode";
        }

    }

    @Override
    public Parser getParserInstance() {
        return new OperationCode();
    }

    /**
     * Returns null rather than a criteria when no ID is given, so callers get no filter instead of
     * an error.
     */
    public Criteria getCriteria(Long operationCodeID) {
        
        Criteria criteria = null;
        
        if (operationCodeID != null) {
            criteria = new Criteria(Column.getColumn("OperationCode", "CODE_ID"), operationCodeID, QueryConstants.EQUAL);
        }
        
        return criteria;
        
    }
    
    public Criteria getCriteria(Object operationCodeID) {
        
        return getCriteria(CommonUtil.getLong(operationCodeID));
    }
    
    /**
     * Returns null for a null or empty collection.
     */
    public Criteria getCriteria(Collection<Long> operationCodeIDs) {
        
        Criteria criteria = null;
        
        if (operationCodeIDs != null && ! operationCodeIDs.isEmpty()) {
            
            // Exactly 5000 IDs still build an IN criteria, while 5001 return null and only log at
            // FINE level.
            if (5000 < operationCodeIDs.size()) {
                
                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
                return null;
            }
            
            criteria = new Criteria(Column.getColumn("OperationCode", "CODE_ID"), operationCodeIDs.toArray(new Long[operationCodeIDs.size()]), QueryConstants.IN);
        }
        
        return criteria;
        
    }

    public Criteria getCriteria(String operationCodeName) {
        
        Criteria criteria = null;
        
        if (operationCodeName != null) {
            criteria = new Criteria(Column.getColumn("OperationCode", "NAME"), operationCodeName, QueryConstants.EQUAL);
        }
        
        return criteria;
        
    }
    
    /**
     * A DataAccessException is logged and turned into a null result, so callers must check for
     * null.
     */
    public DataObject getDataObjectWithAllRecords() {
        
        try {
            return getDataObject("asset_operation_code", "OPERATION_CODE_DATA_OBJECT");
        }
        catch (DataAccessException exception) {
            LOGGER.log(Level.SEVERE, "Unable to fetch operation code records", exception);
            return null;
        }
    }

    /**
     * A null ID yields a null criteria, which is passed unchanged to the inherited getDataObject.
     */
    public DataObject getDataObject(Long operationCodeID) throws DataAccessException {
        
        Criteria criteria =  getCriteria(operationCodeID);
        
        return getDataObject(criteria);
    }

    public DataObject getDataObject(String operationCodeName) throws DataAccessException {
        
        Criteria criteria = getCriteria(operationCodeName);
        
        return getDataObject(criteria);
    }
    
    /**
     * Each getter casts the column value, so the column must hold that Java type or a
     * ClassCastException follows.
     */
    public Long getOperationCodeID(DataObject dataObject) throws DataAccessException {
        
        return (Long) new OperationCode().getValue("CODE_ID", dataObject);
    } 

    public String getOperationCodeName(DataObject dataObject) throws DataAccessException {
        
        return (String) new OperationCode().getValue("NAME", dataObject);
    }
    
    public String getOperationCodeDisplayName(DataObject dataObject) throws DataAccessException {

        return (String) new OperationCode().getValue("DISPLAY_NAME", dataObject);
    }

    public String getOperationCodeLink(DataObject dataObject) throws DataAccessException {

        return (String) new OperationCode().getValue("LINK", dataObject);
    }
}
