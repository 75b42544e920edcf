/*
 * Answers middleware lookups in both directions: name to ID, ID to name, and ID to display name.
 * Each lookup fetches the matching data object from the AssetOperationMiddlewareDO singleton and
 * reads one column from it. Each getter has a short alias (getID, getName, getDisplayName), and
 * AssetOperationMiddlewareEntityDBUtil calls those aliases.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationMiddlewareDOUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationMiddlewareDOUtil.class.getName());
    private static AssetOperationMiddlewareDOUtil util = null;

    public static AssetOperationMiddlewareDOUtil getInstance() {
        if (util == null) {
            try {
                util = new AssetOperationMiddlewareDOUtil();
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }
    
    /**
     * Looks up by the NAME column, so getOperationMiddlewareID("x") fetches the data for NAME x
     * and reads MIDDLEWARE_ID from it. A DataAccessException is logged at SEVERE and becomes null;
     * other exceptions propagate.
     */
    public Long getOperationMiddlewareID(String operationMiddlewareName) {
        try {
        	AssetOperationMiddlewareDO assetOperationMiddlewareDO = AssetOperationMiddlewareDO.getInstance();
            final DataObject dataObject = assetOperationMiddlewareDO.getDataObject(operationMiddlewareName);
            return assetOperationMiddlewareDO.getOperationMiddlewareID(dataObject);
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }
    
    public Long getID(String operationMiddlewareName) {
		return getOperationMiddlewareID(operationMiddlewareName);
	}

    /**
     * Fetches by MIDDLEWARE_ID and reads NAME, with the same log-and-null handling of
     * DataAccessException.
     */
    public String getOperationMiddlewareName(Long operationMiddlewareID) {
        try {
        	AssetOperationMiddlewareDO operationMiddlewareDO = AssetOperationMiddlewareDO.getInstance();
            final DataObject dataObject = operationMiddlewareDO.getDataObject(operationMiddlewareID);
            return operationMiddlewareDO.getOperationMiddlewareName(dataObject);
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }
    
    public String getName(Long operationMiddlewareID) {
		return getOperationMiddlewareName(operationMiddlewareID);
	}

    /**
     * Same ID-based fetch as getOperationMiddlewareName, reading DISPLAY_NAME instead.
     */
    public String getOperationMiddlewareDisplayName(Long operationMiddlewareID) {
        try {
        	AssetOperationMiddlewareDO operationMiddlewareDO = AssetOperationMiddlewareDO.getInstance();
            final DataObject dataObject = operationMiddlewareDO.getDataObject(operationMiddlewareID);
            return operationMiddlewareDO.getOperationMiddlewareDisplayName(dataObject);
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }
    
    public String getDisplayName(Long operationMiddlewareID) {
		return getOperationMiddlewareDisplayName(operationMiddlewareID);
	}
    
}
