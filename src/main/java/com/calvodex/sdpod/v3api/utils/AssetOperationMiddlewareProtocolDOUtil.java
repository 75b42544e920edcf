package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Name and ID lookups for middleware protocols that report failures as null rather than throwing.
 */
public class AssetOperationMiddlewareProtocolDOUtil extends CommonDOUtil {
    private static final Logger LOGGER = Logger.getLogger(AssetOperationMiddlewareProtocolDOUtil.class.getName());
    private static AssetOperationMiddlewareProtocolDOUtil util = null;
    /**
     * Created on first use; a constructor failure is logged, null is returned and a later call
     * tries again.
     */
    public static AssetOperationMiddlewareProtocolDOUtil getInstance() {
        if (util == null) {
            try {
                util = new AssetOperationMiddlewareProtocolDOUtil();
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", exp);
            }
        }
        return util;
    }
    /**
     * This method will return the ID of Middleware Protocol for given Name
     * @param operationMiddlewareProtocolName operationMiddlewareProtocolName
     * @return AssetOperationMiddlewareProtocolID
     */
    public Long getID(String operationMiddlewareProtocolName) {
        // Gives the same result as getOperationMiddlewareProtocolID, under the method name the
        // entity contract uses.
        return getOperationMiddlewareProtocolID(operationMiddlewareProtocolName);
    }
    /**
     * This method will return the ID of Middleware Protocol for given Name
     * @param operationMiddlewareProtocolName operationMiddlewareProtocolName
     * @return AssetOperationMiddlewareProtocolID
     */
    public Long getOperationMiddlewareProtocolID(String operationMiddlewareProtocolName) {
        // Only DataAccessException is caught; it is logged at SEVERE and turned into null. Any
        // other exception, such as one from a null DO instance, reaches the caller.
        try {
            AssetOperationMiddlewareProtocolDO assetOperationMiddlewareProtocolDO = AssetOperationMiddlewareProtocolDO.getInstance();
            DataObject dataObject = assetOperationMiddlewareProtocolDO.getDataObject(operationMiddlewareProtocolName);
            return assetOperationMiddlewareProtocolDO.getOperationMiddlewareProtocolID(dataObject);
        } catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE, "Exception", exp);
        }
        return null;
    }

    /**
     * This method will return the operation Middleware Protocol name for given AssetOperationMiddlewareProtocolID
     * @param operationMiddlewareProtocolId operationMiddlewareProtocolId
     * @return operationMiddlewareProtocolName
     */
    public String getName(Long operationMiddlewareProtocolId) {
        // Gives the same result as getOperationMiddlewareProtocolName.
        return getOperationMiddlewareProtocolName(operationMiddlewareProtocolId);
    }

    /**
     * This method will return the operation Middleware Protocol name for given AssetOperationMiddlewareProtocolID
     * @param operationMiddlewareProtocolId operationMiddlewareProtocolId
     * @return operationMiddlewareProtocolName
     */
    public String getOperationMiddlewareProtocolName(Long operationMiddlewareProtocolId) {
        // The row is selected by PROTOCOL_ID, and the error handling is the same as for the ID
        // lookup by name.
        try {
            AssetOperationMiddlewareProtocolDO operationMiddlewareProtocolDO = AssetOperationMiddlewareProtocolDO.getInstance();
            DataObject dataObject = operationMiddlewareProtocolDO.getDataObject(operationMiddlewareProtocolId);
            return operationMiddlewareProtocolDO.getOperationMiddlewareProtocolName(dataObject);
        } catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE, "Exception", exp);
        }
        return null;
    }
    /**
     * This method will return the operation Middleware Protocol display name for given AssetOperationMiddlewareProtocolID
     * @param operationMiddlewareProtocolId operationMiddlewareProtocolId
     * @return operationMiddlewareProtocolDisplayName
     */
    public String getDisplayName(Long operationMiddlewareProtocolId) {
        // Gives the same result as getOperationMiddlewareProtocolDisplayName.
        return getOperationMiddlewareProtocolDisplayName(operationMiddlewareProtocolId);
    }
    /**
     * This method will return the operation Middleware Protocol display name for given AssetOperationMiddlewareProtocolID
     * @param operationMiddlewareProtocolId operationMiddlewareProtocolId
     * @return operationMiddlewareProtocolDisplayName
     */
    public String getOperationMiddlewareProtocolDisplayName(Long operationMiddlewareProtocolId) {
        // Reads DISPLAY_NAME rather than NAME; errors are handled as in the name lookup.
        try {
            AssetOperationMiddlewareProtocolDO operationMiddlewareProtocolDO = AssetOperationMiddlewareProtocolDO.getInstance();
            DataObject dataObject = operationMiddlewareProtocolDO.getDataObject(operationMiddlewareProtocolId);
            return operationMiddlewareProtocolDO.getOperationMiddlewareProtocolDisplayName(dataObject);
        } catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE, "Exception", exp);
        }
        return null;
    }
}
