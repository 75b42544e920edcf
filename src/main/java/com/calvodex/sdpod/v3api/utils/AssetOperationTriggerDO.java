/*
 * Builds query criteria for the OperationTrigger table and loads its records by trigger ID, ID
 * collection or name, then reads single columns from a loaded DataObject. A shared instance is
 * created lazily by getInstance. The inner OperationTrigger parser ties the inherited ParserImpl
 * lookups to this instance and this table. Each lookup first turns its key into a Criteria, then
 * hands it to the inherited getDataObject(Criteria).
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetOperationTriggerDO  extends CommonDO
{
	private static final Logger LOGGER = Logger.getLogger(AssetOperationTriggerDO.class.getName());
	
	private static AssetOperationTriggerDO util=null;
	
	public static AssetOperationTriggerDO getInstance()
	{
		// If the constructor throws, the failure is logged and null is returned, so callers may
		// receive null.
		if(util==null)
		{
			try
			{
				util=new AssetOperationTriggerDO();
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE,"Instance cannot be created", e);
			}    
		}
		return util;
	}
	
	public class OperationTrigger<T> extends ParserImpl<T>
	{
		public OperationTrigger()
		{
			super(AssetOperationTriggerDO.this);
		}
		public String getTableName()
		{
			return "OperationTrigger";
		}
	}

	public Parser getParserInstance()
	{
		return new OperationTrigger<>();
	}
	
	public Criteria getCriteria(Long operationTriggerID)
	{
		Criteria ret = null;
		// A null ID yields a null Criteria rather than a condition.
		if(operationTriggerID != null) {
			// 0: equal comparison
			ret = new Criteria(Column.getColumn("OperationTrigger", "TRIGGER_ID"), operationTriggerID, QueryConstants.EQUAL);
		}
		return ret;
	}

	public Criteria getCriteria(Object operationTriggerID)
	{
		// The object is converted with CommonUtil.getLong first, so a null result takes the null
		// branch of the Long overload.
		return getCriteria( CommonUtil.getLong(operationTriggerID) );
	}
	
	public Criteria getCriteria(Collection<Long> operationTriggerIDs)
	{
		Criteria ret = null;
		if( operationTriggerIDs != null && !operationTriggerIDs.isEmpty() ) {
			// More than 5000 IDs returns null, just as null or empty input does: 5000 IDs build an
			// IN condition, while 5001 return null.
			if(5000 < operationTriggerIDs.size())
			{
				LOGGER.log(Level.FINE,"Default array limit exceeded.Unable to process");
				return null;
			}
			
			// 8: IN comparison
			ret = new Criteria(Column.getColumn("OperationTrigger", "TRIGGER_ID"), operationTriggerIDs.toArray( new Long[operationTriggerIDs.size()] ), QueryConstants.IN);
		}
		return ret;
	}

	public Criteria getCriteria(String operationTriggerName)
	{
		Criteria ret = null;
		// The name must match the NAME column exactly through EQUAL; a null name gives a null
		// Criteria.
		if( operationTriggerName != null ) {
			ret = new Criteria(Column.getColumn("OperationTrigger", "NAME"), operationTriggerName, QueryConstants.EQUAL);
		}
		return ret;
	}
	
	public DataObject getDataObjectWithAllRecords() {
		DataObject dobj = null;
		try {
			dobj = getDataObject("asset_operation_trigger","OPERATION_TRIGGER_DATA_OBJECT");
		}
		catch(DataAccessException e) {
			// the failure is logged and null is returned
			LOGGER.log(Level.SEVERE, "Unable to load operation trigger records", e);
		}
		return dobj;
	}

	
	public DataObject getDataObject(Long operationTriggerID) throws DataAccessException
	{
		Criteria criteria = getCriteria(operationTriggerID);
		return getDataObject(criteria);
	}
	
	public DataObject getDataObject(String operationTriggerName) throws DataAccessException
	{
		Criteria criteria = getCriteria(operationTriggerName);
		return getDataObject(criteria);
	}

	
	public Long getOperationTriggerID(DataObject dataObject) throws DataAccessException
	{
		// Each getter builds a fresh parser bound to OperationTrigger, and the cast assumes the
		// column holds that type.
		return (Long)new OperationTrigger<>().getValue("TRIGGER_ID", dataObject);
	}
	
	public String getOperationTriggerName(DataObject dataObject) throws DataAccessException
	{
		return (String)new OperationTrigger<>().getValue("NAME", dataObject);
	}
	
	public String getOperationTriggerDisplayName(DataObject dataObject) throws DataAccessException
	{
		return (String)new OperationTrigger<>().getValue("DISPLAY_NAME", dataObject);
	}
}
