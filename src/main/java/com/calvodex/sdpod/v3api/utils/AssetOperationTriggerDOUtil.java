/*
 * Turns trigger lookups into single values: the ID for a name, or the name or display name for an
 * ID. Each method gets the AssetOperationTriggerDO singleton, fetches the matching DataObject and
 * reads one column from it. A DataAccessException is logged at SEVERE and becomes null. The
 * short-named methods only delegate to the longer ones, so AssetOperationTriggerEntityDBUtil can
 * call them by its interface names.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationTriggerDOUtil extends CommonDOUtil
{
    private static final Logger LOGGER = Logger.getLogger(AssetOperationTriggerDOUtil.class.getName());

	/**
	 * Lazily built; stays null if construction throws, and later calls retry.
	 */
	private static AssetOperationTriggerDOUtil util=null;

	public static AssetOperationTriggerDOUtil getInstance() {
        if(util==null) {
            try {
            	util=new AssetOperationTriggerDOUtil();
            }
            catch(Exception e) {
                LOGGER.log(Level.SEVERE,"Instance cannot be created", e);
            }    
        }
        return util;
    }

    
    /**
     * Fetches by name, then reads the ID from that same DataObject; only DataAccessException is
     * caught here.
     */
    public Long getOperationTriggerID(String operationTriggerName) 
    {
    	try {
    		AssetOperationTriggerDO assetOperationTriggerDO = AssetOperationTriggerDO.getInstance();
    		DataObject dataObject = assetOperationTriggerDO.getDataObject(operationTriggerName);
    		return assetOperationTriggerDO.getOperationTriggerID(dataObject);
    	}
    	catch(DataAccessException e) {
    		LOGGER.log(Level.SEVERE,"Exception", e);
    	}
    	return null;
    }
    
    public Long getID(String operationTriggerName) 
    {
    	return getOperationTriggerID(operationTriggerName);
    }

    
    /**
     * Fetch by ID, then read the NAME column.
     */
    public String getOperationTriggerName(Long operationTriggerId) 
    {
    	try {
    		AssetOperationTriggerDO operationTriggerDO = AssetOperationTriggerDO.getInstance();
    		DataObject dataObject = operationTriggerDO.getDataObject(operationTriggerId);
    		return operationTriggerDO.getOperationTriggerName(dataObject);
    	}
    	catch(DataAccessException e) {
    		LOGGER.log(Level.SEVERE,"Exception", e);
    	}
    	return null;
    }

    public String getName(Long operationTriggerId) 
    {
    	return getOperationTriggerName(operationTriggerId);
    }
    

    
    /**
     * Fetch by ID, then read DISPLAY_NAME; a failure is logged and gives null.
     */
    public String getOperationTriggerDisplayName(Long operationTriggerId) 
    {
    	try {
    		AssetOperationTriggerDO operationTriggerDO = AssetOperationTriggerDO.getInstance();
    		DataObject dataObject = operationTriggerDO.getDataObject(operationTriggerId);
    		return operationTriggerDO.getOperationTriggerDisplayName(dataObject);
    	}
    	catch(DataAccessException e) {
    		LOGGER.log(Level.SEVERE,"Exception", e);
    	}
    	return null;
    }
    
    public String getDisplayName(Long operationTriggerId) 
    {
    	return getOperationTriggerDisplayName(operationTriggerId);
    }
    
}
