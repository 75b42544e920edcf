/*
 * Wraps the VMInfo table so callers can read, write and filter rows by the WORKSTATIONID and
 * VMNAME columns. Callers get the shared instance from getInstance. The getCriteria overloads turn
 * an ID, an ID collection or a name into a Criteria on those columns. Each accessor builds a fresh
 * VMInfo parser and hands a column name to its getValue, getValues or setValue.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VMInfoDO extends CommonDO {
	
	private static final Logger LOGGER = Logger.getLogger(VMInfoDO.class.getName());
	private static VMInfoDO util 	   = null;
	
	/**
	 * Creates the instance on the first call. If construction throws, the error is logged at
	 * SEVERE, null is returned, and the next call tries again.
	 */
	public static VMInfoDO getInstance() {
		if(util == null) {
			try {
				if(util==null) {
					util = new VMInfoDO();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Instance cannot be created",e);
			}
		}
		return util;
	}
	/**
	 * A non-static inner parser that passes its enclosing VMInfoDO to ParserImpl, so it can only
	 * be created from an existing instance; getTableName tells ParserImpl which table the column
	 * reads and writes target.
	 */
	public class VMInfo<T> extends ParserImpl<T> {
		public VMInfo() {
			super(VMInfoDO.this);
		}
		
		@Override
		public  String getTableName() {
			return "VMInfo";
		}
	}
	    
	@Override
	public  Parser getParserInstance() {
		return new VMInfo<>();
	}
	
	/**
	 * Returns null instead of a criteria when CommonUtil.isValidLong rejects the ID, so callers
	 * must handle a null result.
	 */
	public  Criteria getCriteria(Long resourceID) {
    	Criteria criteria = null;
		if( CommonUtil.isValidLong(resourceID)) {
			criteria = new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL); 
		}
    	return criteria;
    }
	
	public  Criteria getCriteria(UniqueValueHolder resourceID) {
		Criteria criteria = null;
		if( resourceID != null) {
			criteria = new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL); 
		}
    	return criteria;
    }
    
	/**
	 * A UniqueValueHolder goes to its own overload. Any other object is converted by
	 * CommonUtil.getLong and then checked by the Long overload, which yields null if the converted
	 * value is not valid.
	 */
	public  Criteria getCriteria(Object resourceID) {
		if( resourceID instanceof UniqueValueHolder ){
  	    	return getCriteria((UniqueValueHolder) resourceID);
  	    }
	return getCriteria(CommonUtil.getLong(resourceID));
    }
    
	/**
	 * Builds an IN criteria over WORKSTATIONID. It returns null when the collection fails
	 * CommonUtil.isValidCollection or holds more than 5000 IDs: 5000 IDs give a criteria, while
	 * 5001 give null with only a FINE log entry.
	 */
	public  Criteria getCriteria(Collection<Long> resourceIDs) {
		Criteria criteria = null;
  	    if ( CommonUtil.isValidCollection( resourceIDs ) ){
  	    	if(5000 < resourceIDs.size()){
  	 		   	LOGGER.log(Level.FINE,"Default array limit exceeded.Unable to process");
  	 		   	return null;
  	    	}
  	    	criteria = new Criteria( Column.getColumn("VMInfo", "WORKSTATIONID"), resourceIDs.toArray( new Long[resourceIDs.size()] ), QueryConstants.IN ); 
  	    }
  	    return criteria;
    }
    
	public  Criteria getCriteria(String resourceName) {
		Criteria criteria = null;
  	    if ( resourceName != null ){
  	    	criteria = new Criteria(Column.getColumn("VMInfo", "VMNAME"), resourceName, QueryConstants.EQUAL); 
  	    }
  	    return criteria;
    }
    
	/**
	 * Compares WORKSTATIONID with a null value, whereas the getCriteria overloads return no
	 * criteria at all for a missing ID.
	 */
	public  Criteria getNullCriteria() {
		return  new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"),null,QueryConstants.EQUAL); 
	}
    	
	public  <T> T getResourceID(Row row) throws DataAccessException {
    	return new VMInfo<T>().getValue("WORKSTATIONID",row);
    }
    
	public  <T> T getResourceID(DataObject dataObject) throws DataAccessException {
    	return new VMInfo<T>().getValue("WORKSTATIONID",dataObject);
    }
    
	public  void setResourceID(Object resourceID,Row row) throws DataAccessException {
    	new VMInfo<>().setValue("WORKSTATIONID",resourceID,row);
    }
    
	public  Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
    	return new VMInfo<>().getValues("WORKSTATIONID",dataObject);
    }
	
	 /**
	  * These methods read and write the same WORKSTATIONID column as the getResourceID methods, so
	  * temporary and regular IDs share one column in this table.
	  */
	 public  <T> T getTempResourceID(Row row) throws DataAccessException {
	    	return new VMInfo<T>().getValue("WORKSTATIONID",row);
	    }
	    
	    public  <T> T getTempResourceID(DataObject dataObject) throws DataAccessException {
	    	return new VMInfo<T>().getValue("WORKSTATIONID",dataObject);
	    }
	    
	    public  void setTempResourceID(Object resourceID,Row row) throws DataAccessException {
	    	new VMInfo<>().setValue("WORKSTATIONID",resourceID,row);
	    }
	    
	    public  Collection<Long> getTempResourceIDs(DataObject dataObject) throws DataAccessException {
	    	return new VMInfo<>().getValues("WORKSTATIONID",dataObject);
	    }
	    
	    public  String getResourceName(Row row) throws DataAccessException {
	    	return new VMInfo<String>().getValue("VMNAME",row);
	    }
	    
	    public  String getResourceName(DataObject dataObject) throws DataAccessException {
	    	return new VMInfo<String>().getValue("VMNAME",dataObject);
	    }
	    
	    public  void setResourceName(String name,Row row) throws DataAccessException {
	    	new VMInfo<String>().setValue("VMNAME",name,row);
	    }
	    
	    public  void setResourceName(String name,Criteria criteria,DataObject dataObject) throws DataAccessException {
	    	new VMInfo<String>().setValue("VMNAME",name,criteria,dataObject);
	    }

}
