/*
 * Ties asset records to the extra tables their product type needs, by handing out a per-type util
 * that adds or removes those rows for one or many resource IDs. getDOUtil picks the util from an
 * API name or a product type ID. Adding runs a chain: the base step finds or places the asset row
 * through AssetDO, then each subclass does the same for its own table, and new rows are gathered
 * in a temporary DataObject that is merged into the caller's DataObject once the chain ends.
 * Removing marks rows deleted inside the caller's DataObject when they are there and otherwise
 * deletes through the enclosing instance. The outer methods cut ID collections into slices of 50
 * before passing them to a util, and the update methods write product columns on Resources and
 * save.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Extends CommonDO, whose delete, getRows and update methods the nested utils and the update
 * methods below call through this enclosing instance.
 */
public class AssetTableUtil extends CommonDO
{
	protected static final Logger LOGGER = Logger.getLogger(AssetTableUtil.class.getName());
	/**
	 * Shared instance for getInstance; starts null and is set on the first call that finds it
	 * unset.
	 */
	private static AssetTableUtil util = null;
	/**
	 * Builds the shared instance on the first call and returns the stored one afterwards. Besides
	 * serving the outer methods, it is the enclosing instance needed to build the nested util
	 * classes, because they are inner (non-static) classes.
	 */
	public static AssetTableUtil getInstance()
	{
		if(util == null)
		{
			try
			{
				if(util == null)
				{
					util = new AssetTableUtil();
				}
			}
			catch(Exception e)
			{

			}
		}
		return util;
	}
	
	/**
	 * Contract each per-type util follows: getPreRequisiteTables names the tables a type touches,
	 * addAssociation ties one or many resource IDs to that type's rows, and removeAssociation
	 * unties them. In the shown implementations the single-ID overload taking a tempDataObject
	 * leaves the merge to its caller, while the two-argument and collection overloads merge
	 * themselves.
	 */
	public static interface DefaultTableUtil
	{
		/**
		 * Every shown implementation builds a new list per call, so a caller or subclass may
		 * append to the result without affecting later calls.
		 */
		public List<String> getPreRequisiteTables();
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException;
		public void addAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception;
		/**
		 * Returns the row of the type's own table, or null when nothing was placed; new rows go
		 * into tempDataObject, and existing rows that are changed stay in dataObject.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException;
		public void addAssociation(Collection<Long> resourceIDs, DataObject tempDataObject, DataObject dataObject) throws Exception;
		/**
		 * In the implementations that act, this form deletes straight through the enclosing
		 * instance and does not look at any DataObject.
		 */
		public void removeAssociation(Long resourceID) throws Exception;
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception;
		/**
		 * In the implementations that act, this form first marks a matching row deleted inside
		 * dataObject and deletes directly only when none is found there.
		 */
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception ;
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception;
	}
	
	/**
	 * Gives every util built on it the collection forms of addAssociation by looping the single-ID
	 * form. As a non-static inner class, each instance holds a reference to the enclosing
	 * AssetTableUtil, which is how subclasses reach its delete and getRows.
	 */
	public abstract class DefaultTableUtilImp extends CommonDOUtil implements DefaultTableUtil
	{
		/**
		 * Reads the named table's definition from the metadata and takes its primary key column
		 * list; only a key of exactly one column is looked at, and a null name does nothing.
		 */
		public void init(String tableName) throws Exception
		{
			if(tableName != null)
			{
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
				PrimaryKeyDefinition primaryKeyDefinition = td.getPrimaryKey();
				List<String> primaryColumnNameList = primaryKeyDefinition.getColumnList();
				if(primaryColumnNameList != null && primaryColumnNameList.size() == 1)
				{
					String primaryKeyColumnName = primaryColumnNameList.get(0);
					
				}
			}
		}
		
		
		/**
		 * Makes a fresh temporary DataObject and delegates to the three-argument loop; an invalid
		 * collection or DataObject skips the whole call.
		 */
		public void addAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			if(CommonUtil.isValidCollection(resourceIDs)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				addAssociation(resourceIDs, tempDataObject, dataObject);
			}
		}
		
		/**
		 * Calls the single-ID three-argument addAssociation once per ID with one shared
		 * tempDataObject. The call is virtual, so on a ComputerTableUtil it runs that class's full
		 * chain per ID. Example: IDs {11, 12} give two per-ID calls, each of which may add rows to
		 * the temp object, followed by one merge that carries all of them into dataObject.
		 */
		public void addAssociation(Collection<Long> resourceIDs, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			if(CommonUtil.isValidCollection(resourceIDs)
			&& CommonUtil.isValid(tempDataObject)
			&& CommonUtil.isValid(dataObject))
			{
				Long resourceID = null;
				for(Iterator<Long> iterator = resourceIDs.iterator(); iterator.hasNext(); )
				{
					resourceID = iterator.next();
					addAssociation(resourceID, tempDataObject, dataObject);
				}
				if(tempDataObject != null
				&& dataObject != null)
				{
					// Until this merge, rows created for earlier IDs sit only in tempDataObject,
					// so the per-ID lookups, which search dataObject, do not see them.
					dataObject.merge(tempDataObject);
				}
			}
		}
	}
	
	/**
	 * Base for the asset subtypes: places the asset row through AssetDO and lists Resources as its
	 * only prerequisite. Each subclass calls this step through super before handling its own
	 * table.
	 */
	public class DefaultAssetTableUtil extends DefaultTableUtilImp
	{
		@Override
		public List<String> getPreRequisiteTables() {
			List<String> tableNames = new ArrayList<String>();
			
			tableNames.add("Resources");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Finds or places the asset row for resourceID in three steps: a row already matched by
		 * this ID in dataObject is returned as is; else a row matched by getNullCriteria is
		 * claimed by writing the ID into it and updating it in dataObject; else a new row gets the
		 * ID and goes into tempDataObject. A null ID with no first match returns null.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
	    	AssetDO assetDO = AssetDO.getInstance();
			Criteria criteria = assetDO.getCriteria(resourceID);
			Row row = assetDO.getRow(criteria, dataObject);
	 		if(row ==  null
	 		&& resourceID != null)
			{
 				// The second lookup lets an existing row matched by getNullCriteria be reused and
 				// given this ID, so a second asset row is not created next to it.
 				criteria = assetDO.getNullCriteria();
				row = assetDO.getRow(criteria, dataObject);
				if(row == null)
				{
					row = assetDO.getRow();
					assetDO.setResourceID(resourceID, row);
 					// The new row goes into tempDataObject rather than dataObject; the wrapper's
 					// merge, or the caller's, moves it across afterwards.
 					assetDO.addRow(row, tempDataObject);
				}
				else
				{
					assetDO.setResourceID(resourceID, row);
 					// The claimed row already lives in dataObject, so it is updated there instead
 					// of being added to the temp object.
 					assetDO.updateRow(row, dataObject);
				}
			}
	 		// Subclasses test this result for null and skip their own table when it is null.
	 		return row;
		}
		
		/**
		 * Every subclass overrides all four remove methods with its own table's criteria.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			
		}
		
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			
		}
	}

	/**
	 * Adds the AccessPointAsset table on top of the asset row.
	 */
	public class AccessPointTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, AccessPointAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("AccessPointAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Runs the base asset step with both DataObjects first and handles AccessPointAsset only
		 * when that step produced a row; otherwise returns null.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				AccessPointAssetDO accessPointAssetDO = AccessPointAssetDO.getInstance();
				Criteria criteria = accessPointAssetDO.getCriteria(resourceID);
				Row row = accessPointAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// The fallback lookup here builds its criteria from the value 0 through
	 				// getCriteria, where the sibling utils call getNullCriteria; a row it matches
	 				// is claimed by writing this resource ID into it.
	 				criteria = accessPointAssetDO.getCriteria(0);
					row = accessPointAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = accessPointAssetDO.getRow();
						accessPointAssetDO.setResourceID(resourceID, row);
						accessPointAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						accessPointAssetDO.setResourceID(resourceID, row);
						accessPointAssetDO.updateRow(row, dataObject);
					}
				}
		 		// Returns the access point row, not the asset row; a row matched by the first
		 		// lookup comes back without any change.
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Deletes the rows matched by the access point criteria through the enclosing instance,
		 * bypassing any DataObject; a null criteria skips the delete.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			AccessPointAssetDO accessPointAssetDO = AccessPointAssetDO.getInstance();
			Criteria criteria = accessPointAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			AccessPointAssetDO accessPointAssetDO = AccessPointAssetDO.getInstance();
			Criteria criteria = accessPointAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			AccessPointAssetDO accessPointAssetDO = AccessPointAssetDO.getInstance();
	    		Criteria criteria = accessPointAssetDO.getCriteria(resourceID);
	    		Row row = accessPointAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			AccessPointAssetDO accessPointAssetDO = AccessPointAssetDO.getInstance();
			Criteria criteria = accessPointAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Extends the IP phone util, so its add chain is asset row, then IPPhoneAsset, then its own
	 * table, and its prerequisites come out as [Resources, IPPhoneAsset, CiscoIPPhoneAsset].
	 */
	public class CiscoIPPhoneTableUtil extends IPPhoneTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("CiscoIPPhoneAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			// super is IPPhoneTableUtil here, and its result is the IPPhoneAsset row, so this
			// table is handled only when both the asset and IP phone steps produced rows.
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				CiscoIPPhoneAssetDO ciscoIPPhoneAssetDO = CiscoIPPhoneAssetDO.getInstance();
				Criteria criteria = ciscoIPPhoneAssetDO.getCriteria(resourceID);
				Row row = ciscoIPPhoneAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				criteria = ciscoIPPhoneAssetDO.getNullCriteria();
					row = ciscoIPPhoneAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = ciscoIPPhoneAssetDO.getRow();
						ciscoIPPhoneAssetDO.setResourceID(resourceID, row);
						// Unlike the plain subtypes, this table also gets setTempResourceID on
						// every path that has an ID, new rows included.
						ciscoIPPhoneAssetDO.setTempResourceID(resourceID, row);
						ciscoIPPhoneAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						ciscoIPPhoneAssetDO.setResourceID(resourceID, row);
						ciscoIPPhoneAssetDO.setTempResourceID(resourceID, row);
						ciscoIPPhoneAssetDO.updateRow(row, dataObject);
					}
				}
		 		else if(resourceID != null)
		 		{
		 			// A row already matched by this ID still has its temp resource ID rewritten
		 			// and is updated in dataObject, which the plain subtypes do not do.
		 			ciscoIPPhoneAssetDO.setTempResourceID(resourceID, row);
					ciscoIPPhoneAssetDO.updateRow(row, dataObject);
		 		}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Removal covers only this util's own table; the IPPhoneAsset and asset rows are left in
		 * place because the parent's remove methods are not called.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			CiscoIPPhoneAssetDO ciscoIPPhoneAssetDO = CiscoIPPhoneAssetDO.getInstance();
			Criteria criteria = ciscoIPPhoneAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			CiscoIPPhoneAssetDO ciscoIPPhoneAssetDO = CiscoIPPhoneAssetDO.getInstance();
			Criteria criteria = ciscoIPPhoneAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Looks in dataObject first and falls back to the direct single-ID delete above.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			CiscoIPPhoneAssetDO ciscoIPPhoneAssetDO = CiscoIPPhoneAssetDO.getInstance();
	    		Criteria criteria = ciscoIPPhoneAssetDO.getCriteria(resourceID);
	    		Row row = ciscoIPPhoneAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Rows found in dataObject are marked deleted there; only an empty result leads to the
		 * direct delete of all IDs.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			CiscoIPPhoneAssetDO ciscoIPPhoneAssetDO = CiscoIPPhoneAssetDO.getInstance();
			Criteria criteria = ciscoIPPhoneAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds the SystemInfo table and copies the asset's name into it; the virtual host and virtual
	 * machine utils extend this class and so run this step too.
	 */
	public class ComputerTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			List<String> tableNames = super.getPreRequisiteTables();
			
			// Gives [Resources, SystemInfo]; the two virtual subclasses append one more table
			// after these.
			tableNames.add("SystemInfo");
			
			return tableNames;
		}
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Every path with a non-null ID copies the resource name from superRow, the asset row from
		 * the base step, into the SystemInfo row, so the name follows the asset even when the
		 * SystemInfo row already existed.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				SystemInfoDO systemInfoDO = SystemInfoDO.getInstance();
				Criteria criteria = systemInfoDO.getCriteria(resourceID);
				Row row = systemInfoDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				criteria = systemInfoDO.getNullCriteria();
					row = systemInfoDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = systemInfoDO.getRow();
						systemInfoDO.setResourceID(resourceID, row);
						AssetDO assetDO = AssetDO.getInstance();
						// The name is read from superRow, so the base step must run before this
						// point; without it there is no row to read from.
						systemInfoDO.setResourceName(assetDO.getResourceName(superRow), row);
						systemInfoDO.addRow(row, tempDataObject);
					}
					else
					{
						systemInfoDO.setResourceID(resourceID, row);
						AssetDO assetDO = AssetDO.getInstance();
						systemInfoDO.setResourceName(assetDO.getResourceName(superRow), row);
						systemInfoDO.updateRow(row, dataObject);
					}
				}
		 		else if(resourceID != null)
		 		{
		 			// Existing SystemInfo row matched by ID: only the name is refreshed before the
		 			// update, since the ID already matches.
		 			AssetDO assetDO = AssetDO.getInstance();
					systemInfoDO.setResourceName(assetDO.getResourceName(superRow), row);
		 			systemInfoDO.updateRow(row, dataObject);
		 		}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Deletes SystemInfo data only; the asset row stays.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			SystemInfoDO systemInfoDO = SystemInfoDO.getInstance();
			Criteria criteria = systemInfoDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			SystemInfoDO systemInfoDO = SystemInfoDO.getInstance();
			Criteria criteria = systemInfoDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Single-ID removal tries dataObject first and falls back to the direct delete.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			SystemInfoDO systemInfoDO = SystemInfoDO.getInstance();
	    		Criteria criteria = systemInfoDO.getCriteria(resourceID);
	    		Row row = systemInfoDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Bulk removal marks SystemInfo rows found in dataObject deleted, or deletes them all
		 * directly when none are found.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			SystemInfoDO systemInfoDO = SystemInfoDO.getInstance();
			Criteria criteria = systemInfoDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds FirewallAsset after the asset row, using the plain order: match by ID, claim via null
	 * criteria, or create.
	 */
	public class FirewallTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Base list first, then FirewallAsset: [Resources, FirewallAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("FirewallAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Nothing is written to FirewallAsset when the base asset step returned null.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				FirewallAssetDO firewallAssetDO = FirewallAssetDO.getInstance();
				Criteria criteria = firewallAssetDO.getCriteria(resourceID);
				Row row = firewallAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				criteria = firewallAssetDO.getNullCriteria();
					row = firewallAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = firewallAssetDO.getRow();
						firewallAssetDO.setResourceID(resourceID, row);
						// The new firewall row joins the new asset row in the same tempDataObject,
						// so both reach dataObject in one merge.
						firewallAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						firewallAssetDO.setResourceID(resourceID, row);
						firewallAssetDO.updateRow(row, dataObject);
					}
				}
		 		// A firewall row matched by the first lookup is returned without updating it.
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete by the firewall criteria; the asset row is not touched.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			FirewallAssetDO firewallAssetDO = FirewallAssetDO.getInstance();
			Criteria criteria = firewallAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			FirewallAssetDO firewallAssetDO = FirewallAssetDO.getInstance();
			Criteria criteria = firewallAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Prefers the row held in dataObject; otherwise deletes directly.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			FirewallAssetDO firewallAssetDO = FirewallAssetDO.getInstance();
	    		Criteria criteria = firewallAssetDO.getCriteria(resourceID);
	    		Row row = firewallAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Marks found rows deleted in dataObject; deletes all IDs directly only if none were
		 * found.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			FirewallAssetDO firewallAssetDO = FirewallAssetDO.getInstance();
			Criteria criteria = firewallAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds IPPhoneAsset after the asset row; the IP phone subclass above reaches this chain
	 * through its super call.
	 */
	public class IPPhoneTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, IPPhoneAsset]; the subclass appends one more table.
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("IPPhoneAsset");
			
			return tableNames;
		}
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			// When reached through the subclass's super call, the row returned here is what that
			// subclass checks before handling its own table.
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				IPPhoneAssetDO ipPhoneAssetDO = IPPhoneAssetDO.getInstance();
				Criteria criteria = ipPhoneAssetDO.getCriteria(resourceID);
				Row row = ipPhoneAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// Second lookup through getNullCriteria; a matched row is claimed for this ID
	 				// instead of creating another.
	 				criteria = ipPhoneAssetDO.getNullCriteria();
					row = ipPhoneAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = ipPhoneAssetDO.getRow();
						ipPhoneAssetDO.setResourceID(resourceID, row);
						ipPhoneAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						ipPhoneAssetDO.setResourceID(resourceID, row);
						ipPhoneAssetDO.updateRow(row, dataObject);
					}
				}
		 		// Returns the IPPhoneAsset row, or null when the asset step produced nothing.
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete limited to IPPhoneAsset data.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			IPPhoneAssetDO ipPhoneAssetDO = IPPhoneAssetDO.getInstance();
			Criteria criteria = ipPhoneAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			IPPhoneAssetDO ipPhoneAssetDO = IPPhoneAssetDO.getInstance();
			Criteria criteria = ipPhoneAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Removal through dataObject when the row is there, else the direct delete.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			IPPhoneAssetDO ipPhoneAssetDO = IPPhoneAssetDO.getInstance();
	    		Criteria criteria = ipPhoneAssetDO.getCriteria(resourceID);
	    		Row row = ipPhoneAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Bulk form of the same choice between marking rows in dataObject and deleting directly.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			IPPhoneAssetDO ipPhoneAssetDO = IPPhoneAssetDO.getInstance();
			Criteria criteria = ipPhoneAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds IPSAsset after the asset row with the plain find, claim or create order.
	 */
	public class IPSTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, IPSAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("IPSAsset");
			
			return tableNames;
		}
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * The IPS row is only handled after the asset step returned a row.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				IPSAssetDO ipsAssetDO = IPSAssetDO.getInstance();
				Criteria criteria = ipsAssetDO.getCriteria(resourceID);
				Row row = ipsAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// Falls back to a row matched by getNullCriteria before creating one.
	 				criteria = ipsAssetDO.getNullCriteria();
					row = ipsAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = ipsAssetDO.getRow();
						ipsAssetDO.setResourceID(resourceID, row);
						ipsAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						ipsAssetDO.setResourceID(resourceID, row);
						ipsAssetDO.updateRow(row, dataObject);
					}
				}
		 		// Returns the IPSAsset row.
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete of IPSAsset data for one ID.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			IPSAssetDO ipsAssetDO = IPSAssetDO.getInstance();
			Criteria criteria = ipsAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			IPSAssetDO ipsAssetDO = IPSAssetDO.getInstance();
			Criteria criteria = ipsAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Tries dataObject first, then deletes directly.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			IPSAssetDO ipsAssetDO = IPSAssetDO.getInstance();
	    		Criteria criteria = ipsAssetDO.getCriteria(resourceID);
	    		Row row = ipsAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Marks rows found in dataObject; direct delete of all IDs only when none were found.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			IPSAssetDO ipsAssetDO = IPSAssetDO.getInstance();
			Criteria criteria = ipsAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds MobileDevices after the asset row and, unlike the other subtypes, updates the asset row
	 * in dataObject once its own step ends.
	 */
	public class MobileDeviceTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			List<String> tableNames = super.getPreRequisiteTables();
			
			// Gives [Resources, MobileDevices].
			tableNames.add("MobileDevices");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Chain: base asset step, then the MobileDevices find, claim or create, then an update of
		 * the asset row.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				MobileDeviceDO mobileDeviceDO = MobileDeviceDO.getInstance();
				Criteria criteria = mobileDeviceDO.getCriteria(resourceID);
				Row row = mobileDeviceDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				criteria = mobileDeviceDO.getNullCriteria();
					row = mobileDeviceDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = mobileDeviceDO.getRow();
						mobileDeviceDO.setResourceID(resourceID, row);
						mobileDeviceDO.addRow(row, tempDataObject);
					}
					else
					{
						mobileDeviceDO.setResourceID(resourceID, row);
						mobileDeviceDO.updateRow(row, dataObject);
					}
				}
		 		// This update of superRow in dataObject runs on every path, including when the
		 		// MobileDevices row was matched at once and left unchanged.
		 		AssetDO assetDO = AssetDO.getInstance();
				assetDO.updateRow(superRow, dataObject);
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete of MobileDevices data only; the asset row stays.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			MobileDeviceDO mobileDeviceDO = MobileDeviceDO.getInstance();
			Criteria criteria = mobileDeviceDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			MobileDeviceDO mobileDeviceDO = MobileDeviceDO.getInstance();
			Criteria criteria = mobileDeviceDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Removes the row matched by the MobileDeviceDO criteria, from dataObject when present,
		 * otherwise directly.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			AssetDO assetDO = AssetDO.getInstance();
			Criteria criteria = assetDO.getCriteria(resourceID);
			
			MobileDeviceDO mobileDeviceDO = MobileDeviceDO.getInstance();
			criteria = mobileDeviceDO.getCriteria(resourceID);
			Row row = mobileDeviceDO.getRow(criteria, dataObject);
    			if(row != null)
    			{
    				dataObject.deleteRow(row);
    			}
    			else
    			{
    				removeAssociation(resourceID);
    			}
		}
		
		/**
		 * The rows looked up in dataObject come from the MobileDeviceDO criteria built just before
		 * getRows; none found means a direct delete of all IDs.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			AssetDO assetDO = AssetDO.getInstance();
			Criteria criteria = assetDO.getCriteria(resourceIDs);
			
			MobileDeviceDO mobileDeviceDO = MobileDeviceDO.getInstance();
			criteria = mobileDeviceDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds NTPAsset after the asset row with the plain three-step order.
	 */
	public class NTPTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, NTPAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("NTPAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Skips NTPAsset entirely when the asset step returned null.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				NTPAssetDO ntpAssetDO = NTPAssetDO.getInstance();
				Criteria criteria = ntpAssetDO.getCriteria(resourceID);
				Row row = ntpAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// A row matched by getNullCriteria is reused and given this ID.
	 				criteria = ntpAssetDO.getNullCriteria();
					row = ntpAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = ntpAssetDO.getRow();
						ntpAssetDO.setResourceID(resourceID, row);
						// The new NTP row waits in tempDataObject until the merge.
						ntpAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						ntpAssetDO.setResourceID(resourceID, row);
						ntpAssetDO.updateRow(row, dataObject);
					}
				}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete of NTPAsset data for one ID.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			NTPAssetDO ntpAssetDO = NTPAssetDO.getInstance();
			Criteria criteria = ntpAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			NTPAssetDO ntpAssetDO = NTPAssetDO.getInstance();
			Criteria criteria = ntpAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Prefers marking the row in dataObject over a direct delete.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			NTPAssetDO ntpAssetDO = NTPAssetDO.getInstance();
	    		Criteria criteria = ntpAssetDO.getCriteria(resourceID);
	    		Row row = ntpAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Marks rows found in dataObject deleted, else deletes all IDs directly.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			NTPAssetDO ntpAssetDO = NTPAssetDO.getInstance();
			Criteria criteria = ntpAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds PrinterAsset after the asset row with the plain three-step order.
	 */
	public class PrinterTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, PrinterAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("PrinterAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Handles PrinterAsset only after the base asset step returned a row.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				PrinterAssetDO printerAssetDO = PrinterAssetDO.getInstance();
				Criteria criteria = printerAssetDO.getCriteria(resourceID);
				Row row = printerAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// Second lookup by null criteria before any row is created.
	 				criteria = printerAssetDO.getNullCriteria();
					row = printerAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = printerAssetDO.getRow();
						printerAssetDO.setResourceID(resourceID, row);
						printerAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						// The claimed printer row lives in dataObject, so it is updated there.
						printerAssetDO.setResourceID(resourceID, row);
						printerAssetDO.updateRow(row, dataObject);
					}
				}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete of PrinterAsset data for one ID.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			PrinterAssetDO printerAssetDO = PrinterAssetDO.getInstance();
			Criteria criteria = printerAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			PrinterAssetDO printerAssetDO = PrinterAssetDO.getInstance();
			Criteria criteria = printerAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Row in dataObject is marked deleted; otherwise the direct delete runs.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			PrinterAssetDO printerAssetDO = PrinterAssetDO.getInstance();
	    		Criteria criteria = printerAssetDO.getCriteria(resourceID);
	    		Row row = printerAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Bulk removal: rows found in dataObject are marked, none found means direct delete.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			PrinterAssetDO printerAssetDO = PrinterAssetDO.getInstance();
			Criteria criteria = printerAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds RackAsset after the asset row with the plain three-step order.
	 */
	public class RackTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, RackAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("RackAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Returns null without touching RackAsset when the asset step gave no row.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				RackAssetDO rackAssetDO = RackAssetDO.getInstance();
				Criteria criteria = rackAssetDO.getCriteria(resourceID);
				Row row = rackAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// Reuses a row matched by getNullCriteria before creating one.
	 				criteria = rackAssetDO.getNullCriteria();
					row = rackAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = rackAssetDO.getRow();
						rackAssetDO.setResourceID(resourceID, row);
						// A brand-new rack row is kept in tempDataObject so the caller's merge
						// brings it in with the asset row.
						rackAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						rackAssetDO.setResourceID(resourceID, row);
						rackAssetDO.updateRow(row, dataObject);
					}
				}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete of RackAsset data for one ID.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			RackAssetDO rackAssetDO = RackAssetDO.getInstance();
			Criteria criteria = rackAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			RackAssetDO rackAssetDO = RackAssetDO.getInstance();
			Criteria criteria = rackAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Tries the row in dataObject before deleting directly.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			RackAssetDO rackAssetDO = RackAssetDO.getInstance();
	    		Criteria criteria = rackAssetDO.getCriteria(resourceID);
	    		Row row = rackAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Marks found rows in dataObject, or deletes all IDs directly when none are found.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			RackAssetDO rackAssetDO = RackAssetDO.getInstance();
			Criteria criteria = rackAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds RoomSensorAsset after the asset row with the plain three-step order.
	 */
	public class RoomSensorTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, RoomSensorAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("RoomSensorAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Runs only after the asset step returned a row.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				RoomSensorAssetDO roomSensorAssetDO = RoomSensorAssetDO.getInstance();
				Criteria criteria = roomSensorAssetDO.getCriteria(resourceID);
				Row row = roomSensorAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// Null-criteria lookup lets an existing row be claimed for this ID.
	 				criteria = roomSensorAssetDO.getNullCriteria();
					row = roomSensorAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = roomSensorAssetDO.getRow();
						roomSensorAssetDO.setResourceID(resourceID, row);
						// New room sensor row goes to tempDataObject, not dataObject.
						roomSensorAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						roomSensorAssetDO.setResourceID(resourceID, row);
						roomSensorAssetDO.updateRow(row, dataObject);
					}
				}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete of RoomSensorAsset data for one ID.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			RoomSensorAssetDO roomSensorAssetDO = RoomSensorAssetDO.getInstance();
			Criteria criteria = roomSensorAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			RoomSensorAssetDO roomSensorAssetDO = RoomSensorAssetDO.getInstance();
			Criteria criteria = roomSensorAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * dataObject first, direct delete as fallback.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			RoomSensorAssetDO roomSensorAssetDO = RoomSensorAssetDO.getInstance();
	    		Criteria criteria = roomSensorAssetDO.getCriteria(resourceID);
	    		Row row = roomSensorAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Marks found rows, otherwise deletes all IDs directly.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			RoomSensorAssetDO roomSensorAssetDO = RoomSensorAssetDO.getInstance();
			Criteria criteria = roomSensorAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds RouterAsset after the asset row with the plain three-step order.
	 */
	public class RouterTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, RouterAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("RouterAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * RouterAsset is handled only when the asset step returned a row.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				RouterAssetDO routerAssetDO = RouterAssetDO.getInstance();
				Criteria criteria = routerAssetDO.getCriteria(resourceID);
				Row row = routerAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// Looks for a row matched by getNullCriteria before making a new one.
	 				criteria = routerAssetDO.getNullCriteria();
					row = routerAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = routerAssetDO.getRow();
						routerAssetDO.setResourceID(resourceID, row);
						routerAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						// The claimed router row is updated in dataObject where it already sits.
						routerAssetDO.setResourceID(resourceID, row);
						routerAssetDO.updateRow(row, dataObject);
					}
				}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete of RouterAsset data for one ID.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			RouterAssetDO routerAssetDO = RouterAssetDO.getInstance();
			Criteria criteria = routerAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			RouterAssetDO routerAssetDO = RouterAssetDO.getInstance();
			Criteria criteria = routerAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Marks the row deleted in dataObject when it is there, else deletes directly.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			RouterAssetDO routerAssetDO = RouterAssetDO.getInstance();
	    		Criteria criteria = routerAssetDO.getCriteria(resourceID);
	    		Row row = routerAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Bulk removal with the same preference for rows held in dataObject.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			RouterAssetDO routerAssetDO = RouterAssetDO.getInstance();
			Criteria criteria = routerAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds StorageDeviceAsset after the asset row with the plain three-step order.
	 */
	public class StorageDeviceTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, StorageDeviceAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("StorageDeviceAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Returns null when the asset step returned null, leaving StorageDeviceAsset untouched.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				StorageDeviceAssetDO storageDeviceAssetDO = StorageDeviceAssetDO.getInstance();
				Criteria criteria = storageDeviceAssetDO.getCriteria(resourceID);
				Row row = storageDeviceAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// Claims a row matched by getNullCriteria before creating one.
	 				criteria = storageDeviceAssetDO.getNullCriteria();
					row = storageDeviceAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = storageDeviceAssetDO.getRow();
						storageDeviceAssetDO.setResourceID(resourceID, row);
						// The new storage row waits in tempDataObject for the merge.
						storageDeviceAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						storageDeviceAssetDO.setResourceID(resourceID, row);
						storageDeviceAssetDO.updateRow(row, dataObject);
					}
				}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete of StorageDeviceAsset data for one ID.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			StorageDeviceAssetDO storageDeviceAssetDO = StorageDeviceAssetDO.getInstance();
			Criteria criteria = storageDeviceAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			StorageDeviceAssetDO storageDeviceAssetDO = StorageDeviceAssetDO.getInstance();
			Criteria criteria = storageDeviceAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Uses the row in dataObject when found, else deletes directly.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			StorageDeviceAssetDO storageDeviceAssetDO = StorageDeviceAssetDO.getInstance();
	    		Criteria criteria = storageDeviceAssetDO.getCriteria(resourceID);
	    		Row row = storageDeviceAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Marks found rows, or deletes all IDs directly when dataObject holds none.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			StorageDeviceAssetDO storageDeviceAssetDO = StorageDeviceAssetDO.getInstance();
			Criteria criteria = storageDeviceAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds SwitchAsset after the asset row with the plain three-step order; the separate
	 * SwitchPort util also lists SwitchAsset among its prerequisites.
	 */
	public class SwitchTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, SwitchAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("SwitchAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Handles SwitchAsset only after the asset step returned a row.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				SwitchAssetDO switchAssetDO = SwitchAssetDO.getInstance();
				Criteria criteria = switchAssetDO.getCriteria(resourceID);
				Row row = switchAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// Null-criteria lookup before creating a row.
	 				criteria = switchAssetDO.getNullCriteria();
					row = switchAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = switchAssetDO.getRow();
						switchAssetDO.setResourceID(resourceID, row);
						// New switch row goes to tempDataObject.
						switchAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						switchAssetDO.setResourceID(resourceID, row);
						switchAssetDO.updateRow(row, dataObject);
					}
				}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete of SwitchAsset data for one ID; switch port rows are left to the
		 * SwitchPort util.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			SwitchAssetDO switchAssetDO = SwitchAssetDO.getInstance();
			Criteria criteria = switchAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			SwitchAssetDO switchAssetDO = SwitchAssetDO.getInstance();
			Criteria criteria = switchAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Row in dataObject is marked deleted; else the direct delete runs.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			SwitchAssetDO switchAssetDO = SwitchAssetDO.getInstance();
	    		Criteria criteria = switchAssetDO.getCriteria(resourceID);
	    		Row row = switchAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Bulk removal preferring rows found in dataObject.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			SwitchAssetDO switchAssetDO = SwitchAssetDO.getInstance();
			Criteria criteria = switchAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds UPSAsset after the asset row with the plain three-step order.
	 */
	public class UPSTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, UPSAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("UPSAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Returns null without touching UPSAsset when the asset step gave no row.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				UPSAssetDO upsAssetDO = UPSAssetDO.getInstance();
				Criteria criteria = upsAssetDO.getCriteria(resourceID);
				Row row = upsAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// Reuses a row matched by getNullCriteria for this ID.
	 				criteria = upsAssetDO.getNullCriteria();
					row = upsAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = upsAssetDO.getRow();
						upsAssetDO.setResourceID(resourceID, row);
						upsAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						// The claimed UPS row is updated where it lives, in dataObject.
						upsAssetDO.setResourceID(resourceID, row);
						upsAssetDO.updateRow(row, dataObject);
					}
				}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete of UPSAsset data for one ID.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			UPSAssetDO upsAssetDO = UPSAssetDO.getInstance();
			Criteria criteria = upsAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			UPSAssetDO upsAssetDO = UPSAssetDO.getInstance();
			Criteria criteria = upsAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * dataObject first, direct delete as fallback.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			UPSAssetDO upsAssetDO = UPSAssetDO.getInstance();
	    		Criteria criteria = upsAssetDO.getCriteria(resourceID);
	    		Row row = upsAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Marks found rows deleted, otherwise deletes all IDs directly.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			UPSAssetDO upsAssetDO = UPSAssetDO.getInstance();
			Criteria criteria = upsAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Adds VideoEncoderAsset after the asset row with the plain three-step order.
	 */
	public class VideoEncoderTableUtil extends DefaultAssetTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Gives [Resources, VideoEncoderAsset].
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("VideoEncoderAsset");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * VideoEncoderAsset is handled only when the asset step returned a row.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				VideoEncoderAssetDO videoEncoderAssetDO = VideoEncoderAssetDO.getInstance();
				Criteria criteria = videoEncoderAssetDO.getCriteria(resourceID);
				Row row = videoEncoderAssetDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				// Looks for a row matched by getNullCriteria before creating one.
	 				criteria = videoEncoderAssetDO.getNullCriteria();
					row = videoEncoderAssetDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = videoEncoderAssetDO.getRow();
						videoEncoderAssetDO.setResourceID(resourceID, row);
						// New video encoder row goes to tempDataObject until the merge.
						videoEncoderAssetDO.addRow(row, tempDataObject);
					}
					else
					{
						videoEncoderAssetDO.setResourceID(resourceID, row);
						videoEncoderAssetDO.updateRow(row, dataObject);
					}
				}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Direct delete of VideoEncoderAsset data for one ID.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			VideoEncoderAssetDO videoEncoderAssetDO = VideoEncoderAssetDO.getInstance();
			Criteria criteria = videoEncoderAssetDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			VideoEncoderAssetDO videoEncoderAssetDO = VideoEncoderAssetDO.getInstance();
			Criteria criteria = videoEncoderAssetDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Prefers the row in dataObject over a direct delete.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			VideoEncoderAssetDO videoEncoderAssetDO = VideoEncoderAssetDO.getInstance();
	    		Criteria criteria = videoEncoderAssetDO.getCriteria(resourceID);
	    		Row row = videoEncoderAssetDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Bulk removal: mark rows found in dataObject, or delete all IDs directly.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			VideoEncoderAssetDO videoEncoderAssetDO = VideoEncoderAssetDO.getInstance();
			Criteria criteria = videoEncoderAssetDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Extends the computer util, so its chain is asset row, SystemInfo with the copied name, then
	 * VMHosts, and its prerequisites are [Resources, SystemInfo, VMHosts].
	 */
	public class VirtualHostTableUtil extends ComputerTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("VMHosts");
			
			return tableNames;
		}
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			// super is ComputerTableUtil, whose result is the SystemInfo row; VMHosts is handled
			// only when both earlier steps produced rows.
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				VMHostDO vmHostDO = VMHostDO.getInstance();
				Criteria criteria = vmHostDO.getCriteria(resourceID);
				Row row = vmHostDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				criteria = vmHostDO.getNullCriteria();
					row = vmHostDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = vmHostDO.getRow();
						vmHostDO.setResourceID(resourceID, row);
						// Like the IP phone subclass, this table also gets setTempResourceID on
						// each path with an ID.
						vmHostDO.setTempResourceID(resourceID, row);
						vmHostDO.addRow(row, tempDataObject);
					}
					else
					{
						vmHostDO.setResourceID(resourceID, row);
						vmHostDO.setTempResourceID(resourceID, row);
						vmHostDO.updateRow(row, dataObject);
					}
				}
		 		else if(resourceID != null)
		 		{
		 			// An existing VMHosts row matched by ID has only its temp resource ID
		 			// rewritten before the update.
		 			vmHostDO.setTempResourceID(resourceID, row);
					vmHostDO.updateRow(row, dataObject);
		 		}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Deletes VMHosts data only; SystemInfo and asset rows remain because the parent removes
		 * are not called.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			VMHostDO vmHostDO = VMHostDO.getInstance();
			Criteria criteria = vmHostDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			VMHostDO vmHostDO = VMHostDO.getInstance();
			Criteria criteria = vmHostDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Tries dataObject first, then deletes directly.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			VMHostDO vmHostDO = VMHostDO.getInstance();
	    		Criteria criteria = vmHostDO.getCriteria(resourceID);
	    		Row row = vmHostDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Marks found rows in dataObject, else deletes all IDs directly.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			VMHostDO vmHostDO = VMHostDO.getInstance();
			Criteria criteria = vmHostDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Extends the computer util, so its chain is asset row, SystemInfo with the copied name, then
	 * VMInfo, and its prerequisites are [Resources, SystemInfo, VMInfo].
	 */
	public class VirtualMachineTableUtil extends ComputerTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			List<String> tableNames = super.getPreRequisiteTables();
			
			tableNames.add("VMInfo");
			
			return tableNames;
		}
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			// VMInfo is handled only when the asset and SystemInfo steps both produced rows.
			Row superRow = super.addAssociation(resourceID, tempDataObject, dataObject);
			if(superRow != null)
			{
				VMInfoDO vmInfoDO = VMInfoDO.getInstance();
				Criteria criteria = vmInfoDO.getCriteria(resourceID);
				Row row = vmInfoDO.getRow(criteria, dataObject);
		 		if(row ==  null
		 		&& resourceID != null)
				{
	 				criteria = vmInfoDO.getNullCriteria();
					row = vmInfoDO.getRow(criteria, dataObject);
					if(row == null)
					{
						row = vmInfoDO.getRow();
						vmInfoDO.setResourceID(resourceID, row);
						// Each path with an ID also sets the temp resource ID on the VMInfo row.
						vmInfoDO.setTempResourceID(resourceID, row);
						vmInfoDO.addRow(row, tempDataObject);
					}
					else
					{
						vmInfoDO.setResourceID(resourceID, row);
						vmInfoDO.setTempResourceID(resourceID, row);
						vmInfoDO.updateRow(row, dataObject);
					}
				}
		 		else if(resourceID != null)
		 		{
		 			// An existing VMInfo row matched by ID gets its temp resource ID refreshed and
		 			// is updated in dataObject.
		 			vmInfoDO.setTempResourceID(resourceID, row);
					vmInfoDO.updateRow(row, dataObject);
		 		}
		 		return row;
			}
	 		return null;

		}
		
		/**
		 * Deletes VMInfo data only; the parent chain's rows stay.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			VMInfoDO vmInfoDO = VMInfoDO.getInstance();
			Criteria criteria = vmInfoDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			VMInfoDO vmInfoDO = VMInfoDO.getInstance();
			Criteria criteria = vmInfoDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Uses the row in dataObject when found, otherwise deletes directly.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			VMInfoDO vmInfoDO = VMInfoDO.getInstance();
	    		Criteria criteria = vmInfoDO.getCriteria(resourceID);
	    		Row row = vmInfoDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Bulk removal preferring rows found in dataObject.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			VMInfoDO vmInfoDO = VMInfoDO.getInstance();
			Criteria criteria = vmInfoDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}

	/**
	 * Fallback util returned for API names without a dedicated class: it lists no tables, creates
	 * no rows, returns null rows and removes nothing. Its inherited collection add still loops the
	 * IDs and merges a temp object that nothing has written to.
	 */
	public class CustomTableUtil extends DefaultTableUtilImp
	{
		@Override
		public List<String> getPreRequisiteTables() {
			// Empty list, so callers asking for prerequisites of an unlisted type receive no table
			// names.
			List<String> tableNames = new ArrayList<String>();
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			return null;
		}
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			return null;
		}

		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			
		}
		
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			
		}
	}
	
	/**
	 * Stand-alone util for NetworkInfo that skips the asset row step; it extends CommonDOUtil
	 * directly rather than DefaultTableUtilImp, so it carries its own copies of the collection add
	 * methods.
	 */
	public class NetworkInfo extends CommonDOUtil implements DefaultTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			List<String> tableNames = new ArrayList<String>();
			
			// Gives [Resources, NetworkInfo] even though adding touches only NetworkInfo.
			tableNames.add("Resources");
			tableNames.add("NetworkInfo");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Only acts on the row that getRow returns for this ID in dataObject: the ID is written
		 * into it and it is updated there. There is no null-criteria fallback and no new row, so
		 * nothing is added to tempDataObject.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			NetworkInfoDO networkInfoDO = NetworkInfoDO.getInstance();
			Criteria criteria = networkInfoDO.getCriteria(resourceID);
			Row row = networkInfoDO.getRow(criteria, dataObject);
			networkInfoDO.setResourceID(resourceID, row);
			networkInfoDO.updateRow(row, dataObject);
	 		return row;
		}
		
		
		/**
		 * Fresh temp object, then the loop below; invalid input does nothing.
		 */
		public void addAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			if(CommonUtil.isValidCollection(resourceIDs)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				addAssociation(resourceIDs, tempDataObject, dataObject);
			}
		}
		
		/**
		 * Same per-ID loop and single merge as the version in DefaultTableUtilImp.
		 */
		public void addAssociation(Collection<Long> resourceIDs, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			if(CommonUtil.isValidCollection(resourceIDs)
			&& CommonUtil.isValid(tempDataObject)
			&& CommonUtil.isValid(dataObject))
			{
				Long resourceID = null;
				for(Iterator<Long> iterator = resourceIDs.iterator(); iterator.hasNext(); )
				{
					resourceID = iterator.next();
					addAssociation(resourceID, tempDataObject, dataObject);
				}
				if(tempDataObject != null
				&& dataObject != null)
				{
					dataObject.merge(tempDataObject);
				}
			}
		}
		
		/**
		 * Direct delete of NetworkInfo data for one ID through the enclosing instance.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			NetworkInfoDO networkInfoDO = NetworkInfoDO.getInstance();
			Criteria criteria = networkInfoDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			NetworkInfoDO networkInfoDO = NetworkInfoDO.getInstance();
			Criteria criteria = networkInfoDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * Marks the row deleted in dataObject when it is there, otherwise deletes directly.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			NetworkInfoDO networkInfoDO = NetworkInfoDO.getInstance();
			Criteria criteria = networkInfoDO.getCriteria(resourceID);
			Row row = networkInfoDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Marks found rows, or deletes all IDs directly when dataObject holds none.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			NetworkInfoDO networkInfoDO = NetworkInfoDO.getInstance();
			Criteria criteria = networkInfoDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}
	
	/**
	 * Stand-alone util for SwitchPort, built like NetworkInfo: no asset row step, only an update
	 * of the row already in dataObject.
	 */
	public class SwitchPort extends CommonDOUtil implements DefaultTableUtil
	{
		@Override
		public List<String> getPreRequisiteTables() {
			List<String> tableNames = new ArrayList<String>();
			
			// Gives [Resources, SwitchAsset, SwitchPort], in that order.
			tableNames.add("Resources");
			tableNames.add("SwitchAsset");
			tableNames.add("SwitchPort");
			
			return tableNames;
		}
		
		@Override
		public Row addAssociation(Object resourceID, DataObject dataObject) throws DataAccessException
		{
			Row row = null;
			if(CommonUtil.isValid(resourceID)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				row = addAssociation(resourceID, tempDataObject, dataObject);
				dataObject.merge(tempDataObject);
			}
			return row;

		}
		/**
		 * Writes the ID into the SwitchPort row that getRow returns from dataObject and updates it
		 * there; tempDataObject is left unused.
		 */
		public Row addAssociation(Object resourceID, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			SwitchPortDO switchPortDO = SwitchPortDO.getInstance();
			Criteria criteria = switchPortDO.getCriteria(resourceID);
			Row row = switchPortDO.getRow(criteria, dataObject);
			switchPortDO.setResourceID(resourceID, row);
			switchPortDO.updateRow(row, dataObject);
	 		return row;
		}
		
		
		/**
		 * Fresh temp object, then the per-ID loop; invalid input does nothing.
		 */
		public void addAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			if(CommonUtil.isValidCollection(resourceIDs)
	    	&& CommonUtil.isValid(dataObject))
			{
				DataObject tempDataObject = SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
				addAssociation(resourceIDs, tempDataObject, dataObject);
			}
		}
		
		/**
		 * Loops the single-ID form with a shared temp object and merges it once at the end.
		 */
		public void addAssociation(Collection<Long> resourceIDs, DataObject tempDataObject, DataObject dataObject) throws DataAccessException
		{
			if(CommonUtil.isValidCollection(resourceIDs)
			&& CommonUtil.isValid(tempDataObject)
			&& CommonUtil.isValid(dataObject))
			{
				Long resourceID = null;
				for(Iterator<Long> iterator = resourceIDs.iterator(); iterator.hasNext(); )
				{
					resourceID = iterator.next();
					addAssociation(resourceID, tempDataObject, dataObject);
				}
				if(tempDataObject != null
				&& dataObject != null)
				{
					dataObject.merge(tempDataObject);
				}
			}
		}
		
		/**
		 * Direct delete of SwitchPort data for one ID.
		 */
		@Override
		public void removeAssociation(Long resourceID) throws Exception
		{
			SwitchPortDO switchPortDO = SwitchPortDO.getInstance();
			Criteria criteria = switchPortDO.getCriteria(resourceID);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		@Override
		public void removeAssociation(Collection<Long> resourceIDs) throws Exception
		{
			SwitchPortDO switchPortDO = SwitchPortDO.getInstance();
			Criteria criteria = switchPortDO.getCriteria(resourceIDs);
			if(criteria != null)
			{
				AssetTableUtil.this.delete(criteria, true);
			}
		}
		
		/**
		 * dataObject first, direct delete as fallback.
		 */
		@Override
		public void removeAssociation(Long resourceID, DataObject dataObject) throws Exception
		{
			SwitchPortDO switchPortDO = SwitchPortDO.getInstance();
			Criteria criteria = switchPortDO.getCriteria(resourceID);
			Row row = switchPortDO.getRow(criteria, dataObject);
	    		if(row != null)
	    		{
	    			dataObject.deleteRow(row);
	    		}
	    		else
	    		{
	    			removeAssociation(resourceID);
	    		}
		}
		
		/**
		 * Marks found rows deleted, otherwise deletes all IDs directly.
		 */
		@Override
		public void removeAssociation(Collection<Long> resourceIDs, DataObject dataObject) throws Exception
		{
			SwitchPortDO switchPortDO = SwitchPortDO.getInstance();
			Criteria criteria = switchPortDO.getCriteria(resourceIDs);
			Iterator<Row> rowIterator = AssetTableUtil.this.getRows(criteria, dataObject);
			if(CommonUtil.isValidIterator(rowIterator))
			{
				Row row = null;
				while(rowIterator.hasNext())
				{
					row = rowIterator.next();
					dataObject.deleteRow(row);
				}
			}
			else
			{
				removeAssociation(resourceIDs);
			}
		}
	}

	
	/**
	 * Maps an API name to a new util instance on each call; a null or unlisted name ends with
	 * CustomTableUtil, so the result is never null. Example: asset_computer gives
	 * ComputerTableUtil with prerequisites [Resources, SystemInfo]; asset_laptop, which is not
	 * listed, gives CustomTableUtil with an empty list.
	 */
	public DefaultTableUtil getDOUtil(String apiName)
	{
		DefaultTableUtil doUtil = null;
		if(apiName != null)
		{
			// A switch on a String compares with equals, so names must match exactly, including
			// case.
			switch(apiName)
			{
				case "asset_access_point":
				{
					doUtil = new AccessPointTableUtil();
					break;
				}
				case "asset_cisco_ip_phone":
				{
					doUtil = new CiscoIPPhoneTableUtil();
					break;
				}
				case "asset_computer":
				{
					doUtil = new ComputerTableUtil();
					break;
				}
				case "asset_firewall":
				{
					doUtil = new FirewallTableUtil();
					break;
				}
				case "asset_ip_phone":
				{
					doUtil = new IPPhoneTableUtil();
					break;
				}
				case "asset_ips":
				{
					doUtil = new IPSTableUtil();
					break;
				}
				case "asset_mobile_device":
				{
					doUtil = new MobileDeviceTableUtil();
					break;
				}
				case "asset_ntp":
				{
					doUtil = new NTPTableUtil();
					break;
				}
				case "asset_printer":
				{
					doUtil = new PrinterTableUtil();
					break;
				}
				case "asset_rack":
				{
					doUtil = new RackTableUtil();
					break;
				}
				case "asset_room_sensor":
				{
					doUtil = new RoomSensorTableUtil();
					break;
				}
				case "asset_router":
				{
					doUtil = new RouterTableUtil();
					break;
				}
				case "asset_storage_device":
				{
					doUtil = new StorageDeviceTableUtil();
					break;
				}
				case "asset_switch":
				{
					doUtil = new SwitchTableUtil();
					break;
				}
				case "asset_ups":
				{
					doUtil = new UPSTableUtil();
					break;
				}
				case "asset_video_encoder":
				{
					doUtil = new VideoEncoderTableUtil();
					break;
				}
			}
		}
		// Reached for a null name and for any name no case matched.
		if(doUtil == null)
		{
			// Created against this enclosing instance, as CustomTableUtil is an inner class.
			doUtil = new AssetTableUtil.CustomTableUtil();
		}
		return doUtil;
	}
	
	/**
	 * Resolves the product type to its API name first; when that lookup gives null or an unlisted
	 * name, the String overload falls back to CustomTableUtil.
	 */
	public DefaultTableUtil getDOUtil(Long productTypeID)
	{
		ProductTypeEntityUtil productTypeEntityUtil = ProductTypeEntityUtil.getInstance();
		String apiName = productTypeEntityUtil.getApiName(productTypeID);
		return getDOUtil(apiName);
	}
	
	/**
	 * Example: a product type whose API name is asset_router yields [Resources, RouterAsset].
	 */
	public List<String> getPreRequisiteTables(Long productTypeID)
	{
		DefaultTableUtil doUtil = getDOUtil(productTypeID);
		return doUtil.getPreRequisiteTables();
	}
	
	/**
	 * Same as above but skips the product type lookup.
	 */
	public List<String> getPreRequisiteTables(String apiName)
	{
		DefaultTableUtil doUtil = getDOUtil(apiName);
		return doUtil.getPreRequisiteTables();
	}
	
	/**
	 * Returns at most count IDs starting at position fromIndex, keeping the kind of the input
	 * where it can. Example: a List of 120 IDs with fromIndex 100 and count 20 gives positions 100
	 * to 119.
	 */
	public Collection<Long> getSubCollection(int fromIndex, int count, Collection<Long> collection)
	{
		// A negative start or a count of zero or less returns null.
		if(fromIndex >= 0 && count > 0)
		{
			if(collection instanceof List)
			{
				// For a List the result is a subList view backed by the argument, and a range past
				// the end throws IndexOutOfBoundsException; the batching callers pick count so
				// that fromIndex + count never exceeds the size.
				return ((List<Long>) collection).subList(fromIndex, (fromIndex + count));
			}
			else if(collection instanceof SortedSet)
			{
				// positional slice that keeps the set's ordering
				SortedSet<Long> sortedSet = (SortedSet<Long>) collection;
				// skip and limit walk the set in its sorted order, and the new TreeSet reuses its
				// comparator, so a natural-order set stays natural. Example: {3, 8, 9, 15} with
				// fromIndex 1 and count 2 gives {8, 9}.
				return collection.stream().skip(fromIndex).limit(count).collect(Collectors.toCollection(() -> new TreeSet<Long>(sortedSet.comparator())));
			}
			else if(collection instanceof Set)
			{
				// Any other Set is sliced in its own iteration order into a new Set from
				// Collectors.toSet.
				return collection.stream().skip(fromIndex).limit(count).collect(Collectors.toSet());
			}
		}
		// Also returned for a collection that is neither a List nor a Set.
		return null;
	}
	
	/**
	 * assetID is declared Object, so the compiler picks addAssociation(Object, DataObject), the
	 * single-ID form that makes and merges its own temp object, whatever the runtime type of
	 * assetID.
	 */
	public void addAssociationWithProductType(Object assetID, Long linkedProductTypeID, DataObject assetObject) throws Exception
	{
		if(assetID != null
		&& linkedProductTypeID != null)
		{
			DefaultTableUtil doUtil = getDOUtil(linkedProductTypeID);
			if(doUtil != null)
			{
				doUtil.addAssociation(assetID, assetObject);
			}
		}
	}
	
	/**
	 * One asset, several product types: each type resolves its own util and runs its own
	 * temp-and-merge round into the same assetObject, in the collection's iteration order.
	 */
	public void addAssociationWithProductType(Object assetID, Collection<Long> linkedProductTypeIDs, DataObject assetObject) throws Exception
	{
		if(assetID != null
		&& CommonUtil.isValidCollection(linkedProductTypeIDs))
		{
			for(Iterator<Long> iterator = linkedProductTypeIDs.iterator(); iterator.hasNext(); )
			{
				Long linkedProductTypeID = iterator.next();
				DefaultTableUtil doUtil = getDOUtil(linkedProductTypeID);
				if(doUtil != null)
				{
					doUtil.addAssociation(assetID, assetObject);
				}
			}
		}
	}
	
	// processes the asset IDs in batches of 50
	public void addAssociationWithProductType1(Collection<Long> assetIDs, DataObject assetObject, DefaultTableUtil doUtil) throws Exception
	{
		if(assetIDs != null && doUtil != null)
		{
			// limit counts full batches of 50, and i keeps its value after the loop so the tail
			// starts at i * 50. Example: 120 IDs give limit 2, slices from 0 and from 50, then
			// size % 50 = 20 sends a tail of 20 from index 100; exactly 100 IDs give two slices
			// and no tail.
			int size = assetIDs.size();
			if(size > 0)
			{
				int i = 0;
				int limit = size / 50;
				for(; i < limit ; i++)
				{
					// getSubCollection is declared to return Collection<Long>, so this resolves to
					// the collection overload, which shares one temp object per slice and merges
					// once per slice.
					doUtil.addAssociation(getSubCollection(i * 50, 50, assetIDs), assetObject);
				}
				if((size % 50) > 0)
				{
					doUtil.addAssociation(getSubCollection(i * 50, (size-(i * 50)), assetIDs), assetObject);
				}
			}
		}
	}
	
	/**
	 * Batches by iterating into a buffer instead of slicing by position, so it does not depend on
	 * getSubCollection and accepts any Collection type.
	 */
	public void addAssociationWithProductType2(Collection<Long> assetIDs, DataObject assetObject, DefaultTableUtil doUtil) throws Exception
	{
		int count = 0;
		Long[] ids = null;

		if(CommonUtil.isValidCollection(assetIDs) && doUtil != null)
		{
			ids = new Long[50];
			for(Iterator<Long> iterator = assetIDs.iterator(); iterator.hasNext(); )
			{
				Long assetID = iterator.next();
				// count is the number of filled slots; reaching 50 hands the buffer over as a
				// fixed-size list backed by the array.
				ids[count++] = assetID;
				if(count == 50)
				{
					doUtil.addAssociation(Arrays.asList(ids), assetObject);
					count = 0;
					// A new array follows each flush because Arrays.asList wraps the array without
					// copying; refilling the old array would change the list already handed over.
					ids = new Long[50];
				}
			}
			if(count > 0)
			{
				// copyOf trims the unfilled null slots. Example: 120 IDs flush at 50 and at 100,
				// then pass the last 20 here.
				doUtil.addAssociation(Arrays.asList(Arrays.copyOf(ids, count)), assetObject);
			}
		}
	}
	
	/**
	 * Runs the 50-ID batching once per product type, each with the util resolved for that type;
	 * null or empty input on either side does nothing.
	 */
	public void addAssociationWithProductType(Collection<Long> assetIDs, Collection<Long> linkedProductTypeIDs, DataObject assetObject) throws Exception
	{
		if(assetIDs != null && !assetIDs.isEmpty()
		&& linkedProductTypeIDs != null && !linkedProductTypeIDs.isEmpty())
		{
			for(Iterator<Long> iterator = linkedProductTypeIDs.iterator(); iterator.hasNext(); )
			{
				Long linkedProductTypeID = iterator.next();
				DefaultTableUtil doUtil = getDOUtil(linkedProductTypeID);
				addAssociationWithProductType1(assetIDs, assetObject, doUtil);
			}
		}
	}
	
	/**
	 * Calls the direct-delete overload, so the rows are deleted without consulting assetObject.
	 */
	public void removeAssociationWithProductType(Long assetID, Long productTypeID, DataObject assetObject) throws Exception
	{
		if(assetID != null
		&& productTypeID != null)
		{
			DefaultTableUtil doUtil = getDOUtil(productTypeID);
			if(doUtil != null)
			{
				doUtil.removeAssociation(assetID);
			}
		}
	}
	
	/**
	 * Passes assetObject on, so each type's util first marks rows held there and deletes directly
	 * only when it finds none.
	 */
	public void removeAssociationWithProductType(Long assetID, Collection<Long> productTypeIDs, DataObject assetObject) throws Exception
	{
		if(assetID != null && CommonUtil.isValidCollection(productTypeIDs))
		{
			for(Iterator<Long> iterator = productTypeIDs.iterator(); iterator.hasNext(); )
			{
				Long productTypeID = iterator.next();
				DefaultTableUtil doUtil = getDOUtil(productTypeID);
				if(doUtil != null)
				{
					doUtil.removeAssociation(assetID, assetObject);
				}
			}
		}
	}
	
	// processes the asset IDs in batches of 50
	public void removeAssociationWithProductType1(Collection<Long> assetIDs, DataObject assetObject, DefaultTableUtil doUtil) throws Exception
	{
		if(assetIDs != null && doUtil != null)
		{
			int size = assetIDs.size();
			if(size > 0)
			{
				int i = 0;
				int limit = size / 50;
				for(; i < limit ; i++)
				{
					// Slices go to removeAssociation(Collection), the direct-delete form, one
					// delete call per slice; assetObject is not passed on.
					doUtil.removeAssociation(getSubCollection(i * 50, 50, assetIDs));
				}
				if((size % 50) > 0)
				{
					doUtil.removeAssociation(getSubCollection(i * 50, (size-(i * 50)), assetIDs));
				}
			}
		}
	}
	
	/**
	 * Same buffered batching as the add version above, ending in direct deletes through the util.
	 */
	public void removeAssociationWithProductType2(Collection<Long> assetIDs, DataObject assetObject, DefaultTableUtil doUtil) throws Exception
	{
		int count = 0;
		Long[] ids = null;

		if(CommonUtil.isValidCollection(assetIDs) && doUtil != null)
		{
			ids = new Long[50];
			for(Iterator<Long> iterator = assetIDs.iterator(); iterator.hasNext(); )
			{
				Long assetID = iterator.next();
				ids[count++] = assetID;
				if(count == 50)
				{
					// The buffer is replaced after this call for the same reason as in the add
					// version: the list handed over is backed by the array.
					doUtil.removeAssociation(Arrays.asList(ids));
					count = 0;
					ids = new Long[50];
				}
			}
			if(count > 0)
			{
				doUtil.removeAssociation(Arrays.asList(Arrays.copyOf(ids, count)));
			}
		}
	}
	
	/**
	 * assetIDs is not checked here; the batching method returns without acting for null or empty
	 * input.
	 */
	public void removeAssociationWithProductType(Collection<Long> assetIDs, Collection<Long> productTypeIDs, DataObject assetObject) throws Exception
	{
		if(CommonUtil.isValidCollection(productTypeIDs))
		{
			for(Iterator<Long> iterator = productTypeIDs.iterator(); iterator.hasNext(); )
			{
				Long productTypeID = iterator.next();
				DefaultTableUtil doUtil = getDOUtil(productTypeID);
				removeAssociationWithProductType1(assetIDs, assetObject, doUtil);
			}
		}
	}
	
	public void updateAssociationWithProductType(Long assetID, Collection<Long> newModuleIDs, Collection<Long> oldModuleIDs, DataObject assetObject) throws Exception
	{
		
	}
	
	public void updateAssociationWithProductType(Collection<Long> assetIDs, Collection<Long> newModuleIDs, Collection<Long> oldModuleIDs, DataObject assetObject) throws Exception
	{
		
	}
	
	/**
	 * Writes newProductID into the COMPONENTID column of Resources in assetObject and then saves
	 * the whole object through update(assetObject, true). A null newProductID writes and saves
	 * nothing; the save still runs when assetObject has no Resources table.
	 */
	public void updateAssetWithProduct(Long assetID, Long newProductID, Long oldProductID, DataObject assetObject) throws Exception
	{
		if(newProductID != null)
		{
			if(assetObject != null && assetObject.containsTable("Resources"))
			{
				assetObject.set("Resources", "COMPONENTID", newProductID);
			}
			update(assetObject, true);
		}
	}
	
	/**
	 * Same steps as the single-asset version; the column is set once, on assetObject.
	 */
	public void updateAssetWithProduct(Collection<Long> assetIDs, Long newProductID, Long oldProductID, DataObject assetObject) throws Exception
	{
		if(newProductID != null)
		{
			if(assetObject != null && assetObject.containsTable("Resources"))
			{
				assetObject.set("Resources", "COMPONENTID", newProductID);
			}
			update(assetObject, true);
		}
	}
	
	/**
	 * Either new value alone triggers the save, and only the non-null ones are written. Example: a
	 * null product ID with a product type ID of 9 changes ENTITY_ID only.
	 */
	public void updateAssetWithProduct(Long assetID, Long newProductID, Long oldProductID, Long newProductTypeID, Long oldProductTypeID, DataObject assetObject) throws Exception
	{
		if(newProductID != null || newProductTypeID != null)
		{
			if(assetObject != null && assetObject.containsTable("Resources"))
			{
				if(newProductID != null)
				{
					assetObject.set("Resources", "COMPONENTID", newProductID);
				}
				if(newProductTypeID != null)
				{
					assetObject.set("Resources", "ENTITY_ID", newProductTypeID);
				}
			}
			update(assetObject, true);
		}
	}
	
	/**
	 * Also writes asset type and category, but only inside a call that a new product or product
	 * type has triggered; a type or category alone does not lead to any write or save.
	 */
	public void updateAssetWithProduct(Collection<Long> assetIDs, Long newProductID, Long oldProductID, Long newProductTypeID, Long oldProductTypeID, Long assetTypeID, Long assetCategoryID, DataObject assetObject) throws Exception
	{
		if(newProductID != null || newProductTypeID != null)
		{
			if(assetObject != null && assetObject.containsTable("Resources"))
			{
				if(newProductID != null)
				{
					assetObject.set("Resources", "COMPONENTID", newProductID);
				}
				if(newProductTypeID != null)
				{
					assetObject.set("Resources", "ENTITY_ID", newProductTypeID);
				}
				
				if(assetTypeID != null)
				{
					assetObject.set("Resources", "RESOURCETYPEID", assetTypeID);
				}
				 
				if(assetCategoryID != null)
				{
					assetObject.set("Resources", "RESOURCECATEGORYID", assetCategoryID);
				}
			}
			update(assetObject, true);
		}
	}
	
	/**
	 * Reads the asset REORDER_SUBFORMS flag from the cached GlobalConfig data rather than querying
	 * the database.
	 */
	public Boolean reorderSubform() throws Exception
    {
        DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria crit11 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "asset", QueryConstants.EQUAL);
        // and() joins both conditions, so the row must match the asset category and this parameter
        // name.
        Criteria crit22 = crit11.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "REORDER_SUBFORMS", QueryConstants.EQUAL));
        // The code reads the row without a null check, so it relies on the flag being present in
        // the cache.
        Row row = gcDO.getRow("GlobalConfig", crit22);
        String param = (String) row.get("PARAMVALUE");
        // Boolean.valueOf gives true only for the text true in any letter case; null or any other
        // text gives false.
        Boolean paramValue = Boolean.valueOf(param);
        return paramValue;
    }
}
