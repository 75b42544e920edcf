/*
 * Classifies how much each installed software is used from its metering records and stores the
 * result in SWUsageInfo. calculateSoftwareMetering picks either every workstation or only those
 * audited since the previous completed run. It then walks software ids in pages of 100: each page
 * is loaded with its metering data, usage rows and metering configuration, stale and
 * inactive-workstation data is dropped, and per-install totals are classified and written back in
 * one update. Next it calls calcSwMeteringForSuite, which does the same for suites in pages of 10,
 * combining the metering data of a suite's component software on each workstation into a usage row
 * for the suite install. The full-calculation flag, mirrored in an external cache, and the
 * in-memory previousScheduleTime decide whether the next run is full or incremental.
 */
package com.calvodex.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Created lazily as a single instance; the calculation methods are instance methods, while the run
 * state lives in static fields.
 */
public class SoftwareMeteringCalculatorUtil {
	private static final Logger LOGGER = Logger.getLogger(SoftwareMeteringCalculatorUtil.class.getName());
	/**
	 * 86,400,000 ms; the ninety-day value below is 7,776,000,000 ms, the window used both to drop
	 * stale metering rows and to scale run figures.
	 */
	private static final Long ONE_DAY_IN_MILLIS = 86400000L;
	private static final Long NINETY_DAYS_IN_MILLIS = ONE_DAY_IN_MILLIS * 90;
	private static SoftwareMeteringCalculatorUtil instance = null;
	/**
	 * Starts TRUE, so the first run in a JVM is a full calculation; it is read through
	 * getIsFullUsageCalcNeeded, which lets a value in the external cache override this field.
	 */
	public static Boolean isFullUsageCalcNeeded = Boolean.TRUE;
	/**
	 * Start time of the last run that completed; null means no completed run is known, which
	 * forces a full pass.
	 */
	public static Long previousScheduleTime = null;
	
	/**
	 * Cache key built from the upper-cased simple class name, giving
	 * SOFTWAREMETERINGCALCULATORUTIL_ISFULLUSAGECALCNEEDED.
	 */
	private static final String SOFTWAREMETERINGCALCULATORUTIL_ISFULLUSAGECALCNEEDED	= SoftwareMeteringCalculatorUtil.class.getSimpleName().toUpperCase()+"_ISFULLUSAGECALCNEEDED";

	
	/**
	 * Throws when AssetUtil reports a remote server, so the calculator is only handed out on a
	 * non-remote server; otherwise it creates the instance on the first call and returns that same
	 * one afterwards.
	 */
	public static SoftwareMeteringCalculatorUtil getInstance() throws Exception {
		if (!AssetUtil.getIsRemote()) {
			if (instance == null) {
				instance = new SoftwareMeteringCalculatorUtil();
			}
			return instance;
		} else {
			throw new ServiceDeskException("Getting SoftwareMeteringCalculatorUtil Instance in an Remote Server is restricted");
		}
	}
	
	/**
	 * Writes the flag to both the static field and the external cache, so the getter, which
	 * prefers the cached value, returns what was set here.
	 */
	public static void setIsFullUsageCalcNeeded(boolean isFullUsageCalcNeeded){
		SoftwareMeteringCalculatorUtil.isFullUsageCalcNeeded = isFullUsageCalcNeeded;
		ExternalCacheRepositoryImpl.getInstance().addToCache(SOFTWAREMETERINGCALCULATORUTIL_ISFULLUSAGECALCNEEDED, isFullUsageCalcNeeded);
	}
	
	/**
	 * Returns the cached value when one is present and copies it into the field; with no cache
	 * entry the last field value is returned, which is TRUE if it was never set.
	 */
	public static boolean getIsFullUsageCalcNeeded(){
		Object isFullUsageCalcNeeded = ExternalCacheRepositoryImpl.getInstance().getFromCache(SOFTWAREMETERINGCALCULATORUTIL_ISFULLUSAGECALCNEEDED);
		if(isFullUsageCalcNeeded != null){
			SoftwareMeteringCalculatorUtil.isFullUsageCalcNeeded = (Boolean) isFullUsageCalcNeeded;
		}
		return SoftwareMeteringCalculatorUtil.isFullUsageCalcNeeded;
	}
	
	/**
	 * Returns the SWMeteringConfiguration row marked ISDEFAULT, used for any software with no
	 * config mapping. A cache hit skips the database; on a miss the first matching row is read and
	 * added to the cache repository under the same key and table list.
	 */
	private Row getDefaultConfigurationRow() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("SWMeteringConfiguration");
		Row defaultRowFromCache = (Row) CacheManager.getCacheRepository().getFromCache("SWMETERINGCONFIGURATION", tableNames, true);
		if(defaultRowFromCache == null){
			defaultRowFromCache = new Row("SWMeteringConfiguration");
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWMeteringConfiguration"));
			sq.addSelectColumn(Column.getColumn("SWMeteringConfiguration", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("SWMeteringConfiguration", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
			DataObject defaultRowDO = DataAccessUtil.getInstance().get(sq);
			defaultRowFromCache = defaultRowDO.getFirstRow("SWMeteringConfiguration");
			CacheManager.getCacheRepository().addToCache("SWMETERINGCONFIGURATION", defaultRowFromCache, tableNames);
		}
		return defaultRowFromCache;
	}
	
	/**
	 * Builds, but does not run, the metering query. Inner joins keep only metering rows whose
	 * SoftwareInfo and SoftwareList rows exist; usage info and config mapping are left-joined
	 * because a software may not yet have a usage row or its own configuration. The caller adds
	 * the software-id page criteria to the criteria set here.
	 */
	private SelectQuery getSWMeteringDataObject(ArrayList<Long> recentLastScannedWsIds) throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWMeteringData"));
		String[] softwareId = {"SOFTWAREID"};
		String[] softwareInfoId = {"SOFTWAREINFOID"};
		String[] configId = {"CONFIGID"};
		Join join = new Join("SWMeteringData", "SoftwareInfo", softwareInfoId, softwareInfoId, Join.INNER_JOIN);
		selectQuery.addJoin(join);
		join = new Join("SoftwareInfo", "SWUsageInfo", softwareInfoId, softwareInfoId, Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		join = new Join("SoftwareInfo", "SoftwareList", softwareId, softwareId, Join.INNER_JOIN);
		selectQuery.addJoin(join);
		join = new Join("SoftwareList", "MeteringConfigToSWMapping", softwareId, softwareId, Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		join = new Join("MeteringConfigToSWMapping", "SWMeteringConfiguration", configId, configId, Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		// A null or empty list leaves the query unfiltered, so every workstation is included.
		if((recentLastScannedWsIds != null) && (!recentLastScannedWsIds.isEmpty())){
			selectQuery.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), recentLastScannedWsIds.toArray(), QueryConstants.IN));
		}
		selectQuery.addSortColumn(new SortColumn(new Column("SWMeteringData", "SOFTWAREINFOID"), true));
		selectQuery.addSelectColumns(Arrays.asList(new Column[]{Column.getColumn("SWMeteringData", "*"), Column.getColumn("SWUsageInfo", "*"), Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),
				Column.getColumn("SoftwareInfo", "WORKSTATIONID"),Column.getColumn("SoftwareInfo", "SOFTWAREID"), 
				Column.getColumn("SoftwareList", "SOFTWAREID"), Column.getColumn("SoftwareList", "SOFTWARENAME"),
				Column.getColumn("MeteringConfigToSWMapping", "*"), Column.getColumn("SWMeteringConfiguration", "*")}));
		return selectQuery;
	}
	
	/**
	 * Removes, in the given DataObject only, the metering rows of installs on workstations that
	 * ScanUtil reports as inactive; the deletion reaches the database when the caller later
	 * updates the DataObject.
	 */
	private void deleteSwMeteringDataForInActiveWorkstations(DataObject dataObject)throws Exception{
		if(dataObject.containsTable("SoftwareInfo")){
		Long[] inActiveWsIds = ScanUtil.getInstance().getInActiveWorkstationIds();
		if(inActiveWsIds != null){
			ArrayList<Long> swInfoIds = new ArrayList<Long>();
			// Only SoftwareInfo rows already loaded in this page are checked, so installs in other
			// pages are handled when their own page is loaded.
			Iterator itr = dataObject.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), inActiveWsIds, QueryConstants.IN));
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				swInfoIds.add(row.getLong("SOFTWAREINFOID"));
			}
			if(!swInfoIds.isEmpty()){
				dataObject.deleteRows("SWMeteringData", new Criteria(Column.getColumn("SWMeteringData", "SOFTWAREINFOID"), swInfoIds.toArray(), QueryConstants.IN));
			}
		}	
		}
	}
	
	/**
	 * Returns the ids of workstations whose last successful audit, followed through LastAuditInfo
	 * to its AssetHistory row, has an operation time after previousScheduleTime. It gives null
	 * when no time is passed and an empty list when nothing matches; every caller here treats both
	 * results as no workstation filter.
	 */
	private ArrayList<Long> getRecentLastScannedAssets(Long previousScheduleTime) throws Exception{
		if(previousScheduleTime != null){
		ArrayList<Long> recentLastScannedWsIds = new ArrayList<Long>();
		String[] workstationIdCol = {"WORKSTATIONID"};
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
		sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("LastAuditInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("LastAuditInfo", "LAST_SUCCESS_AUDITID"));
		sql.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
		sql.addSelectColumn(Column.getColumn("AssetHistory", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("AssetHistory", "OPERATIONTIME"));
		sql.addJoin(new Join("SystemInfo", "LastAuditInfo", workstationIdCol, workstationIdCol, Join.LEFT_JOIN));
		String[] lastSuccessAuditId = {"LAST_SUCCESS_AUDITID"};
		String[] historyId = {"HISTORYID"};
		sql.addJoin(new Join("LastAuditInfo", "AssetHistory", lastSuccessAuditId, historyId, Join.LEFT_JOIN));
		// The comparison is strictly greater than, so a scan stamped exactly at the previous start
		// is not picked up again.
		sql.setCriteria(new Criteria(Column.getColumn("AssetHistory", "OPERATIONTIME"), previousScheduleTime, QueryConstants.GREATER_THAN));
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		if(dataObject.containsTable("SystemInfo")){
		Iterator recentLastScannedWsIdsItr = dataObject.getRows("SystemInfo");
		while(recentLastScannedWsIdsItr.hasNext()){
			recentLastScannedWsIds.add(((Row)recentLastScannedWsIdsItr.next()).getLong("WORKSTATIONID"));
		}
		}
		return recentLastScannedWsIds;
	}
		return null;
}
		
	/**
	 * Software ids with metering data are paged 100 at a time by a distinct, sorted subquery that
	 * serves as an IN criteria on the main query. Each page is cleaned, classified per
	 * SoftwareInfo row and saved with one update before the next page is fetched. Suites are
	 * processed afterwards, and previousScheduleTime moves to this run's start only when both
	 * passes finish.
	 */
	public void calculateSoftwareMetering() throws Exception {
		Long minutes;
		Long hours;
		Long days;
		String overallRunTime;
		ArrayList<Long> recentLastScannedWsIds = null;
		// This is taken before the recent-asset lookup and stored once the run completes. The next
		// run therefore picks up scans whose operation time is measured against this run's start.
		Long currentScheduleTime = System.currentTimeMillis();
		// On the first run, or after a full calculation is requested, the workstation list stays
		// null so every workstation is processed. The flag is then cleared so that later runs only
		// cover recently scanned assets, and previousScheduleTime is cleared until the run
		// completes, so a full pass that fails runs again. previousScheduleTime is kept only in
		// memory, so after a restart it is null and a full pass runs again.
		if(!getIsFullUsageCalcNeeded() && previousScheduleTime != null){
			recentLastScannedWsIds = getRecentLastScannedAssets(previousScheduleTime);
		}else{
			setIsFullUsageCalcNeeded(Boolean.FALSE);
			previousScheduleTime = null;
		}
		// Inner joins limit the pager to software that still has at least one metering row;
		// DISTINCT collapses the repeats per install and per metering row, so each page holds up
		// to 100 different software ids.
		SelectQueryImpl swListSq = new SelectQueryImpl(Table.getTable("SoftwareList"));
		Column swListCol = Column.getColumn("SoftwareList", "SOFTWAREID").distinct();
		swListCol.setColumnAlias("SOFTWAREID");
		swListCol.setTableAlias("SoftwareList");
		swListCol.setColumnName("SOFTWAREID");
		swListSq.addSelectColumn(swListCol);
		swListSq.addJoin(new Join("SoftwareList", "SoftwareInfo", new String[] { "SOFTWAREID" },
				new String[] { "SOFTWAREID" }, Join.INNER_JOIN));
		swListSq.addJoin(new Join("SoftwareInfo", "SWMeteringData", new String[] { "SOFTWAREINFOID" },
				new String[] { "SOFTWAREINFOID" }, Join.INNER_JOIN));
		// Uses the same workstation filter as the main query, so page boundaries count only
		// software installed on the selected workstations.
		if((recentLastScannedWsIds != null) && (!recentLastScannedWsIds.isEmpty())){
			swListSq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), recentLastScannedWsIds.toArray(), QueryConstants.IN));
		}
		
		int startIndex = 0;
		int noOfRows = 100;
		// Range(0, 100) with an ascending sort on software id gives the first page; the sort keeps
		// the order of pages fixed as startIndex grows.
		Range range = new Range(startIndex, noOfRows);
		SortColumn sc = new SortColumn(swListCol, true);
		DataAccessUtil.setRangeWithSort(swListSq, range, new SortColumn[] { sc });
		// The paged query becomes a derived column, so the main query only loads SoftwareList ids
		// returned by the current subquery page.
		Column dc = new DerivedColumn("SOFTWAREID", swListSq);
		Criteria swListRangeCrit = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), dc, QueryConstants.IN);
		
		SelectQuery selectQuery = getSWMeteringDataObject(recentLastScannedWsIds);
		Criteria swMeterCrit = selectQuery.getCriteria();
		// Combines the workstation filter, when there is one, with the page filter; setting the
		// page filter alone would drop the filter from getSWMeteringDataObject.
		if(swMeterCrit != null){
			selectQuery.setCriteria(swMeterCrit.and(swListRangeCrit));
		}
		else{
			selectQuery.setCriteria(swListRangeCrit);
		}
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		// Stops when a page comes back empty; each pass ends by fetching the next page, so the
		// loop ends once startIndex passes the last software id.
		while(!dataObject.isEmpty() && dataObject.containsTable("SoftwareList")){
			deleteSwMeteringDataForInActiveWorkstations(dataObject);
			// Drops metering rows whose LASTUSED is at or before now minus 90 days, so a row last
			// used 91 days ago is removed and no longer counts. This runs before the loop below so
			// that an install left with no rows has its usage row deleted.
			dataObject.deleteRows("SWMeteringData", new Criteria(Column.getColumn("SWMeteringData", 
					"LASTUSED"), System.currentTimeMillis() - NINETY_DAYS_IN_MILLIS , QueryConstants.LESS_EQUAL));
			
			String usageType;
			ArrayList<Long> swInfoIdsToBeDeleted = new ArrayList<Long>();
			Iterator swListItr = dataObject.getRows("SoftwareList");
			while (swListItr.hasNext()) {
				Row swListRow = (Row) swListItr.next();
				Row swMeteringConfigRow = null;
				// A software-specific configuration takes precedence; otherwise the cached default
				// configuration supplies the thresholds.
				Row mappingRow = dataObject.getRow("MeteringConfigToSWMapping", swListRow);
				if(mappingRow != null){
					swMeteringConfigRow = dataObject.getRow("SWMeteringConfiguration", mappingRow);
				}
				else{
					swMeteringConfigRow = getDefaultConfigurationRow();
				}
				Iterator swInfoItr = dataObject.getRows("SoftwareInfo", swListRow);
				while (swInfoItr.hasNext()) {
					Row swInfoRow = (Row) swInfoItr.next();
					Long swInfoId = swInfoRow.getLong("SOFTWAREINFOID");
					Iterator swMtDataItr = dataObject.getRows("SWMeteringData", swInfoRow);
					// After the deletions above an install may have no metering rows left; it is
					// queued so its SWUsageInfo row is removed at the end of the page instead of
					// being recalculated.
					if(!swMtDataItr.hasNext()){
						swInfoIdsToBeDeleted.add(swInfoId);
						continue;
					}
					// The overall run time and run count are raw sums across rows, while totalData
					// holds 90-day scaled values that are averaged per row for classification.
					Long overallRunTimeInMillis = 0L;
					overallRunTime ="";
					Long overallRunCount = 0L;
					Long count = 0L;
					RunCount_RunTimeContainer totalData = new RunCount_RunTimeContainer();
					while (swMtDataItr.hasNext()) {
						Row swMtDataRow = (Row) swMtDataItr.next();
						totalData.convertTo90DaysData(swMtDataRow);
						overallRunTimeInMillis += swMtDataRow.getLong("RUNTIME");
						overallRunCount += swMtDataRow.getLong("RUNCOUNT");
						++count;
					}
					
					// count is at least 1 here, since installs without rows were skipped above, so
					// there is no division by zero; for example two rows scaled to run counts 30
					// and 10 average to 20.
					totalData.getAverage(count);
					String operator = swMeteringConfigRow.getString("OPERATOR");
					// The averages, the configuration's min/max thresholds and its operator decide
					// the usage type. A null result stops the whole run with an exception before
					// previousScheduleTime is advanced, while pages already saved keep their new
					// values.
					usageType = SoftwareUsageTypesUtil.getInstance().softwareUsageClassifier(totalData.runCount, swMeteringConfigRow.getLong("MINRUNCOUNT"), swMeteringConfigRow.getLong("MAXRUNCOUNT"), totalData.runTime, swMeteringConfigRow.getLong("MINRUNTIME"), swMeteringConfigRow.getLong("MAXRUNTIME"), operator) ;
					if(usageType == null){
						throw new Exception("Data is not proper in SWMETERINGCONFIGURATION table for config name " + swMeteringConfigRow.getString("CONFIGNAME"));
					}
					dataObject.getRow("SoftwareList", swInfoRow).getString("SOFTWARENAME");
					// Splits the total by 60, 3600 and 86400 into minutes, hours and days. A total
					// of 90061 gives 1, 1 and 1, so the text is "1 days 1 hours 1 minutes"; zero
					// parts are left out, and a total under 60 leaves the text empty.
					minutes = (overallRunTimeInMillis / 60) % 60;
					hours = (overallRunTimeInMillis / 3600) % 24;
					days = overallRunTimeInMillis/ 86400;
					
					if (days != 0) {
						overallRunTime += days + " days ";
					}
					if (hours != 0) {
						overallRunTime += hours + " hours ";
					}
					if (minutes != 0) {
						overallRunTime += minutes + " minutes";
					}
					// Reuses the usage row loaded through the left join when present; otherwise a
					// new row is added to the DataObject, and continue skips the updateRow meant
					// for loaded rows.
					Row row = dataObject.getRow("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), swInfoId, QueryConstants.EQUAL));
					if(row == null){
						row = new Row("SWUsageInfo");
						row.set("SOFTWAREINFOID", swInfoId);
						row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
						row.set("OVERALLRUNCOUNT", overallRunCount);
						row.set("OVERALLRUNTIME", overallRunTime);
						dataObject.addRow(row);
						continue;
					}
					row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
					row.set("OVERALLRUNCOUNT", overallRunCount);
					row.set("OVERALLRUNTIME", overallRunTime);
					dataObject.updateRow(row);
				}
			}
			// Deletes the usage rows of installs with no remaining metering data. Then every
			// change of this page, whether a deleted metering or usage row or a new or updated
			// usage row, is saved in one update.
			dataObject.deleteRows("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), swInfoIdsToBeDeleted.toArray(), QueryConstants.IN));
			DataAccessUtil.getInstance().update(dataObject);
			// Moves the pager on by one page, for example from rows 0-99 to rows 100-199, then
			// rebuilds the derived column and criteria so the next fetch reads the next set of
			// software ids.
			startIndex = startIndex + noOfRows;
			DataAccessUtil.setRangeWithSort(swListSq, new Range(startIndex, noOfRows), null);
			dc = new DerivedColumn("SOFTWAREID", swListSq);
			swListRangeCrit = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), dc, QueryConstants.IN);
			if(swMeterCrit != null){
				selectQuery.setCriteria(swMeterCrit.and(swListRangeCrit));
			}
			else{
				selectQuery.setCriteria(swListRangeCrit);
			}
			dataObject = DataAccessUtil.getInstance().get(selectQuery);
		}
		// Suites use the same workstation selection as this run.
		calcSwMeteringForSuite(recentLastScannedWsIds);
		// Reached only when both passes succeed; after an exception the earlier value, or null
		// after a full-run request, stays in place, so the next run covers the missed work again.
		previousScheduleTime = currentScheduleTime;
	}
	/**
	 * SuiteSoftwares rows pair a suite id with a component software id. SoftwareInfo is joined on
	 * the component id, and a second copy, aliased by softwareInfo_Suite, is joined on the suite
	 * id to give the suite's own installs. Usage info and config mapping are joined from the suite
	 * alias, so results attach to the suite install.
	 */
	private SelectQuery getSWMeteringDataObjectForSuite(String softwareInfo_Suite,ArrayList<Long> recentLastScannedWsIds) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		String[] softwareIdCol = { "SOFTWAREID" };
		sq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", softwareIdCol, softwareIdCol, Join.LEFT_JOIN));
		sq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", new String[] { "SUITESOFTWAREID" }, 
				softwareIdCol, "SuiteSoftwares", softwareInfo_Suite, Join.LEFT_JOIN));
		String[] softwareInfoIdCol = { "SOFTWAREINFOID" };
		sq.addJoin(new Join("SoftwareInfo", "SWMeteringData", softwareInfoIdCol, softwareInfoIdCol, Join.LEFT_JOIN));
		sq.addJoin(new Join("SoftwareInfo", "SWUsageInfo", softwareInfoIdCol, softwareInfoIdCol, softwareInfo_Suite, "SWUsageInfo", Join.LEFT_JOIN));
		sq.addJoin(new Join("SoftwareInfo", "MeteringConfigToSWMapping", softwareIdCol, softwareIdCol, softwareInfo_Suite, "MeteringConfigToSWMapping", Join.LEFT_JOIN));
		String[] configIdCol = { "CONFIGID" };
		// This workstation filter applies to the component installs, not to the suite alias.
		if((recentLastScannedWsIds != null) && (!recentLastScannedWsIds.isEmpty())){
			sq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), recentLastScannedWsIds.toArray(), QueryConstants.IN));
		}
		sq.addJoin(new Join("MeteringConfigToSWMapping", "SWMeteringConfiguration", configIdCol, configIdCol, Join.LEFT_JOIN));
		sq.addSelectColumns(Arrays.asList(new Column[] {
				Column.getColumn("SuiteSoftwares", "*"),
				Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),
				Column.getColumn("SoftwareInfo", "SOFTWAREID"),
	            Column.getColumn("SoftwareInfo", "WORKSTATIONID"),
	            Column.getColumn(softwareInfo_Suite, "SOFTWAREINFOID"),
	            Column.getColumn(softwareInfo_Suite, "SOFTWAREID") ,
				Column.getColumn(softwareInfo_Suite, "WORKSTATIONID"),
				Column.getColumn("SWMeteringData", "*"),
	            Column.getColumn("SWUsageInfo", "*"),
	            Column.getColumn("MeteringConfigToSWMapping", "*"),
				Column.getColumn("SWMeteringConfiguration", "*") }));
		return sq;
	}
	/**
	 * Groups the loaded SuiteSoftwares rows into a map from suite id to its component software
	 * ids, so rows (S, A) and (S, B) give S -> [A, B]. It returns null when the table is absent,
	 * which the caller's loop guard rules out.
	 */
	private HashMap<Long,List<Long>> getSuiteSwIdVsSwIdMap(DataObject dataObject) throws DataAccessException{
		if(!dataObject.containsTable("SuiteSoftwares"))
			return null;
		Iterator itr = dataObject.getRows("SuiteSoftwares");
		HashMap<Long,List<Long>> map = new HashMap<Long, List<Long>>();
		while(itr.hasNext()){
			Row row = (Row)itr.next();
			Long suiteSwId = (Long) row.get("SUITESOFTWAREID");
			Long swId = (Long) row.get("SOFTWAREID");
			if(map.containsKey(suiteSwId)){
				List<Long> swIds = map.get(suiteSwId);
				swIds.add(swId);
				map.put(suiteSwId, swIds);
			}else{
				List<Long> swIds = new ArrayList<Long>();
				swIds.add(swId);
				map.put(suiteSwId, swIds);
			}
		}
		return map;
	}
	/**
	 * For each suite on each workstation where it is installed, averages each component's 90-day
	 * scaled metering rows, then averages those results across the components that have data. The
	 * result is classified and written to the suite install's SWUsageInfo row. Suites are paged
	 * ten at a time, the same way calculateSoftwareMetering pages software ids.
	 */
	private void calcSwMeteringForSuite(ArrayList<Long> recentLastScannedWsIds) throws Exception {
		String softwareInfo_Suite = "SoftwareInfo_Suite";
		try{
			SelectQuery suiteSq = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
			Column suiteCol = Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID").distinct();
			suiteCol.setColumnAlias("SUITESOFTWAREID");
			suiteCol.setTableAlias("SuiteSoftwares");
			suiteCol.setColumnName("SUITESOFTWAREID");
			suiteSq.addSelectColumn(suiteCol);
			String[] softwareIdCol = { "SOFTWAREID" };
			// The inner joins keep only suites that are installed and have at least one installed
			// component with metering data.
			suiteSq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", softwareIdCol,
					softwareIdCol, Join.INNER_JOIN));
			suiteSq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", new String[] { "SUITESOFTWAREID" }, 
					softwareIdCol, "SuiteSoftwares", softwareInfo_Suite, Join.INNER_JOIN));
			String[] softwareInfoIdCol = { "SOFTWAREINFOID" };
			suiteSq.addJoin(new Join("SoftwareInfo", "SWMeteringData",softwareInfoIdCol, softwareInfoIdCol, Join.INNER_JOIN));
			if((recentLastScannedWsIds != null) && (!recentLastScannedWsIds.isEmpty())){
				suiteSq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), recentLastScannedWsIds.toArray(), QueryConstants.IN));
			}
			
			int startIndex = 0;
			int noOfRows = 10;
			Range range = new Range(startIndex, noOfRows);
			SortColumn sc = new SortColumn(suiteCol, true);
			DataAccessUtil.setRangeWithSort(suiteSq, range, new SortColumn[] { sc });
			Column dc = new DerivedColumn("SUITESOFTWAREID", suiteSq);
			Criteria swSuiteRangeCrit = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), dc, QueryConstants.IN);
			
			SelectQuery sq = getSWMeteringDataObjectForSuite(softwareInfo_Suite,recentLastScannedWsIds);
			Criteria swMeterCritForSuite = sq.getCriteria(); 
			if(swMeterCritForSuite != null){
				sq.setCriteria(swMeterCritForSuite.and(swSuiteRangeCrit));
			}
			else{
				sq.setCriteria(swSuiteRangeCrit);
			}
			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			while (!dataObject.isEmpty() && dataObject.containsTable("SuiteSoftwares")) {
				HashMap<Long,List<Long>> map = getSuiteSwIdVsSwIdMap(dataObject);
				 Iterator<Map.Entry<Long, List<Long>>> suiteSwItr = map.entrySet().iterator();
				 while(suiteSwItr.hasNext()){
					 Map.Entry<Long, List<Long>> swSuiteEntry = suiteSwItr.next();
					 Long suiteSwId = swSuiteEntry.getKey();
					 List<Long> temp = swSuiteEntry.getValue();
					 Long[] swIds = temp.toArray(new Long[temp.size()]);
					 // Each suite install row, one per workstation, drives one usage calculation.
					 Iterator swInfoItr = dataObject.getRows(softwareInfo_Suite, new Criteria(Column.getColumn(softwareInfo_Suite, "SOFTWAREID"), suiteSwId, QueryConstants.EQUAL));
					 while(swInfoItr.hasNext()){
						 Long overallRunTimeInMillis = 0L;
						 Long overallRunCount = 0L;
						 String overallRunTime = "";
						 Row swInfoRow = (Row) swInfoItr.next();
						 Long wsId = (Long) swInfoRow.get("WORKSTATIONID");
						 // Selects the component installs on the same workstation as this suite
						 // install.
						 Criteria crit = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL);
						 crit = crit.and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), swIds, QueryConstants.IN));
						 Iterator innerSwInfoItr = dataObject.getRows("SoftwareInfo", crit);
						 RunCount_RunTimeContainer totalData = new RunCount_RunTimeContainer();
						 Long count = 0L;
						 while(innerSwInfoItr.hasNext()){
							 RunCount_RunTimeContainer userSwSpecificData = new RunCount_RunTimeContainer();
							 Long userCount = 0L;
							 Row innerSwInfoRow = (Row) innerSwInfoItr.next();
							 Iterator userItr = dataObject.getRows("SWMeteringData", innerSwInfoRow);
							 // Components with no metering rows on this workstation are not
							 // counted, so they do not pull the average down.
							 if(userItr.hasNext()){
								 Long userRunTimeInMillis = 0L;
								 Long userRunCount = 0L;
								 ++count;
								 while(userItr.hasNext()){
									 Row swMtDataRow = (Row) userItr.next();
									 userRunTimeInMillis += swMtDataRow.getLong("RUNTIME");
									 userRunCount += swMtDataRow.getLong("RUNCOUNT");
									 ++userCount;
									 userSwSpecificData.convertTo90DaysData(swMtDataRow);
								 }
								 userSwSpecificData.getAverage(userCount);
								 totalData.add(userSwSpecificData);
								 // Overall figures add up each component's per-row average:
								 // component A with RUNCOUNT rows 4 and 6 adds 5, component B with
								 // one row of 3 adds 3, giving an overall run count of 8.
								 overallRunTimeInMillis += (userRunTimeInMillis/userCount);
								 overallRunCount += (userRunCount/userCount);
							 }
						 }
						 // count is the number of components with data; when it is zero there is
						 // nothing to classify, and the suite install's usage row is left
						 // unchanged.
						 if(count != 0){
							 // Averages the per-component averages, so components scaled to 20 and
							 // 40 give 30.
							 totalData.getAverage(count);
							 Row mappingRow = dataObject.getRow("MeteringConfigToSWMapping", swInfoRow);
							 Row swMeteringConfigRow = null;
							 if(mappingRow != null){
								 swMeteringConfigRow = dataObject.getRow("SWMeteringConfiguration", mappingRow);
							 }
							 else{
								 swMeteringConfigRow = getDefaultConfigurationRow();
							 }
							 String operator = swMeteringConfigRow.getString("OPERATOR"); 
							 String usageType = SoftwareUsageTypesUtil.getInstance().softwareUsageClassifier(totalData.runCount, swMeteringConfigRow.getLong("MINRUNCOUNT"),
									 swMeteringConfigRow.getLong("MAXRUNCOUNT"), totalData.runTime, swMeteringConfigRow.getLong("MINRUNTIME"),
									 swMeteringConfigRow.getLong("MAXRUNTIME"), operator) ;
							 if(usageType == null){
									throw new Exception("Data is not proper in SWMETERINGCONFIGURATION table for config name " + swMeteringConfigRow.getString("CONFIGNAME"));
								}	 
							 // Looks up the suite install id for this workstation and suite, which
							 // is the row the usage figures belong to.
							 Long swInfoId = (Long) dataObject.getValue(softwareInfo_Suite, "SOFTWAREINFOID", new Criteria(Column.getColumn(softwareInfo_Suite, "WORKSTATIONID"), wsId, QueryConstants.EQUAL)
							 																						.and(new Criteria(Column.getColumn(softwareInfo_Suite, "SOFTWAREID"), suiteSwId, QueryConstants.EQUAL)));
							 // Same breakdown as in calculateSoftwareMetering: a total of 3720
							 // gives "1 hours 2 minutes".
							 Long minutes = (overallRunTimeInMillis / 60) % 60;
							 Long hours = (overallRunTimeInMillis / 3600) % 24;
							 Long days = overallRunTimeInMillis/86400;
							 if (days != 0) {
								 overallRunTime += days + " days ";
							 } 
							 if(hours != 0) {
								 overallRunTime += hours + " hours ";
							 }
							 if(minutes != 0) {
								 overallRunTime += minutes + " minutes";
							 } 
							 Row row = dataObject.getRow("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), swInfoId, QueryConstants.EQUAL)); 
							 if(row == null){
								 row = new Row("SWUsageInfo");
								 row.set("SOFTWAREINFOID", swInfoId);
								 row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
								 row.set("OVERALLRUNCOUNT", overallRunCount);
								 row.set("OVERALLRUNTIME", overallRunTime);
								 dataObject.addRow(row);
								 continue;
							 }
							 row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
							 row.set("OVERALLRUNCOUNT", overallRunCount);
							 row.set("OVERALLRUNTIME", overallRunTime);
							 dataObject.updateRow(row);
						 }
					 }
				 }
				// Saves this page of suites before the next ten are fetched.
				DataAccessUtil.getInstance().update(dataObject);
				startIndex = startIndex + noOfRows;
				DataAccessUtil.setRangeWithSort(suiteSq, new Range(startIndex, noOfRows), null);
				dc = new DerivedColumn("SUITESOFTWAREID", suiteSq);
				swSuiteRangeCrit = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), dc, QueryConstants.IN);
				if(swMeterCritForSuite != null){
					sq.setCriteria(swMeterCritForSuite.and(swSuiteRangeCrit));
				}
				else{
					sq.setCriteria(swSuiteRangeCrit);
				}
				dataObject = DataAccessUtil.getInstance().get(sq);
			}
		}catch(Exception e){
			// Logs and rethrows, so calculateSoftwareMetering does not advance
			// previousScheduleTime.
			LOGGER.log(Level.INFO, "Exception occured during calculation of SWMetering for suite softwares");
			throw e;
		}
	}
	
	/**
	 * Accumulator for scaled run count and run time; it starts at zero and is summed and averaged
	 * in place.
	 */
	private class RunCount_RunTimeContainer{
		public Long runCount = null; 
		public Long runTime = null;
		
		public RunCount_RunTimeContainer(){
			runCount = 0L; 
			runTime = 0L;
		}
		public void add(Long runCount, Long runTime){
			this.runCount += runCount;
			this.runTime += runTime;
		}
		public void add(RunCount_RunTimeContainer object){
			this.add(object.runCount, object.runTime);
		}
		/*
		 * For each of the records in SwMeteringData, 
		 * this method normalizes the data to a 90 days time frame and updates run count and run time accordingly.
		 */
		public void convertTo90DaysData(Row swMeteringDataRow){
			// Scales by 90 days divided by the time since STARTUSEDTIME: data collected for 30
			// days gets multiplier 3, so 10 runs count as 30, while data covering 180 days gets
			// 0.5. Rows whose start is not before now are logged and add nothing.
			Long startTime = (Long) swMeteringDataRow.get("STARTUSEDTIME");
			Long currentTime = System.currentTimeMillis();
			if(currentTime > startTime){
				// The float product is truncated toward zero by the long cast, so 3.5 becomes 3.
				Float multiplier = (float)NINETY_DAYS_IN_MILLIS/(currentTime - (float)startTime);
				this.runCount += (long) (multiplier*(Long)swMeteringDataRow.get("RUNCOUNT"));
				this.runTime += (long) (multiplier*(Long)swMeteringDataRow.get("RUNTIME"));
			}else{
				LOGGER.log(Level.INFO, "Start time is beyond Current time for row ");
			}
		}
		/**
		 * Divides both totals by count using long division, which drops the remainder, so 25 over
		 * 2 gives 12; every caller passes a count of at least 1.
		 */
		public void getAverage(Long count){
			this.runCount /= count; 
			this.runTime /= count;
			}
	}
}
