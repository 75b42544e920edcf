/*
 * Entry point for trigger lookups. Each interface method gets the backing implementation from
 * getEntityUtil, currently always the DB util singleton, forwards the call and returns null if
 * none is available. getEntityBeanObject gives an entity reference an ID by resolving its "name"
 * field when no ID is set.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationTriggerEntityUtil implements AssetOperationTriggerEntity
{
    private static final Logger LOGGER = Logger.getLogger(AssetOperationTriggerEntityUtil.class.getName());
    
    private static AssetOperationTriggerEntityUtil util=null;
    
    /**
     * The null check is repeated inside the try; a construction failure is logged and leaves util
     * null, so the next call retries.
     */
    public static AssetOperationTriggerEntityUtil getInstance()
    {
        if(util==null)
        {
            try
            {
                if(util==null)
                {
                	util=new AssetOperationTriggerEntityUtil();
               }
            }
            catch(Exception e) {
                LOGGER.log(Level.SEVERE,"Instance cannot be created", e);
            }    
        }
        return util;
    }


    
    /**
     * The one place that picks the backing lookup used by every interface method below.
     */
    public AssetOperationTriggerEntity getEntityUtil() {
        AssetOperationTriggerEntity entityUtil =null;
        
        entityUtil = AssetOperationTriggerEntityDBUtil.getInstance();
        
        return entityUtil;
    }
    
    @Override
    public Long getID(String name)
    {
        AssetOperationTriggerEntity entityUtil = getEntityUtil();
        return entityUtil == null ? null : entityUtil.getID(name);
    }

    @Override
    public String getName(Long id)
    {
        AssetOperationTriggerEntity entityUtil = getEntityUtil();
        return entityUtil == null ? null : entityUtil.getName(id);
    }

    @Override
    public String getDisplayName(Long id)
    {
        AssetOperationTriggerEntity entityUtil = getEntityUtil();
        return entityUtil == null ? null : entityUtil.getDisplayName(id);
    }
    

    

	/**
	 * An ID already present is returned unchecked. Otherwise a "name" that passes isValidString is
	 * resolved, and its ID is set on the same object. Null means no valid ID could be found, for
	 * example a missing name or a name that resolves to null. The argument must not be null.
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
