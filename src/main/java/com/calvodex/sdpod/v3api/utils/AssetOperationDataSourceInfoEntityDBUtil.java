/*
 * Database-backed data source info lookup that forwards each call to the
 * AssetOperationDataSourceInfoDOUtil singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.logging.Logger;

public class AssetOperationDataSourceInfoEntityDBUtil implements AssetOperationDataSourceInfoEntity {

    protected static final Logger LOGGER = Logger.getLogger(AssetOperationDataSourceInfoEntityDBUtil.class.getName());
    private static AssetOperationDataSourceInfoEntityDBUtil util = null;

    public static AssetOperationDataSourceInfoEntityDBUtil getInstance() {
        if (util == null) {
            util = new AssetOperationDataSourceInfoEntityDBUtil();
        }
        return util;
    }
    
    public Long getID(Long middlewareID, Long protocolId, Boolean isDelta) {
    	AssetOperationDataSourceInfoDOUtil DOUtil = AssetOperationDataSourceInfoDOUtil.getInstance();
		// The DOUtil singleton is null after its construction failed. In that case this returns
		// null instead of throwing.
		return DOUtil == null ? null : DOUtil.getID(middlewareID, protocolId, isDelta);
	}
}
