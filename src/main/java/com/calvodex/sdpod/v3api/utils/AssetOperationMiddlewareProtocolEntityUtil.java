/*
 * Resolves middleware protocol IDs, names and display names by passing each lookup to the
 * AssetOperationMiddlewareProtocolEntityDBUtil singleton. Each interface method fetches that
 * delegate through getEntityUtil on every call and returns null when no delegate is available,
 * instead of throwing.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationMiddlewareProtocolEntityUtil implements AssetOperationMiddlewareProtocolEntity {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationMiddlewareProtocolEntityUtil.class.getName());
    /**
     * Shared instance, null until the first successful getInstance call.
     */
    private static AssetOperationMiddlewareProtocolEntityUtil util = null;

    /**
     * Synchronized so that concurrent first calls create only one instance; a construction failure
     * is logged and null is returned.
     */
    public static synchronized AssetOperationMiddlewareProtocolEntityUtil getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new AssetOperationMiddlewareProtocolEntityUtil();
                }
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", exp);
            }
        }
        return util;
    }

    /**
     * Always hands back whatever the database utility's getInstance returns, which may be null.
     */
    public AssetOperationMiddlewareProtocolEntity getEntityUtil() {
        AssetOperationMiddlewareProtocolEntity entityUtil = null;
        entityUtil = AssetOperationMiddlewareProtocolEntityDBUtil.getInstance();
        return entityUtil;
    }

	/*
	 * This method will return the operation Middleware Protocol ID for given Middleware Protocol Name
	 * @param operationMiddlewareProtocolName operationMiddlewareProtocolName
	 * @return operationMiddlewareProtocolID
	 */
    @Override
    public Long getID(String operationMiddlewareProtocolName) {
        AssetOperationMiddlewareProtocolEntity entityUtil = getEntityUtil();
        // With no delegate the result is null, the same value a caller sees when the name is not
        // found.
        return (entityUtil == null) ? null : entityUtil.getID(operationMiddlewareProtocolName);
    }

	/*
	 * This method will return the operation Middleware Protocol name for given Middleware Protocol ID
	 * @param operationMiddlewareProtocolId operationMiddlewareProtocolID
	 * @return operationMiddlewareProtocolName
	 */
    @Override
    public String getName(Long operationMiddlewareProtocolId) {
        AssetOperationMiddlewareProtocolEntity entityUtil = getEntityUtil();
        return (entityUtil == null) ? null : entityUtil.getName(operationMiddlewareProtocolId);
    }

    @Override
    public String getDisplayName(Long operationMiddlewareProtocolId) {
        AssetOperationMiddlewareProtocolEntity entityUtil = getEntityUtil();
        // Follows the same null guard as getID and getName, returning the delegate's display name
        // for the ID.
        return (entityUtil == null) ? null : entityUtil.getDisplayName(operationMiddlewareProtocolId);
    }
}
