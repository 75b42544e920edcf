/*
 * Implements AssetOperationCodeEntity by forwarding each lookup to the shared
 * AssetOperationCodeDOUtil, which loads the operation code row and reads the requested column. No
 * state is kept here apart from the lazily created shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.logging.Logger;

public class AssetOperationCodeEntityDBUtil implements AssetOperationCodeEntity {

    protected static final Logger LOGGER = Logger.getLogger(AssetOperationCodeEntityDBUtil.class.getName());
    
    private static AssetOperationCodeEntityDBUtil util = null;

    public static AssetOperationCodeEntityDBUtil getInstance() {
        
        if (util == null) {
            util = new AssetOperationCodeEntityDBUtil();
        }
        
        return util;
    }

    @Override
    public Long getID(String operationCode) {
        // Returns null instead of failing when AssetOperationCodeDOUtil could not be created; the
        // other three lookups guard the same way.
        AssetOperationCodeDOUtil doUtil = AssetOperationCodeDOUtil.getInstance();
        
        return (doUtil == null) ? null : doUtil.getID(operationCode);
    }

    @Override
    public String getName(Long operationCodeId) {
        AssetOperationCodeDOUtil doUtil = AssetOperationCodeDOUtil.getInstance();
        
        return (doUtil == null) ? null : doUtil.getName(operationCodeId);
    }

    @Override
    public String getDisplayName(Long operationCodeId) {
        AssetOperationCodeDOUtil doUtil = AssetOperationCodeDOUtil.getInstance();
        
        return (doUtil == null) ? null : doUtil.getDisplayName(operationCodeId);
    }

    @Override
    public String getLink(Long operationCodeId) {
        AssetOperationCodeDOUtil doUtil = AssetOperationCodeDOUtil.getInstance();
        
        return (doUtil == null) ? null : doUtil.getLink(operationCodeId);
    }
}
