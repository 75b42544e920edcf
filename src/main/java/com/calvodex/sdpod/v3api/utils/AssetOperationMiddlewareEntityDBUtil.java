/*
 * Database-backed middleware lookup that forwards each call to the AssetOperationMiddlewareDOUtil
 * singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.logging.Logger;

public class AssetOperationMiddlewareEntityDBUtil implements AssetOperationMiddlewareEntity {

    protected static final Logger LOGGER = Logger.getLogger(AssetOperationMiddlewareEntityDBUtil.class.getName());
    private static AssetOperationMiddlewareEntityDBUtil util = null;

    /**
     * Creates the instance on first use with no exception handling, unlike the DOUtil it calls, so
     * a constructor failure reaches the caller.
     */
    public static AssetOperationMiddlewareEntityDBUtil getInstance() {
        if (util == null) {
            util = new AssetOperationMiddlewareEntityDBUtil();
        }
        return util;
    }
    
    public Long getID(String name) {
    	AssetOperationMiddlewareDOUtil DOUtil = AssetOperationMiddlewareDOUtil.getInstance();
		// The DOUtil singleton is null after its construction failed, and then each method here
		// returns null.
		return DOUtil == null ? null : DOUtil.getID(name);
	}
    
    @Override
    public String getName(Long id) {
    	AssetOperationMiddlewareDOUtil DOUtil = AssetOperationMiddlewareDOUtil.getInstance();
    	return DOUtil == null ? null : DOUtil.getName(id);
	}
    
    @Override
    public String getDisplayName(Long id) {
    	AssetOperationMiddlewareDOUtil DOUtil = AssetOperationMiddlewareDOUtil.getInstance();
    	return DOUtil == null ? null : DOUtil.getDisplayName(id);
	}
}
