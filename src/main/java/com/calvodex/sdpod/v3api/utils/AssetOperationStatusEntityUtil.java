/*
 * Entry point for status lookups: each interface method asks getEntityUtil for the backing
 * implementation, currently always the DB util singleton, and forwards the call, returning null if
 * none is available. The bean overloads pull an ID out of an AssetOperationStatusBean and fall
 * back to a caller-given default when the bean or its ID is not valid. getEntityBeanObject fills
 * in a missing ID by resolving the bean's "name" field.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.AssetOperationStatusBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationStatusEntityUtil implements AssetOperationStatusEntity
{
    private static final Logger LOGGER = Logger.getLogger(AssetOperationStatusEntityUtil.class.getName());
    
    private static AssetOperationStatusEntityUtil util=null;
    
    /**
     * The null check is repeated inside the try; a failed construction is logged and leaves util
     * null for the next call to retry.
     */
    public static AssetOperationStatusEntityUtil getInstance()
    {
        if(util==null)
        {
            try
            {
                if(util==null)
                {
                	util=new AssetOperationStatusEntityUtil();
               }
            }
            catch(Exception e) {
                LOGGER.log(Level.SEVERE,"Instance cannot be created", e);
            }    
        }
        return util;
    }


    
    /**
     * Single place that chooses the backing lookup; every interface method here goes through it.
     */
    public AssetOperationStatusEntity getEntityUtil() {
        AssetOperationStatusEntity entityUtil =null;
        
        entityUtil = AssetOperationStatusEntityDBUtil.getInstance();
        
        return entityUtil;
    }
    
    @Override
    public Long getID(String name)
    {
        AssetOperationStatusEntity entityUtil = getEntityUtil();
        return entityUtil == null ? null : entityUtil.getID(name);
    }

    @Override
    public String getName(Long id)
    {
        AssetOperationStatusEntity entityUtil = getEntityUtil();
        return entityUtil == null ? null : entityUtil.getName(id);
    }

    @Override
    public String getDisplayName(Long id)
    {
        AssetOperationStatusEntity entityUtil = getEntityUtil();
        return entityUtil == null ? null : entityUtil.getDisplayName(id);
    }
    
    @Override
    public Boolean getIsSuccess(Long id)
    {
        AssetOperationStatusEntity entityUtil = getEntityUtil();
        return entityUtil == null ? null : entityUtil.getIsSuccess(id);
    }
    
    
    @Override
    public Boolean getIsFailure(Long id)
    {
        AssetOperationStatusEntity entityUtil = getEntityUtil();
        return entityUtil == null ? null : entityUtil.getIsFailure(id);
    }

    
    /**
     * Returns alt when the bean fails CommonUtil.isValid or its fetchID(null) result fails
     * isValidLong; for example, a bean with no ID and alt=false gives false. Once a valid ID is
     * found, the ID lookup decides the result, which can still be null if that lookup fails,
     * whatever alt is.
     */
    public Boolean getIsSuccess(AssetOperationStatusBean assetOperationStatusBean, Boolean alt)
    {
    	if(CommonUtil.isValid(assetOperationStatusBean)) {
    		Long id = assetOperationStatusBean.fetchID(null);
    		if(CommonUtil.isValidLong(id)) {
    			return getIsSuccess(id);
    		}
    	}
    	return alt;
    }

    /**
     * Same fallback rules as the success overload, but returns the negated flag from the failure
     * lookup.
     */
    public Boolean getIsFailure(AssetOperationStatusBean assetOperationStatusBean, Boolean alt)
    {
    	if(CommonUtil.isValid(assetOperationStatusBean)) {
    		Long id = assetOperationStatusBean.fetchID(null);
    		if(CommonUtil.isValidLong(id)) {
    			return getIsFailure(id);
    		}
    	}
    	return alt;
    }



	/**
	 * Makes sure the reference carries an ID. An ID that is already set is returned as it is,
	 * without checking that it exists. Otherwise a "name" that passes isValidString is resolved,
	 * and its ID is written into this same object. Null is returned when neither path gives a
	 * valid ID, for example a name whose lookup returns null. The argument is dereferenced at
	 * once, so it must not be null.
	 */
	public EntityBeanObject getEntityBeanObject(EntityBeanObject entityBeanObject) 
	{
		if(entityBeanObject.getId() != null) {
			return entityBeanObject;
		}
		else if(entityBeanObject.has("name") && CommonUtil.isValidString(entityBeanObject.getString("name"))) {
			Long id = this.getID(entityBeanObject.getString("name"));
			if(CommonUtil.isValidLong(id)) {
				entityBeanObject.setId(id);
				return entityBeanObject;
			}
		}
		return null;
	}
    
}
