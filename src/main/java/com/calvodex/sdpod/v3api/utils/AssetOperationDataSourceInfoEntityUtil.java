/*
 * Resolves a data source info ID from an entity bean. It first turns the bean's nested middleware
 * and protocol beans into IDs, then queries through the database-backed implementation that
 * getEntityUtil returns. Resolved IDs are written back into the nested beans and into the outer
 * bean.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationDataSourceInfoEntityUtil implements AssetOperationDataSourceInfoEntity {

	private static final Logger LOGGER = Logger.getLogger(AssetOperationDataSourceInfoEntityUtil.class.getName());
	private static AssetOperationDataSourceInfoEntityUtil util = null;
    
    public static AssetOperationDataSourceInfoEntityUtil getInstance() {
        if (util == null) {
			if (util == null) {
	            try {
					util = new AssetOperationDataSourceInfoEntityUtil();
				}
	            catch (Exception e) {
	                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
	            }
			}
        }
        return util;
    }
    
    public AssetOperationDataSourceInfoEntity getEntityUtil() {
		AssetOperationDataSourceInfoEntity entityUtil = null;
		entityUtil = AssetOperationDataSourceInfoEntityDBUtil.getInstance();
		return entityUtil;
	}
	
    @Override
	public Long getID(Long middlewareID, Long protocolID, Boolean isDelta) {
    	AssetOperationDataSourceInfoEntity entityUtil = getEntityUtil();
    	return entityUtil == null ? null : entityUtil.getID(middlewareID, protocolID, isDelta);
	}
    
    /**
     * A bean that already has an ID is returned untouched. Without an ID, a middleware ID is
     * required, so a bean with no middleware, or with one that cannot be resolved, ends in null.
     */
    public EntityBeanObject getEntityBeanObject(EntityBeanObject entityBeanObject) {
    	if (entityBeanObject.getId() != null) {
    		return entityBeanObject;
    	}
    	Long middlewareID = null, protocolID = null;
    	Boolean is_delta = Boolean.FALSE;
    	if (entityBeanObject.has("middleware")) {
    		EntityBeanObject middlewareObject = entityBeanObject.getEntityBeanObject("middleware");
    		if (middlewareObject.getId() != null) {
    			middlewareID = middlewareObject.getId();
    		}
    		else if (!middlewareObject.has("name")) {
				return null;
			}
    		else if (CommonUtil.isValidString(middlewareObject.getString("name"))) {
	    		Long id = AssetOperationMiddlewareEntityUtil.getInstance().getID(middlewareObject.getString("name"));
	    		if (CommonUtil.isValidLong(id)) {
	    			// The nested bean keeps this ID even if the final lookup fails.
	    			middlewareObject.setId(id);
	    			middlewareID = middlewareObject.getId();
	    		}
			}
		}
    	if (entityBeanObject.has("protocol")) {
    		EntityBeanObject protocolObject = entityBeanObject.getEntityBeanObject("protocol");
    		if (protocolObject.getId() != null) {
    			protocolID = protocolObject.getId();
    		}
    		else if (protocolObject.has("name") && CommonUtil.isValidString(protocolObject.getString("name"))) {
	    		Long id = AssetOperationMiddlewareProtocolEntityUtil.getInstance().getID(protocolObject.getString("name"));
	    		if (CommonUtil.isValidLong(id)) {
	    			protocolObject.setId(id);
	    			protocolID = protocolObject.getId();
	    		}
			}
		}
    	// Only a value passing CommonUtil.isValid replaces the FALSE default, so a missing or
    	// invalid is_delta queries with IS_DELTA false.
    	if (entityBeanObject.has("is_delta") && CommonUtil.isValid(entityBeanObject.get("is_delta"))) {
    		is_delta = entityBeanObject.getBoolean("is_delta");
		}
    	// Example: a bean whose middleware name resolves to 5, with no protocol and no is_delta,
    	// calls getID(5, null, false), which uses the null-protocol criterion. A result passing
    	// CommonUtil.isValidLong becomes the bean's ID.
    	if (middlewareID != null) {
			Long id = getID(middlewareID, protocolID, is_delta);
			if (CommonUtil.isValidLong(id)) {
    			entityBeanObject.setId(id);
    			return entityBeanObject;
    		}
		}
    	return null;
	}

}
