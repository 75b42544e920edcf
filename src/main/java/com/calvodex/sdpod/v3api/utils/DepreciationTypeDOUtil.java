/*
 * Turns a depreciation type name into its ID and back, using the DepreciationTypeDO singleton to
 * fetch the row and read the other column. Failures are logged at SEVERE and give null.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DepreciationTypeDOUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(DepreciationTypeDOUtil.class.getName());

    private static DepreciationTypeDOUtil util = null;

    public static DepreciationTypeDOUtil getInstance() {
        if (util == null) {
            try {
                util = new DepreciationTypeDOUtil();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    public Long getDepreciationTypeID(String depreciationTypeName) {
        try {
            DepreciationTypeDO depreciationTypeDO = DepreciationTypeDO.getInstance();
            // The name is matched exactly through the DEPRECIATIONTYPE criteria.
            DataObject dataObject = depreciationTypeDO.getDataObject(depreciationTypeName);
            return depreciationTypeDO.getDepreciationTypeID(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        // Reached only after a caught DataAccessException.
        return null;
    }

    public String getDepreciationTypeName(Long depreciationTypeID) {
        try {
            DepreciationTypeDO depreciationTypeDO = DepreciationTypeDO.getInstance();
            DataObject dataObject = depreciationTypeDO.getDataObject(depreciationTypeID);
            return depreciationTypeDO.getDepreciationTypeName(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        // As above, a failed lookup gives null instead of an exception.
        return null;
    }
}
