/*
 * Front for middleware lookups that routes each call to the database-backed implementation
 * returned by getEntityUtil, and answers null if that is null.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationMiddlewareEntityUtil implements AssetOperationMiddlewareEntity {

	private static final Logger LOGGER = Logger.getLogger(AssetOperationMiddlewareEntityUtil.class.getName());
	private static AssetOperationMiddlewareEntityUtil util = null;
    
    /**
     * Lazy creation: a constructor exception is logged and null is returned, and the next call
     * tries again.
     */
    public static AssetOperationMiddlewareEntityUtil getInstance() {
        if (util == null) {
			if (util == null) {
	            try {
					util = new AssetOperationMiddlewareEntityUtil();
				}
	            catch (Exception e) {
	                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
	            }
			}
        }
        return util;
    }
    
    /**
     * Fetches the implementation on each call instead of storing it, so every lookup goes through
     * AssetOperationMiddlewareEntityDBUtil.getInstance.
     */
    public AssetOperationMiddlewareEntity getEntityUtil() {
		AssetOperationMiddlewareEntity entityUtil = null;
		entityUtil = AssetOperationMiddlewareEntityDBUtil.getInstance();
		return entityUtil;
	}
	
    /**
     * AssetOperationDataSourceInfoEntityUtil calls this to turn a middleware name into the ID it
     * queries with.
     */
    @Override
	public Long getID(String name) {
    	AssetOperationMiddlewareEntity entityUtil = getEntityUtil();
    	return entityUtil == null ? null : entityUtil.getID(name);
	}

    @Override
	public String getName(Long id) {
    	AssetOperationMiddlewareEntity entityUtil = getEntityUtil();
    	return entityUtil == null ? null : entityUtil.getName(id);
	}
    
    @Override
	public String getDisplayName(Long id) {
    	AssetOperationMiddlewareEntity entityUtil = getEntityUtil();
    	return entityUtil == null ? null : entityUtil.getDisplayName(id);
	}

}
