package com.calvodex.sdpod.v3api.utils;

/**
 * Whether a name is already taken as a module's API name or plural API name, for the consumable modules: the
 * same check as the asset modules'.
 */
public class ConsumableModuleDetailUtil extends AssetModuleDetailUtil {

    private static ConsumableModuleDetailUtil util = null;

    public static synchronized ConsumableModuleDetailUtil getInstance() {
        if (util == null) {
            util = new ConsumableModuleDetailUtil();
        }
        return util;
    }
}
