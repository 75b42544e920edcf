/*
 * Translates between asset cost factor names and ids through AssetCostFactorDO, logging any
 * DataAccessException and returning null instead. Fixed lookups for disposal and purchase cost
 * build on the name-to-id lookup, and getCriteriaForAssetCost turns the purchase cost id into a
 * criteria for every other factor.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetCostFactorDOUtil extends CommonDOUtil {
    private static final Logger LOGGER = Logger.getLogger(AssetCostFactorDOUtil.class.getName());

    private static AssetCostFactorDOUtil util = null;

    /**
     * Synchronized, so concurrent first calls create a single instance; a failed construction is
     * logged and leaves null.
     */
    public static synchronized AssetCostFactorDOUtil getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new AssetCostFactorDOUtil();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    public Long getAssetCostFactorID(String assetCostFactorName) {
        try {
            AssetCostFactorDO assetCostFactorDO = AssetCostFactorDO.getInstance();
            DataObject dataObject = assetCostFactorDO.getDataObject(assetCostFactorName);
            return assetCostFactorDO.getAssetCostFactorID(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }

    public String getAssetCostFactorName(Long costFactorID) {
        try {
            AssetCostFactorDO assetCostFactorDO = AssetCostFactorDO.getInstance();
            DataObject dataObject = assetCostFactorDO.getDataObject(costFactorID);
            return assetCostFactorDO.getAssetCostFactorName(dataObject);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
        }
        return null;
    }

    public Long getAssetCostFactorIDForDisposalCost() {
        return getAssetCostFactorID(AssetCostFactorConstant.DISPOSAL_COST);
    }

    public Long getAssetCostFactorIDForPurchaseCost() {
        return getAssetCostFactorID(AssetCostFactorConstant.PURCHASE_COST);
    }

    public Collection<Long> getOperationRestrictedAssetCostFactorIDs() {
        Collection<Long> assetCostFactorIDs = new ArrayList<>();
        // The list always holds one entry, which is null when the disposal cost lookup failed.
        assetCostFactorIDs.add(getAssetCostFactorIDForDisposalCost());
        return assetCostFactorIDs;
    }

    // comparator 1 = not equal: every cost factor except purchase cost
    public Criteria getCriteriaForAssetCost() {
        // If the purchase cost lookup returns null, the comparator form returns a null criteria
        // rather than one that excludes nothing.
        Long assetCostFactorID = getAssetCostFactorIDForPurchaseCost();
        AssetCostFactorDO assetCostFactorDO = AssetCostFactorDO.getInstance();
        return assetCostFactorDO.getCriteria(1, assetCostFactorID);
    }

}
