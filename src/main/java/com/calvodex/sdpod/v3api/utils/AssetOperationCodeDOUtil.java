/*
 * Looks up one operation code by name or by id and returns its id, name, display name or link.
 * Each lookup gets the shared AssetOperationCodeDO, loads the matching DataObject and reads one
 * column from it. A DataAccessException is logged and turns into null. The short-named methods
 * getID, getName, getDisplayName and getLink only forward to the longer ones, and are the ones
 * AssetOperationCodeEntityDBUtil calls.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationCodeDOUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationCodeDOUtil.class.getName());
    
    private static AssetOperationCodeDOUtil util = null;
    
    /**
     * Same lazy creation as AssetOperationCodeDO: a failed constructor is logged and null is
     * returned, so callers must check for null.
     */
    public static AssetOperationCodeDOUtil getInstance () {
        
        if (util == null) {
            
            try {
                util = new AssetOperationCodeDOUtil();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        
        return util;
 
    }
    
    /**
     * Only DataAccessException is caught; any other exception from loading or reading reaches the
     * caller.
     */
    public Long getOperationCodeID(String operationCodeName) {
        
        try 
        { 
            AssetOperationCodeDO assetOperationCodeDO = AssetOperationCodeDO.getInstance();
            DataObject dataObject = assetOperationCodeDO.getDataObject(operationCodeName);
            
            return assetOperationCodeDO.getOperationCodeID(dataObject);
        } 
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }
    
    public Long getID(String operationCodeName) {
        return getOperationCodeID(operationCodeName);
    }
    
    /**
     * Loads the row by id and reads its NAME column; failures are handled as in
     * getOperationCodeID.
     */
    public String getOperationCodeName(Long operationCodeId) {
        try {
            AssetOperationCodeDO operationCodeDO = AssetOperationCodeDO.getInstance();
            DataObject dataObject = operationCodeDO.getDataObject(operationCodeId);

            return operationCodeDO.getOperationCodeName(dataObject);
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
        
    }
    
    public String getName(Long operationCodeId) {
        return getOperationCodeName(operationCodeId);
    }
    
    /**
     * Same steps as getOperationCodeName, reading DISPLAY_NAME instead.
     */
    public String getOperationCodeDisplayName(Long operationCodeId) {
        try {
            AssetOperationCodeDO operationCodeDO = AssetOperationCodeDO.getInstance();
            DataObject dataObject = operationCodeDO.getDataObject(operationCodeId);

            return operationCodeDO.getOperationCodeDisplayName(dataObject);
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }
    
    public String getDisplayName(Long operationCodeId) {
        return getOperationCodeDisplayName(operationCodeId);
    }
    
    /**
     * Same steps as getOperationCodeName, reading LINK instead.
     */
    public String getOperationCodeLink(Long operationCodeId) {
        try {
            AssetOperationCodeDO operationCodeDO = AssetOperationCodeDO.getInstance();
            DataObject dataObject = operationCodeDO.getDataObject(operationCodeId);

            return operationCodeDO.getOperationCodeLink(dataObject);
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }
    
    public String getLink(Long operationCodeId) {
        return getOperationCodeLink(operationCodeId);
    }
}
