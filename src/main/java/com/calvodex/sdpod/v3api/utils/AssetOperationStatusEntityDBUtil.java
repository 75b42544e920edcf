/*
 * Implements the status lookups by passing each call to the AssetOperationStatusDOUtil singleton,
 * which it fetches again on every call. That singleton's getInstance returns null when
 * construction fails, so each method checks for null and returns null instead of calling through.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.logging.Logger;

public class AssetOperationStatusEntityDBUtil implements AssetOperationStatusEntity
{

    protected static final Logger LOGGER = Logger.getLogger(AssetOperationStatusEntityDBUtil.class.getName());

    private static AssetOperationStatusEntityDBUtil util=null;

    /**
     * Created on first use with no try/catch; later calls return the same object.
     */
    public static AssetOperationStatusEntityDBUtil getInstance()
    {
        if(util==null)
        {
            util=new AssetOperationStatusEntityDBUtil();
        }
        return util;
    }



    @Override
    public Long getID(String name)
    {
        AssetOperationStatusDOUtil doUtil = AssetOperationStatusDOUtil.getInstance();
        // A null doUtil means the DO util could not be built; null is returned instead of calling
        // through.
        return doUtil == null ? null : doUtil.getID(name);
    }

    @Override
    public String getName(Long id)
    {
        AssetOperationStatusDOUtil doUtil = AssetOperationStatusDOUtil.getInstance();
        return doUtil == null ? null : doUtil.getName(id);
    }

    @Override
    public String getDisplayName(Long id)
    {
        AssetOperationStatusDOUtil doUtil = AssetOperationStatusDOUtil.getInstance();
        return doUtil == null ? null : doUtil.getDisplayName(id);
    }
    
    @Override
    public Boolean getIsSuccess(Long id)
    {
        AssetOperationStatusDOUtil doUtil = AssetOperationStatusDOUtil.getInstance();
        return doUtil == null ? null : doUtil.getIsSuccess(id);
    }

    @Override
    public Boolean getIsFailure(Long id)
    {
        AssetOperationStatusDOUtil doUtil = AssetOperationStatusDOUtil.getInstance();
        return doUtil == null ? null : doUtil.getIsFailure(id);
    }
    

    
}
