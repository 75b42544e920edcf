/*
 * Wraps DepreciationDetailDO lookups into one-call helpers that take an ID or name and return a
 * single column value. Each helper gets the DO singleton, fetches the DataObject, and then reads
 * one column. A DataAccessException is logged at SEVERE and turned into a null result, so callers
 * must check for null and cannot tell a failure apart from an empty value.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DepreciationDetailDOUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(DepreciationDetailDOUtil.class.getName());

    /**
     * Lazily created singleton; it stays null if construction throws.
     */
    private static DepreciationDetailDOUtil util = null;

    public static DepreciationDetailDOUtil getInstance() {
        if (util == null) {
            try {
                util = new DepreciationDetailDOUtil();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    public Long getDepreciationDetailID(String depreciationDetailName) {
        try {
            DepreciationDetailDO depreciationDetailDO = DepreciationDetailDO.getInstance();
            // The name is resolved through the DO's String overload of getDataObject, not by ID.
            DataObject dataObject = depreciationDetailDO.getDataObject(depreciationDetailName);
            return depreciationDetailDO.getDepreciationDetailID(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        // Reached only after the catch block, so a failed lookup returns null instead of throwing.
        return null;
    }

    public Long getDepreciationTypeID(Long depreciationDetailID) {
        try {
            DepreciationDetailDO depreciationDetailDO = DepreciationDetailDO.getInstance();
            // A null ID gives a null criteria in the DO, so what comes back depends on how
            // getDataObject handles a null criteria.
            DataObject dataObject = depreciationDetailDO.getDataObject(depreciationDetailID);
            return depreciationDetailDO.getDepreciationTypeID(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            // Here null is returned inside the catch block; the result is the same as in the name
            // lookup above.
            return null;
        }
    }

    public Long getUsefulLife(Long depreciationDetailID) {
        try {
            DepreciationDetailDO depreciationDetailDO = DepreciationDetailDO.getInstance();
            DataObject dataObject = depreciationDetailDO.getDataObject(depreciationDetailID);
            return depreciationDetailDO.getUsefulLife(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }

    public Double getSalvageValue(Long depreciationDetailID) {
        try {
            DepreciationDetailDO depreciationDetailDO = DepreciationDetailDO.getInstance();
            DataObject dataObject = depreciationDetailDO.getDataObject(depreciationDetailID);
            // Salvage value and percent are cast to Double, unlike the Long ID, type and life
            // columns.
            return depreciationDetailDO.getSalvageValue(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }

    public Double getDepreciationPercent(Long depreciationDetailID) {
        try {
            DepreciationDetailDO depreciationDetailDO = DepreciationDetailDO.getInstance();
            DataObject dataObject = depreciationDetailDO.getDataObject(depreciationDetailID);
            return depreciationDetailDO.getDepreciationPercent(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }
}
