/*
 * Tells whether a module id belongs to an active module by turning the id into its API name and
 * asking AssetModuleEntityUtil about that name.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Module-level checks on the asset module tables.
 */
public class AssetModuleEntityDOUtil extends CommonDOUtil {

    private static AssetModuleEntityDOUtil util = null;

    public static synchronized AssetModuleEntityDOUtil getInstance() {
        if (util == null) {
            util = new AssetModuleEntityDOUtil();
        }
        return util;
    }

    public boolean isActive(Long moduleID) {
        AssetModuleEntityUtil modules = AssetModuleEntityUtil.getInstance();
        String apiName = modules.getApiName(moduleID);
        // An id with no API name counts as inactive.
        return apiName != null && Boolean.TRUE.equals(modules.isActive(apiName));
    }
}
