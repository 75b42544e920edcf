/*
 * Finds ResourceType ids by their TYPE value and checks a given id against the Asset or Component
 * type. Each check runs a fresh query, and a failed query is logged and gives null.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset types (ResourceType by TYPE: Asset, Component, Consumable, Software).
 */
public class AssetTypeEntityUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetTypeEntityUtil.class.getName());
    private static final String TABLE = "ResourceType";
    private static AssetTypeEntityUtil util = null;

    public static synchronized AssetTypeEntityUtil getInstance() {
        if (util == null) {
            util = new AssetTypeEntityUtil();
        }
        return util;
    }

    public Long getID(String type) {
        try {
            return (Long) firstValue(TABLE, "RESOURCETYPEID", eq(TABLE, "TYPE", type));
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }

    public Long getIDForAsset() {
        return getID("Asset");
    }

    public Long getIDForComponent() {
        return getID("Component");
    }

    public Long getIDForConsumable() {
        return getID("Consumable");
    }

    /**
     * The types whose product types carry an asset category: assets and components.
     */
    public Long[] getIDsForAssetCategory() {
        List<Long> ids = new ArrayList<>();
        // Asset comes first, then Component. A type with no row is dropped, so the array holds
        // zero to two ids.
        for (Long id : new Long[]{getIDForAsset(), getIDForComponent()}) {
            if (id != null) {
                ids.add(id);
            }
        }
        return ids.toArray(new Long[0]);
    }

    public Boolean isAsset(Long assetTypeID) {
        // A null id is never an asset. The Asset id is read again on each call, so a missing Asset
        // row makes every id false.
        return assetTypeID != null && assetTypeID.equals(getIDForAsset());
    }

    public Boolean isComponent(Long assetTypeID) {
        // Same rule as isAsset, applied to the Component id.
        return assetTypeID != null && assetTypeID.equals(getIDForComponent());
    }
}
