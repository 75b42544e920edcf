/*
 * Looks up the ResourceCategory ids of the IT and Non-IT categories by their CATEGORY value and
 * tests a given id against them, through one lazily created shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asset categories (ResourceCategory by CATEGORY: IT, Non-IT).
 */
public class AssetCategoryEntityUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetCategoryEntityUtil.class.getName());
    private static final String TABLE = "ResourceCategory";
    private static AssetCategoryEntityUtil util = null;

    public static synchronized AssetCategoryEntityUtil getInstance() {
        if (util == null) {
            util = new AssetCategoryEntityUtil();
        }
        return util;
    }

    private Long getID(String category) {
        try {
            // Reads RESOURCECATEGORYID from the first row whose CATEGORY equals the name; a
            // DataAccessException is logged and gives null instead of being thrown.
            return (Long) firstValue(TABLE, "RESOURCECATEGORYID", eq(TABLE, "CATEGORY", category));
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return null;
        }
    }

    public Long getIDForIT() {
        return getID("IT");
    }

    public Long getIDForNONIT() {
        return getID("Non-IT");
    }

    public Boolean isIT(Long categoryID) {
        // The IT id is queried again on every call. A null argument, or a failed lookup that gives
        // null, yields false, so the result is never null.
        return categoryID != null && categoryID.equals(getIDForIT());
    }

    public Boolean isNONIT(Long categoryID) {
        return categoryID != null && categoryID.equals(getIDForNONIT());
    }
}
