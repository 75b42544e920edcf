/*
 * Turns a middleware ID, protocol ID and delta flag into a DataSourceInfo INFO_ID. It asks the
 * AssetOperationDataSourceInfoDO singleton for the matching data object and reads that column from
 * it.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationDataSourceInfoDOUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationDataSourceInfoDOUtil.class.getName());

    private static AssetOperationDataSourceInfoDOUtil util = null;

    public static AssetOperationDataSourceInfoDOUtil getInstance() {
        if (util == null) {
            try {
                util = new AssetOperationDataSourceInfoDOUtil();
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }
    
    /**
     * Short alias that AssetOperationDataSourceInfoEntityDBUtil calls.
     */
    public Long getID(Long middlewareID, Long protocolID, Boolean isDelta) {
    	return getOperationDataSourceInfoID(middlewareID, protocolID, isDelta);
	}
    
    /**
     * Only DataAccessException is caught, logged at SEVERE and turned into null; other exceptions
     * reach the caller. A null protocolID still filters on protocol, through the DO's
     * null-protocol criterion.
     */
    public Long getOperationDataSourceInfoID(Long middlewareID, Long protocolID, Boolean isDelta)
    {
        try {
        	AssetOperationDataSourceInfoDO assetOperationDataSourceInfoDO = AssetOperationDataSourceInfoDO.getInstance();
            final DataObject dataObject = assetOperationDataSourceInfoDO.getDataObject(middlewareID, protocolID, isDelta);
            return assetOperationDataSourceInfoDO.getOperationDataSourceInfoID(dataObject);
        }
        catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }

}
