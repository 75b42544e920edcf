/*
 * Implements the trigger lookups by forwarding each call to the AssetOperationTriggerDOUtil
 * singleton, fetched again on every call. Because that getInstance can return null after a failed
 * construction, each method returns null in that case instead of calling through.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.logging.Logger;

public class AssetOperationTriggerEntityDBUtil implements AssetOperationTriggerEntity
{

    protected static final Logger LOGGER = Logger.getLogger(AssetOperationTriggerEntityDBUtil.class.getName());

    /**
     * Created on first use without a try/catch; later calls reuse it.
     */
    private static AssetOperationTriggerEntityDBUtil util=null;

    public static AssetOperationTriggerEntityDBUtil getInstance()
    {
        if(util==null)
        {
            util=new AssetOperationTriggerEntityDBUtil();
        }
        return util;
    }



    @Override
    public Long getID(String name)
    {
        AssetOperationTriggerDOUtil doUtil = AssetOperationTriggerDOUtil.getInstance();
        return doUtil == null ? null : doUtil.getID(name);
    }

    @Override
    public String getName(Long id)
    {
        AssetOperationTriggerDOUtil doUtil = AssetOperationTriggerDOUtil.getInstance();
        return doUtil == null ? null : doUtil.getName(id);
    }

    @Override
    public String getDisplayName(Long id)
    {
        AssetOperationTriggerDOUtil doUtil = AssetOperationTriggerDOUtil.getInstance();
        return doUtil == null ? null : doUtil.getDisplayName(id);
    }


    
}
