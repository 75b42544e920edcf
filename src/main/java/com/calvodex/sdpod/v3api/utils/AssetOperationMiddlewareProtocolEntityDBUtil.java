package com.calvodex.sdpod.v3api.utils;

import java.util.logging.Logger;

/**
 * Implements the middleware protocol contract by delegating each call to
 * AssetOperationMiddlewareProtocolDOUtil.
 */
public class AssetOperationMiddlewareProtocolEntityDBUtil implements AssetOperationMiddlewareProtocolEntity{

    protected static final Logger LOGGER = Logger.getLogger(AssetOperationMiddlewareProtocolEntityDBUtil.class.getName());
    private static AssetOperationMiddlewareProtocolEntityDBUtil util = null;

    /**
     * Created on first use with no try block, so a constructor failure propagates and null is
     * never returned.
     */
    public static AssetOperationMiddlewareProtocolEntityDBUtil getInstance() {
        if (util == null) {
            util = new AssetOperationMiddlewareProtocolEntityDBUtil();
        }
        return util;
    }

	/*
	 * This method will return the operation Middleware Protocol ID for given Middleware Protocol Name
	 * @param operationMiddlewareProtocolName operationMiddlewareProtocolName
	 * @return operationMiddlewareProtocolID
	 */
	@Override
	public Long getID(String operationMiddlewareProtocolName){
		// The DO util singleton is null if its construction failed. In that case the result is
		// null rather than an exception.
		AssetOperationMiddlewareProtocolDOUtil doUtil = AssetOperationMiddlewareProtocolDOUtil.getInstance();
		return (doUtil == null) ? null : doUtil.getID(operationMiddlewareProtocolName);
	}

    /*
     * This method will return the operation Middleware Protocol name for given Middleware Protocol ID
     * @param operationMiddlewareProtocolId operationMiddlewareProtocolID
     * @return operationMiddlewareProtocolName
     */
	@Override
	public String getName(Long operationMiddlewareProtocolId){
		AssetOperationMiddlewareProtocolDOUtil doUtil = AssetOperationMiddlewareProtocolDOUtil.getInstance();
		return (doUtil == null) ? null : doUtil.getName(operationMiddlewareProtocolId);
	}

    @Override
    public String getDisplayName(Long operationMiddlewareProtocolId){
        AssetOperationMiddlewareProtocolDOUtil doUtil = AssetOperationMiddlewareProtocolDOUtil.getInstance();
        return (doUtil == null) ? null : doUtil.getDisplayName(operationMiddlewareProtocolId);
    }
}
