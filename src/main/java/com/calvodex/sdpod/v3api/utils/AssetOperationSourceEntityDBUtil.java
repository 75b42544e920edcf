package com.calvodex.sdpod.v3api.utils;

import java.util.logging.Logger;

/**
 * Implements the operation source contract by delegating each call to AssetOperationSourceDOUtil.
 */
public class AssetOperationSourceEntityDBUtil implements AssetOperationSourceEntity{

    protected static final Logger LOGGER = Logger.getLogger(AssetOperationSourceEntityDBUtil.class.getName());
    private static AssetOperationSourceEntityDBUtil util = null;

    /**
     * Created on first use with no try block, so a constructor failure propagates instead of
     * returning null.
     */
    public static AssetOperationSourceEntityDBUtil getInstance() {
        if (util == null) {
            util = new AssetOperationSourceEntityDBUtil();
        }
        return util;
    }

	/*
	 * This method will return the Operation Source ID for given Operation Source Name
	 * @param operationSourceName operationSourceName
	 * @return operationSourceID
	 */
	@Override
	public Long getID(String operationSourceName){
		// The DO util singleton is null if its construction failed; the result is then null.
		AssetOperationSourceDOUtil doUtil = AssetOperationSourceDOUtil.getInstance();
		return (doUtil == null) ? null : doUtil.getID(operationSourceName);
	}

	/*
	 * This method will return the operation Source name for given Operation Source ID
	 * @param operationSourceId operationSourceID
	 * @return operationSourceName
	 */
	@Override
	public String getName(Long operationSourceId){
		AssetOperationSourceDOUtil doUtil = AssetOperationSourceDOUtil.getInstance();
		return (doUtil == null) ? null : doUtil.getName(operationSourceId);
	}

}
