/*
 * Resolves asset operation codes between names and IDs by forwarding each lookup to the singleton
 * that AssetOperationCodeEntityDBUtil.getInstance returns, and answers null when that singleton is
 * null. getEntityBeanObject uses the name lookup to fill in a missing ID on an entity bean.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationCodeEntityUtil implements AssetOperationCodeEntity {

	private static final Logger LOGGER = Logger.getLogger(AssetOperationCodeEntityUtil.class.getName());
	private static AssetOperationCodeEntityUtil util = null;
    
    /**
     * Creates the shared instance on the first call. If the constructor throws, the error is
     * logged and null is returned, so the next call tries again.
     */
    public static AssetOperationCodeEntityUtil getInstance() {
        if (util == null) {
			if (util == null) {
	            try {
					util = new AssetOperationCodeEntityUtil();
				}
	            catch (Exception e) {
	                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
	            }
			}
        }
        return util;
    }
    
    public AssetOperationCodeEntity getEntityUtil() {
		AssetOperationCodeEntity entityUtil = null;
		entityUtil = AssetOperationCodeEntityDBUtil.getInstance();
		return entityUtil;
	}
	
    @Override
	public Long getID(String name) {
    	AssetOperationCodeEntity entityUtil = getEntityUtil();
    	return entityUtil == null ? null : entityUtil.getID(name);
	}
    
    @Override
    public String getName(Long id) {
    	AssetOperationCodeEntity entityUtil = getEntityUtil();
    	return entityUtil == null ? null : entityUtil.getName(id);
	}
    
    @Override
    public String getDisplayName(Long id) {
    	AssetOperationCodeEntity entityUtil = getEntityUtil();
    	return entityUtil == null ? null : entityUtil.getDisplayName(id);
	}

    @Override
    public String getLink(Long id) {
        AssetOperationCodeEntity entityUtil = getEntityUtil();
        return entityUtil == null ? null : entityUtil.getLink(id);
    }

    /**
     * Mutates and returns the given bean. A bean that already has an ID comes back untouched. A
     * bean whose "name" passes CommonUtil.isValidString gets the ID found for that name. Any other
     * bean yields null, as does a name whose ID fails CommonUtil.isValidLong.
     */
    public EntityBeanObject getEntityBeanObject(EntityBeanObject entityBeanObject) {
    	if (entityBeanObject.getId() != null) {
    		return entityBeanObject;
    	}
    	else if (entityBeanObject.has("name") && CommonUtil.isValidString(entityBeanObject.getString("name"))) {
    		Long id = getID(entityBeanObject.getString("name"));
    		if (CommonUtil.isValidLong(id)) {
    			entityBeanObject.setId(id);
    			return entityBeanObject;
    		}
    	}
    	return null;
	}
}
