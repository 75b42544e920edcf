/*
 * Department data helpers built on the AdventNet query API: they look up a department id by
 * department and organization name, check whether the logged-in user may see a department under
 * site restriction, test whether a department is still referenced by other tables, and read the
 * API names of department additional fields through a cache. The per-helpdesk methods
 * (getPortalUsageStatusMap, notifyPortalAdmins, addSystemLogEntries) walk the cached
 * HelpDeskDetails rows and switch the MDHThreadLocal helpdesk id before each step, so the queries
 * and log writes inside them act on that helpdesk. getPortalUsageStatusMap runs
 * checkAssociationOnDelRestrictEntities once per helpdesk. Each of these methods saves the
 * thread-local values it changes and puts them back in a finally block.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class DepartmentDOUtil
{
	
	 protected static final Logger LOGGER = Logger.getLogger(DepartmentDOUtil.class.getName());
	/**
	 * Shared instance, created on the first getInstance call and returned by every later call.
	 */
	private static DepartmentDOUtil util= null;

	 public static DepartmentDOUtil getInstance() {
	        if (util == null) {
	            util = new DepartmentDOUtil();
	        }
	        return util;
	    }
	

	public DataObject getDepartmentDO() throws Exception
	{
		// Loads the whole department entity through CommonDO by its entity name.
		return CommonDO.getInstance().getEntityDOFromName("department");
	}
	
	/**
	 * This  method is used to get Department ID based on department name and site name
	 * @param deptName the DeptName
	 * @param siteName the Site Name
	 * @return DepartmentId
	 * @throws Exception
	 */
	public Long getDepartmentID(String deptName, String siteName ) throws Exception
	{
		// Stays null when no department matches both names, so callers must handle a null id.
		Long deptId = null;
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		sqImpl.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
		sqImpl.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
		
		String[] siteIdd = {"SITEID"};
		String[] Dept_Site_Id = {"SITEID"};
		// Left join on SITEID, so a department without a site still gets a row; its SDOrganization
		// columns are then null and cannot match the name criteria.
		Join join1 = new Join("DepartmentDefinition", "SiteDefinition", Dept_Site_Id, siteIdd,Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
		
		String[] siteId = {"SITEID"};
		String[] org_Id = {"ORG_ID"};
		// SiteDefinition.SITEID is joined to SDOrganization.ORG_ID, which is why the siteName
		// argument is compared against SDOrganization.NAME below.
		Join join2 = new Join("SiteDefinition", "SDOrganization", siteId, org_Id,Join.LEFT_JOIN);
		sqImpl.addJoin(join2);
		
		Criteria cr1= new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL,false);
		Criteria cr2= new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL,false);
		
		// Both names must match; for example, "Finance" under "London" returns only the Finance
		// department whose linked organization is named London.
		Criteria cr = cr1.and(cr2);
		
		sqImpl.setCriteria(cr);
		DataObject deptDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
		// When several departments match, only the first row's DEPTID is returned.
		if((deptDO != null) && deptDO.containsTable("DepartmentDefinition"))
		{
			deptId = deptDO.getFirstRow("DepartmentDefinition").getLong("DEPTID");
		}
		return deptId;
	}

	/**
	 * This method is used to verify whether the current logged in user is allowed to view the given department
	 * @param userId the user id
	 * @param departmentId the department id
	 * @return the boolean whether user is allowed to view department
	 * @throws Exception
	 */
	public boolean isUserAllowedToViewDepartment(Long userId, Long departmentId) throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));

		Criteria departmentCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentId, QueryConstants.EQUAL);
		// Null unless site restriction applies to the caller; in that case only the department id
		// is checked.
		Criteria siteCriteria = getSiteCriteria("DepartmentDefinition", "SITEID");

		if (siteCriteria != null) {
			// With restriction active, a department in a site outside the caller's associated
			// sites yields no row, so the method returns false.
			sq.setCriteria(departmentCriteria.and(siteCriteria));
		} else {
			sq.setCriteria(departmentCriteria);
		}

		boolean isUserAllowed = false;
		DataObject departmentDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		if (departmentDO != null && departmentDO.containsTable("DepartmentDefinition")) {
			Row departmentRow = departmentDO.getFirstRow("DepartmentDefinition");
			// Any returned row means the department exists within the allowed sites.
			if (departmentRow.get("DEPTID") != null) {
				isUserAllowed = true;
			}
		}
		return isUserAllowed;
	}

	/**
	 * This method is used to set the site criteria based on user's template
	 * @param critTableName the table to create site criteria
	 * @param critSiteColumn the site column name
	 * @return  siteCriteria {@link Criteria}
	 * @throws Exception
	 */
	public static Criteria getSiteCriteria(String critTableName, String critSiteColumn) throws Exception {
		Criteria siteCriteria = null;
		// Restriction applies only to users who lack the SDAdmin role and have the "Restrict site
		// access" role.
		if ( !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
			// Site ids come from the logged-in user in APIContext.
			ArrayList<Long> siteIDs = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(APIContext.getLoggedInUserId());
			// The IN criterion limits the given table and column to those site ids.
			siteCriteria = new Criteria(Column.getColumn(critTableName, critSiteColumn), siteIDs.toArray(), QueryConstants.IN);
		}
		return siteCriteria;
	}

	/** This method checks whether the given department is referenced by entities that restrict its deletion */	
	public Boolean checkAssociationOnDelRestrictEntities(Long deptId) throws Exception
	{
	    // Each referencing table is left-joined on the department id, so it shows up in the result
	    // DataObject only when it holds at least one row for this department.
	    SelectQueryImpl sql  = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
	    Join j1= new Join("DepartmentDefinition", "ResourceOwner",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN);
	    Join j2= new Join("DepartmentDefinition", "LicenseAllocationHistory",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN);
	    Join j3= new Join("DepartmentDefinition", "Loan",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN);
	    Join j4= new Join("DepartmentDefinition", "PurchaseCCDepartment",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN);
	    Join j5= new Join("DepartmentDefinition", "SoftwareLicenses",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN);
	    sql.addJoin(j1);
	    sql.addJoin(j2);
	    sql.addJoin(j3);
	    sql.addJoin(j4);
	    sql.addJoin(j5);
	    sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
	    sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
	    sql.addSelectColumn(Column.getColumn("LicenseAllocationHistory", "HISTORYID"));
	    sql.addSelectColumn(Column.getColumn("Loan", "LOANID"));
	    sql.addSelectColumn(Column.getColumn("PurchaseCCDepartment", "CCID"));
	    sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
	    
	    // These five extra referencing tables are joined and selected only in a service desk
	    // build.
	    if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
	    {
	    	Join j6= new Join("DepartmentDefinition", "WorkOrder",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN);
	    	Join j7= new Join("DepartmentDefinition", "UserCriteriaDepartmentValues",new String[]{"DEPTID"},new String[]{"VALUEID"},Join.LEFT_JOIN);
	    	Join j8= new Join("DepartmentDefinition", "ProjectDetails",new String[]{"DEPTID"},new String[]{"DEPARTMENTID"},Join.LEFT_JOIN);
	    	Join j9= new Join("DepartmentDefinition", "Department_Share_List",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN);
	    	Join j10= new Join("DepartmentDefinition", "CustomModuleInstanceSpace",new String[]{"DEPTID"},new String[]{"DEPARTMENT"},Join.LEFT_JOIN);
	    	sql.addJoin(j6);
	    	sql.addJoin(j7);
	    	sql.addJoin(j8);
	    	sql.addJoin(j9);
	    	sql.addJoin(j10);
	    	sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
	    	sql.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "ID"));
	    	sql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
	    	sql.addSelectColumn(Column.getColumn("Department_Share_List", "SHAREID"));
	    	sql.addSelectColumn(Column.getColumn("CustomModuleInstanceSpace", "CUSTOMMODULEINSTANCEID"));
	    }
	    
	    sql.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),deptId,QueryConstants.EQUAL));
	    DataObject deptDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
	    // Returns TRUE as soon as any referencing table appears in the result. The split into
	    // three branches does not change the outcome, only the order of the checks.
	    if(deptDO.containsTable("ResourceOwner") || deptDO.containsTable("ResourceOwnerHistory") || deptDO.containsTable("LicenseAllocationHistory"))
	    {
	    	return Boolean.TRUE;
	    }
	    else if(deptDO.containsTable("Loan") || deptDO.containsTable("PurchaseCCDepartment") || deptDO.containsTable("SoftwareLicenses"))
	    {
	    	return Boolean.TRUE;
	    } else if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && (deptDO.containsTable("WorkOrder") || deptDO.containsTable("UserCriteriaDepartmentValues") 
				|| deptDO.containsTable("ProjectDetails") || deptDO.containsTable("Department_Share_List") || deptDO.containsTable("CustomModuleInstanceSpace") ))
	    {
	    	return Boolean.TRUE;
	    }
	    return Boolean.FALSE;
	    
	}
	
	/**
	 * This method is used to get a Map of portal id lists, keyed by whether this department is used in those portals or not.
	 * @param deptId the dept id to check for association
	 * @return the portal usage status for given department id
	 * @throws Exception
	 */
	public HashMap<String,ArrayList> getPortalUsageStatusMap(Long deptId) throws Exception {
		
		// Keys used are "usedPortals" and "unUsedPortals", each holding helpdesk ids.
		HashMap<String,ArrayList> portalUsageStatusMap = new HashMap<String,ArrayList>();
		ArrayList<Long> usedPortalIdsList = new ArrayList<Long>();
		ArrayList<Long> unUsedPortalIdsList = new ArrayList<Long>();
		// The skip-validation flag and the current helpdesk id are saved first, so the finally
		// block can put them back after the loop changes them.
		Boolean userSkipValidation = MDHThreadLocal.skipUserValidation();
		MDHThreadLocal.setUserSkipValidation(true);
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		
		try {
			DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
			// Without HelpDeskDetails rows the map is returned empty, with neither key present.
			if (dObject.containsTable("HelpDeskDetails")) {				
				Row rowObj = null;
				Long helpdeskID = null;
				Iterator it = dObject.getRows("HelpDeskDetails");

				while (it.hasNext()) {
					rowObj = (Row) it.next();
					helpdeskID = (Long) rowObj.get("ID");
					// The helpdesk is switched before the check so the association query runs in
					// that helpdesk. With helpdesks 1 and 2 and the department referenced only in
					// 2, the result is usedPortals [2] and unUsedPortals [1].
					MDHThreadLocal.setHelpdeskId(helpdeskID);
					Boolean isAssociated = getInstance().checkAssociationOnDelRestrictEntities( deptId );
					if( isAssociated ) {
						usedPortalIdsList.add(helpdeskID);
					}					
					else {
						unUsedPortalIdsList.add(helpdeskID);
					}
				}
				// Both lists are put only after the loop finishes. If any helpdesk check throws,
				// the exception is printed and swallowed, and an empty map is returned.
				portalUsageStatusMap.put("usedPortals",usedPortalIdsList);
				portalUsageStatusMap.put("unUsedPortals",unUsedPortalIdsList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Restoring is wrapped separately so that a failure here is printed instead of hiding
			// the returned map.
			try {
				MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
				MDHThreadLocal.setUserSkipValidation( userSkipValidation );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return portalUsageStatusMap;
	}
		/**This method is used to check whether the department is referenced in the given table, using a single SQL query instead of loops*/
	public boolean checkForAssociatedEntriesInTable(String tableName, String columnName, APIRequest request) throws Exception {
		// A null entity id switches the query to look for any row joined to a department flagged
		// ISDELETED.
		Long deptId = request.entityId;


		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		// columnName is the column in the given table that holds the department id.
		Join join= new Join(tableName, "DepartmentDefinition",new String[]{columnName},new String[]{"DEPTID"},Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		// ResourceOwner keys on RESOURCEOWNERID; every other table passed in is expected to have
		// an ID column.
		selectQuery.addSelectColumn(Column.getColumn(tableName, ("ResourceOwner".equalsIgnoreCase(tableName) ? "RESOURCEOWNERID" : "ID")));
		if(deptId != null) {
			selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName),deptId,QueryConstants.EQUAL));
		}
		else {
			selectQuery.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), true, QueryConstants.EQUAL));
		}
		// A range of one row with a sort is enough, because only the existence of a matching row
		// matters.
		Range range = new Range(0, 1);
		SortColumn sc = new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTID"), true);
		com.adventnet.servicedesk.utils.DataAccessUtil.setRangeWithSort(selectQuery, range, new SortColumn[] { sc });
		DataObject entityDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
		// Returns true when at least one row of the given table came back.
		if (entityDO != null && !(entityDO.isEmpty()) && entityDO.containsTable(tableName)) {
			return true;
		}
		return false;
	}


	/**
	 * Reads roles from the current API request: an SDOrgAdmin is never restricted, and anyone else
	 * is restricted only with the "Restrict site access" role. getSiteCriteria instead checks
	 * SDAdmin through ServiceDeskUtil.
	 */
	public boolean isSiteRestrictedAccess() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		boolean isRestricedAccess = false;
		if (apiRequest.isUserInRole("SDOrgAdmin") || !apiRequest.isUserInRole("Restrict site access")) {
			return isRestricedAccess;
		} else {
			isRestricedAccess = true;
		}
		return isRestricedAccess;
	}
	
	/**
	 * Tells whether at least one user is linked to the department in UserDepartment; the range
	 * below fetches a single row.
	 */
	public boolean isDepartmentAssociatedForUsers(Long deptId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
		query.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
		query.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));

		query.setCriteria(new Criteria(Column.getColumn("UserDepartment", "DEPTID"), deptId, QueryConstants.EQUAL));

		Range range = new Range(0, 1);
		SortColumn sc = new SortColumn(Column.getColumn("UserDepartment", "DEPTID"), true);
		com.adventnet.servicedesk.utils.DataAccessUtil.setRangeWithSort(query, range, new SortColumn[] { sc });
		DataObject userDeptDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
		if (userDeptDO != null && userDeptDO.containsTable("UserDepartment")) {
			return true;
		}
		return false;
	}

	/**
	 * Each element of notifyPortals is cast to Long as a helpdesk id; any other element type fails
	 * the cast and is rethrown after logging.
	 */
	public void notifyPortalAdmins(ArrayList notifyPortals, Long deptId ) throws Exception {
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		Boolean userSkipValidation = MDHThreadLocal.skipUserValidation();
		// The current user id is captured before the system user is put in the thread-local, and
		// it is restored in the outer finally.
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		try {
			// A null deptId sends no notifications, but the thread-local values are still
			// restored.
			if (deptId != null) {
				Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
				MDHThreadLocal.setUserSkipValidation(true);
				MDHThreadLocal.setUserId(systemUserId);
				for(Object helpdeskid : notifyPortals) {
					try {
						MDHThreadLocal.setHelpdeskId((Long)helpdeskid);
						StringBuffer message= new StringBuffer("The below listed departments have been deleted and will not be listed under instances.");
						message.append("\n").append(deptId.toString());
						message.append("\nThese department(s) are being used in this instance. Move the pending configurations to another department.\nBulk Movement can be performed from Department list view");
						// Writes a system log entry in the portal's helpdesk. The action value 3
						// matches the one addSystemLogEntries uses for DELETE.
						Long errorLogId= ErrorLogUtil.getInstance().populateSystemLogRetID("Admin","Department",message.toString(),"Unable to delete "+deptId+" since its being used inside the instances",2,3,ServiceDeskUtil.getInstance().getUserId());
						// The log id returned above is attached to a user notification of type
						// "dept-association".
						ADUtil.getInstance().updateUserOpNotify(errorLogId, null, "dept-association",ServiceDeskUtil.getInstance().getUserId().intValue());
					}
					finally {
						// Restores the helpdesk after each portal, so a failure in one portal does
						// not leave the thread on that helpdesk.
						MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
					}
				}
			}
		}
		catch(Exception e) {
			LOGGER.severe("Error in notifyPortalAdmins : "+e.getMessage());
			e.printStackTrace();
			// The exception is logged and rethrown, so the caller sees the failure after the
			// finally block has restored the thread state.
			throw e;
		}
		finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
			MDHThreadLocal.setUserId(userId);
			MDHThreadLocal.setUserSkipValidation(userSkipValidation);
		}
	}
	
	public ArrayList<String> getDepartmentESMAPIFields() throws Exception{
		List<String> tableNames = new ArrayList<String>();
		tableNames.add("ColumnAliases");

		// Cached under a fixed key tied to the ColumnAliases table list; a miss returns null and
		// triggers the query below.
		DataObject columnAliasesDo = (DataObject) CacheUtil.getFromCache("COLUMNALIASES_DEPARTMENT_UDF_DO", tableNames, true);

		if (columnAliasesDo == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));

			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "DepartmentAdditionalFields", QueryConstants.EQUAL);
			sql.setCriteria(criteria);

			columnAliasesDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
			// The query result is cached even when it is empty, so later calls skip the database.
			CacheUtil.addToCache("COLUMNALIASES_DEPARTMENT_UDF_DO", columnAliasesDo, tableNames);
		}

		ArrayList<String> esmAPIFields = new ArrayList<String>();
		if ((columnAliasesDo != null) && columnAliasesDo.containsTable("ColumnAliases") && !columnAliasesDo.isEmpty()) {
			// Only aliases whose HELPDESKID is null are kept; the filtering is done in memory on
			// the cached DataObject.
			Iterator itr = columnAliasesDo.getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), null, QueryConstants.EQUAL));
			while (itr.hasNext()) {
				Row columnAliasesRow = (Row) itr.next();
				esmAPIFields.add(columnAliasesRow.getString("API_NAME"));
			}
		}

		return esmAPIFields;
	}
	
	/**
	 * Writes one system log entry per helpdesk for a department add or delete. Only the helpdesk
	 * id is switched and restored; the user and validation flags are left untouched.
	 */
	public void addSystemLogEntries(Long deptId, String deptName,EntityOperation oper){
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try {
				DataObject helpdeskDetails =  MDHSettings.getInstance().getHelpDeskDetailsDOCache();
				if( helpdeskDetails.containsTable( "HelpDeskDetails" ) ){
					Row rowObj=null;
					Long helpdeskID = null;
					String message = null;
					int action = 0;
					// DELETE logs with action 3 and the department id; every other operation logs
					// with action 1 and the department name. A null deptId on DELETE throws, and
					// that exception is caught below.
					if(oper == EntityOperation.DELETE) {
						message="Department id "+deptId.toString() + " deleted"; 
						action = 3;
					}
					else {
						message="Adding department "+ deptName;
						action = 1;
					}
					Iterator it = helpdeskDetails.getRows("HelpDeskDetails");
					while(it.hasNext())
					{
						rowObj = (Row) it.next();
						helpdeskID = (Long) rowObj.get( "ID" );
						MDHThreadLocal.setHelpdeskId(helpdeskID );
						ErrorLogUtil.getInstance().populateSystemLogRetID("Admin","Department",message,"-",2,action,ServiceDeskUtil.getInstance().getUserId());
					 }
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
		}
		
	}
	
}
