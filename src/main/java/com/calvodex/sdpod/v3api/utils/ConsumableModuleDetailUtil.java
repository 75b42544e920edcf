package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether a name is already taken as a module's API name or plural API name (EntityDefinition).
 */
public class ConsumableModuleDetailUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(ConsumableModuleDetailUtil.class.getName());
    private static ConsumableModuleDetailUtil util = null;

    public static synchronized ConsumableModuleDetailUtil getInstance() {
        if (util == null) {
            util = new ConsumableModuleDetailUtil();
        }
        return util;
    }

    private boolean exists(String column, String name) {
        try {
            return name != null && firstValue("EntityDefinition", "ENTITY_ID", eq("EntityDefinition", column, name.toLowerCase())) != null;
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            return false;
        }
    }

    public boolean isModuleAPIName(String name) {
        return exists("API_NAME", name);
    }

    public boolean isModuleAPIPluralName(String name) {
        return exists("API_PLURAL_NAME", name);
    }
}
