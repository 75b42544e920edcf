/*
 * Looks up single asset operation status records and returns one field from each: the ID for a
 * name, or the name, display name, success or failure flag for an ID. Each lookup gets the shared
 * AssetOperationStatusDO, fetches a DataObject for the key, then reads one column from that
 * DataObject. A DataAccessException is logged at SEVERE and turns into a null result. The short
 * names (getID, getName and so on) only delegate to the longer methods, so
 * AssetOperationStatusEntityDBUtil can call them by the same names its interface uses.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationStatusDOUtil extends CommonDOUtil
{
    private static final Logger LOGGER = Logger.getLogger(AssetOperationStatusDOUtil.class.getName());

	/**
	 * Created on the first call; stays null if the constructor throws, so getInstance then returns
	 * null and tries again on the next call.
	 */
	private static AssetOperationStatusDOUtil util=null;

	public static AssetOperationStatusDOUtil getInstance() {
        if(util==null) {
            try {
            	util=new AssetOperationStatusDOUtil();
            }
            catch(Exception e) {
                LOGGER.log(Level.SEVERE,"Instance cannot be created", e);
            }    
        }
        return util;
    }

    
    /**
     * Two steps through the same DO instance: fetch the DataObject matching the name, then read
     * the ID column from it. Only DataAccessException is caught, so any other exception reaches
     * the caller.
     */
    public Long getOperationStatusID(String operationStatusName) 
    {
    	try {
    		AssetOperationStatusDO assetOperationStatusDO = AssetOperationStatusDO.getInstance();
    		DataObject dataObject = assetOperationStatusDO.getDataObject(operationStatusName);
    		return assetOperationStatusDO.getOperationStatusID(dataObject);
    	}
    	catch(DataAccessException e) {
    		LOGGER.log(Level.SEVERE,"Exception", e);
    	}
    	return null;
    }
    
    /**
     * Short-name alias that the entity DB util calls.
     */
    public Long getID(String operationStatusName) 
    {
    	return getOperationStatusID(operationStatusName);
    }

    
    /**
     * Same fetch-then-read pattern as the ID lookup, keyed by ID this time and reading the name
     * column.
     */
    public String getOperationStatusName(Long operationStatusId) 
    {
    	try {
    		AssetOperationStatusDO operationStatusDO = AssetOperationStatusDO.getInstance();
    		DataObject dataObject = operationStatusDO.getDataObject(operationStatusId);
    		return operationStatusDO.getOperationStatusName(dataObject);
    	}
    	catch(DataAccessException e) {
    		LOGGER.log(Level.SEVERE,"Exception", e);
    	}
    	return null;
    }    

    public String getName(Long operationStatusId) 
    {
    	return getOperationStatusName(operationStatusId);
    }    
    

    
    public String getOperationStatusDisplayName(Long operationStatusId) 
    {
    	try {
    		AssetOperationStatusDO operationStatusDO = AssetOperationStatusDO.getInstance();
    		DataObject dataObject = operationStatusDO.getDataObject(operationStatusId);
    		return operationStatusDO.getOperationStatusDisplayName(dataObject);
    	}
    	catch(DataAccessException e) {
    		LOGGER.log(Level.SEVERE,"Exception", e);
    	}
    	return null;
    }    

    public String getDisplayName(Long operationStatusId) 
    {
    	return getOperationStatusDisplayName(operationStatusId);
    }    
    

    
    /**
     * Returns the stored success flag as it is, with no conversion.
     */
    public Boolean getOperationStatusIsSuccess(Long operationStatusId) 
    {
    	try {
    		AssetOperationStatusDO operationStatusDO = AssetOperationStatusDO.getInstance();
    		DataObject dataObject = operationStatusDO.getDataObject(operationStatusId);
    		return operationStatusDO.getOperationStatusIsSuccess(dataObject);
    	}
    	catch(DataAccessException e) {
    		LOGGER.log(Level.SEVERE,"Exception", e);
    	}
    	return null;
    }    

    public Boolean getIsSuccess(Long operationStatusId) 
    {
    	return getOperationStatusIsSuccess(operationStatusId);
    }    
    

    
    /**
     * Has no column of its own: it fetches the same record as the success lookup and negates that
     * flag, so a success value of true gives false here.
     */
    public Boolean getOperationStatusIsFailure(Long operationStatusId) 
    {
    	try {
    		AssetOperationStatusDO operationStatusDO = AssetOperationStatusDO.getInstance();
    		DataObject dataObject = operationStatusDO.getDataObject(operationStatusId);
    		return !operationStatusDO.getOperationStatusIsSuccess(dataObject);
    	}
    	catch(DataAccessException e) {
    		LOGGER.log(Level.SEVERE,"Exception", e);
    	}
    	return null;
    }    

    /**
     * Alias used through AssetOperationStatusEntity.
     */
    public Boolean getIsFailure(Long operationStatusId) 
    {
    	return getOperationStatusIsFailure(operationStatusId);
    }    
    
}
