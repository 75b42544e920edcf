package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Name and ID lookups for operation sources that report failures as null rather than throwing.
 */
public class AssetOperationSourceDOUtil extends CommonDOUtil {
    private static final Logger LOGGER = Logger.getLogger(AssetOperationSourceDOUtil.class.getName());
    private static AssetOperationSourceDOUtil util = null;
    /**
     * Created on first use; a failure is logged and null is returned, and a later call tries
     * again.
     */
    public static AssetOperationSourceDOUtil getInstance() {
        if (util == null) {
            try {
                util = new AssetOperationSourceDOUtil();
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", exp);
            }
        }
        return util;
    }

    /**
     * This method will return the ID of Operation Source for given Name
     * @param operationSourceName operationSourceName
     * @return operationSourceID
     */
    public Long getOperationSourceID(String operationSourceName){
        // Only DataAccessException is caught; it is logged at SEVERE and turned into null. Other
        // exceptions reach the caller.
        try {
            AssetOperationSourceDO assetOperationSourceDO = AssetOperationSourceDO.getInstance();
            DataObject dataObject = assetOperationSourceDO.getDataObject(operationSourceName);
            return assetOperationSourceDO.getOperationSourceID(dataObject);
        } catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE, "Exception", exp);
        }
        return null;
    }

    /**
     * This method will return Operation Source ID for Name
     * @param operationSourceName operationSourceName
     * @return operationSourceID
     */
    public Long getID(String operationSourceName){
        return getOperationSourceID(operationSourceName);
    }

    /**
     * This method will return the operation Source name for given operation Source ID
     * @param operationSourceId operationSourceId
     * @return operationSourceName
     */
    public String getName(Long operationSourceId) {
        return getOperationSourceName(operationSourceId);
    }

    /**
     * This method will return the operation Source name for given operation Source ID
     * @param operationSourceId operationSourceId
     * @return operationSourceName
     */
    public String getOperationSourceName(Long operationSourceId) {
        // The row is selected by SOURCEID, and errors are handled as in the ID lookup.
        try {
            AssetOperationSourceDO operationSourceDO = AssetOperationSourceDO.getInstance();
            DataObject dataObject = operationSourceDO.getDataObject(operationSourceId);
            return operationSourceDO.getOperationSourceName(dataObject);
        } catch (DataAccessException exp) {
            LOGGER.log(Level.SEVERE, "Exception", exp);
        }
        return null;
    }


}
