/*
 * Runs a one-time data migration over asset tables as a scheduled task. executeTask switches the
 * thread's helpdesk to the default one and records an Initiated status in the system log and the
 * global config. It then calls seven migration steps in a fixed order and records Completed or
 * Failed afterwards. The steps turn empty text into null and null costs into zero, backfill each
 * resource's creator from its first state-history entry, and copy the text RAM slot count into a
 * numeric column. They also derive IP/MAC lists, free RAM slots, total disk space and processor
 * summaries from the per-workstation detail tables, mostly by reading sorted fixed-size pages,
 * changing rows in the fetched DataObject and writing each page back. Once a final status is
 * stored, the SystemInfo RAMSLOTSCOUNT column is dropped, so any step that reads it must run
 * before that point.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task-engine entry point; the class holds only a static logger, so every step works solely on
 * what it reads from the database during the call.
 */
public class AssetCMMigrationTask implements  Task {

    /**
     * Shared by every step; failures inside the steps are reported here and through
     * printStackTrace rather than rethrown.
     */
    static Logger logger = Logger.getLogger(AssetCMMigrationTask.class.getName());

    /**
     * Step order matters: updateSystemInfoRamslotCount and setFreeSlots both read RAMSLOTSCOUNT,
     * which is dropped only after the try/finally block below.
     */
    @Override
    public void executeTask(TaskContext arg0) throws TaskExecutionException {

        logger.log(Level.INFO, "Executing AssetCMMigrationTask task in thread : {0}", Thread.currentThread().getName());

        Long startTime = System.currentTimeMillis();
        // The caller's helpdesk is saved here so the finally block can put it back, whatever the
        // steps did.
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        // All migration steps run with this default helpdesk set in the thread local, which
        // happens inside the try.
        Long currentHelpDeskID = MDHSettings.getInstance().getDefaultHelpdeskId();
        // The status moves from Initiated to Completed or Failed; the same text goes to both the
        // system log and the AssetCMMigrationStatus global config entry.
        String assetCMMigrationStatus ="Initiated";
        String description = "";
        logger.log(Level.INFO, "Executing AssetCMMigrationTask : Start time : "+startTime);

        try {
            // If the finally block later cannot overwrite this, Initiated stays stored and the
            // check after the block leaves RAMSLOTSCOUNT in place.
            ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "AssetCMMigrationTask", "AssetCMMigrationTask schedule is initiated", null, 2, 2);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AssetCMMigrationStatus", "ASSET", assetCMMigrationStatus, description);
            // Set inside the try so that the finally block restores the saved value even if this
            // call fails.
            MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
            // Every step wraps its body in its own try/catch, so a failure inside one is only
            // logged and the following steps still run.
            setDefaultValues();
            handleAssetCreatedTimeAndCreatedBy();
            updateSystemInfoRamslotCount();
            setIPAndMacAddressDetails();
            setFreeSlots();
            setHarDiskDetails();
            setProcessorDetails();
            // Reached whenever nothing escaped the calls above, so errors a step caught and logged
            // itself still end as Completed; Failed comes only from exceptions thrown outside
            // those blocks, such as from the status writes or the helpdesk switch.
            assetCMMigrationStatus ="Completed";
            } catch (Exception e) {
                // The exception message becomes the description stored with the Failed status.
                assetCMMigrationStatus ="Failed";
                description = e.getMessage();
                e.printStackTrace();
                logger.log(Level.SEVERE,"Exception while adding the missed asset history entries for helpdesk " + currentHelpDeskID);
            } finally {
                // Restored before the status writes, so those writes and the config read below
                // happen after the thread local is back to the caller's value.
                MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
                logger.log(Level.SEVERE,"Resetting threadlocal to previous helpdesk " + oldHelpDeskID);
                // A failure here is only logged, so it neither changes the migration status nor
                // prevents the column check below.
                try {
                    ServiceDeskUtil.getInstance().populateSystemLog("Schedule", "AssetCMMigrationTask", "AssetCMMigrationTask schedule is " + assetCMMigrationStatus, description, 2, 2);
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("AssetCMMigrationStatus", "ASSET", assetCMMigrationStatus,description);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO,"Error while updating in globalconfig for AssetCMMigrationTask " + e);
                }
            }

        try {
            // Reads back the stored value instead of using the local variable, so the column is
            // dropped only when a final status actually reached the global config.
            String finalScheduleStatus = GlobalConfigUtil.getInstance().getGlobalConfigValue("AssetCMMigrationStatus", "asset");
            if("Completed".equalsIgnoreCase(finalScheduleStatus) || "Failed".equalsIgnoreCase(finalScheduleStatus)){
                // The text slot column is dropped only now, after every step that reads it has
                // run; it is dropped on Failed as well as on Completed.
                DynamicMetaDataUtil.removeColumn("SystemInfo", "RAMSLOTSCOUNT");
            }
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE,"Exception while updating the default values in static tables");
        }

        // Covers the whole run, including the status writes and the column removal.
        long timeTaken = System.currentTimeMillis() - startTime;
        logger.log(Level.INFO, "Executing AssetCMMigrationTask : Time Taken : "+timeTaken);
    }

    /**
     * Does nothing, so a stop request does not halt a migration that is already running.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }

    /**
     * Backfills Resources.CREATEDTIME and CREATEDBY from the STARTTIME and USERID of the
     * resource's first ResourceStateHistory entry, one page of joined rows at a time.
     */
    public void handleAssetCreatedTimeAndCreatedBy() throws Exception {
        logger.log(Level.INFO, "==================handleAssetCreatedTimeAndCreatedBy Started====================");
        try{
            int iterationCount = 0;
            // Guards the paging loop; the test uses the value before the increment, so the loop
            // breaks on the pass where that value is 100001, after 100001 pages of up to 100 rows.
            int maxIterations = 100000;

            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Resources"));
            // Inner join: a resource with no matching first-state history row never appears, so
            // its creator columns are left as they are.
            sq.addJoin(new Join("Resources", "ResourceStateHistory", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sq.addSelectColumn(Column.getColumn("Resources", "CREATEDTIME"));
            sq.addSelectColumn(Column.getColumn("Resources", "CREATEDBY"));
            sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
            sq.addSelectColumn(Column.getColumn("ResourceStateHistory","STATEHISTORYID"));
            sq.addSelectColumn(Column.getColumn("ResourceStateHistory", "RESOURCEID"));
            sq.addSelectColumn(Column.getColumn("ResourceStateHistory", "STARTTIME"));
            sq.addSelectColumn(Column.getColumn("ResourceStateHistory", "USERID"));
            int startIndex = 0;
            int numOfObjects = 100;
            Range range = new Range(startIndex, numOfObjects);
            // The first page is sorted by RESOURCEID so that fixed offsets walk the rows in a
            // stable order.
            DataAccessUtil.setRangeWithSort(sq,range,new SortColumn[] {new SortColumn(Column.getColumn("Resources", "RESOURCEID"), true)});

            // The first state history entry of a resource has no previous state
            Criteria cri = new Criteria(Column.getColumn("ResourceStateHistory", "PREVRESOURCESTATEID"), null, QueryConstants.EQUAL);
            // The criteria use only PREVRESOURCESTATEID, which this method never writes, so
            // updating a page does not change which rows later offsets cover.
            sq.setCriteria(cri);
            DataObject dataObject = DataAccess.get(sq);
            // The loop ends when a fetch returns null or a page with no Resources rows, meaning
            // the offset has passed the last match.
            while(dataObject != null && dataObject.containsTable("Resources")) {
                if(iterationCount++ > maxIterations){
                    logger.log(Level.SEVERE, "Max iterations reached. Exiting loop to prevent infinite execution.");
                    break;
                }
                Iterator itr = dataObject.getRows("Resources");
                // Set only when a row changed, so a page where no resource found its history row
                // is not written back.
                Boolean operationNeeded = false;
                while(itr.hasNext()){
                    Row row = (Row) itr.next();
                    Long resourceId = (Long) row.get("RESOURCEID");
                    // Looks up the history row in the same page DataObject, so no extra query is
                    // made per resource.
                    JSONObject creatorJSON = getCreatorJSON(resourceId,dataObject);
                    if(creatorJSON != null){
                        // A key is missing when the history value was null, because org.json's put
                        // drops null values; the column is then written as null, replacing any
                        // stored value.
                        Long createdTime = creatorJSON.has("createdTime") ? (Long) creatorJSON.getLong("createdTime") : null;
                        Long createdBy = creatorJSON.has("createdBy") ? (Long) creatorJSON.getLong("createdBy") : null;
                        row.set("CREATEDTIME",createdTime);
                        row.set("CREATEDBY",createdBy);
                        dataObject.updateRow(row);
                        operationNeeded = true;
                    }
                }
                if(operationNeeded){
                    DataAccess.update(dataObject);
                }
                // Advances by the page size; for example, the third fetch starts at offset 200 and
                // takes 100 rows.
                startIndex += numOfObjects;
                range = new Range(startIndex, numOfObjects);
                DataAccessUtil.setRangeWithSort(sq,range,new SortColumn[] {});
                dataObject = DataAccess.get(sq);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while updating the created time and created by in resources table");
            e.printStackTrace();
        }
        logger.log(Level.INFO, "==================handleAssetCreatedTimeAndCreatedBy Completed====================");
    }

    /**
     * Returns the STARTTIME and USERID of the page's ResourceStateHistory row for the given
     * resource, as createdTime and createdBy, or null when the page holds no such row.
     */
    public JSONObject getCreatorJSON(Long resourceId,DataObject dataObject) {
       JSONObject creatorJSON = null;
        try {
            Criteria cri = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
            // getRow yields a single row, so only one history row is used per resource.
            Row row = dataObject.getRow("ResourceStateHistory", cri);
            if(row != null){
                creatorJSON = new JSONObject();
                Long createdTime = (Long) row.get("STARTTIME");
                Long createdBy = (Long) row.get("USERID");
                creatorJSON.put("createdTime",createdTime);
                creatorJSON.put("createdBy",createdBy);
            }

        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while getting the creator details from resource state history");
        }
        // Errors are logged and swallowed; if reading a value fails after the object was created,
        // the partly filled object is returned and the caller writes null for the missing keys.
        return creatorJSON;
    }

    /**
     * Sets SystemInfo.FREESLOTS to the text RAM slot count minus the number of MemoryModuleInfo
     * rows for each workstation, in pages of 500 workstations.
     */
    public void setFreeSlots() throws Exception {
        try {

            SelectQueryImpl sql = new SelectQueryImpl(new Table("SystemInfo"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "RAMSLOTSCOUNT"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "FREESLOTS"));

            int count = 500;
            int startIndex = 0;
            // Sorted by WORKSTATIONID so that successive offsets cover each workstation once.
            DataAccessUtil.setRangeWithSort(sql, new Range(startIndex, count), new SortColumn[] {new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true)});

            // Built once and reused; only its IN criteria are replaced for each page.
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("MemoryModuleInfo"));
            sqlImpl.addSelectColumn(Column.getColumn("MemoryModuleInfo", "MEMORYMODULEID"));
            sqlImpl.addSelectColumn(Column.getColumn("MemoryModuleInfo", "WORKSTATIONID"));

            DataObject workstationObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            // Stops at the first empty page; a failed fetch ends the whole step through the outer
            // catch.
            while (workstationObject.containsTable("SystemInfo")) {
                ArrayList<Long> workstationIds = new ArrayList<>();
                workstationObject.getRowsAsStream("SystemInfo")
                        .forEach(row -> workstationIds.add(row.getLong("WORKSTATIONID")));

                // Limits the module query to this page's workstations, at most 500 ids.
                Criteria cri = new Criteria(Column.getColumn("MemoryModuleInfo", "WORKSTATIONID"), workstationIds.toArray(), QueryConstants.IN);
                sqlImpl.setCriteria(cri);
                DataObject memoryModuleObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqlImpl);
                // When none of the page's workstations has a module row, updateSystemInfoDetails
                // is not called and FREESLOTS on that page keeps its stored value.
                if (memoryModuleObject.containsTable("MemoryModuleInfo")) {
                    HashMap<Long, Long> memoryModuleDetails = new HashMap<>();
                    // Counts modules per workstation; for example, three rows for workstation 12
                    // give the entry 12 -> 3.
                    memoryModuleObject.getRowsAsStream("MemoryModuleInfo").forEach(row -> {
                        Long workstationId = row.getLong("WORKSTATIONID");
                        if(memoryModuleDetails.containsKey(workstationId)){
                            Long existingCount = memoryModuleDetails.get(workstationId);
                            memoryModuleDetails.put(workstationId, existingCount+1l);
                        }else{
                            memoryModuleDetails.put(workstationId, 1l);
                        }
                    });
                    updateSystemInfoDetails(memoryModuleDetails, "FreeSlot",workstationObject);
                }
                // The query is rebuilt instead of reused, with the same columns and sort and the
                // offset moved on by 500.
                sql = new SelectQueryImpl(new Table("SystemInfo"));
                sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
                sql.addSelectColumn(Column.getColumn("SystemInfo", "RAMSLOTSCOUNT"));
                sql.addSelectColumn(Column.getColumn("SystemInfo", "FREESLOTS"));
                startIndex += count;
                DataAccessUtil.setRangeWithSort(sql, new Range(startIndex, count), new SortColumn[] {new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true)});
                workstationObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the free slots in systeminfo table");
            e.printStackTrace();
        }
    }

    /**
     * Writes a per-workstation figure into the fetched SystemInfo page and saves it. FreeSlot sets
     * FREESLOTS from RAMSLOTSCOUNT minus the mapped count, and DiskSpace sets DISKSPACE to the
     * mapped total. Workstations absent from the map get 0, and any other columnName only marks
     * rows as updated without changing them.
     */
    private void updateSystemInfoDetails(HashMap<Long, Long> details, String columnName, DataObject workstationObject) throws Exception {
            Iterator iterator = workstationObject.getRows("SystemInfo");
            while (iterator.hasNext()) {
                Row workstationRow = (Row)iterator.next();
                Long workstationId = (Long)workstationRow.get("WORKSTATIONID");
                if (columnName.equalsIgnoreCase("FreeSlot")) {
                    String ramSlot = (String) workstationRow.get("RAMSLOTSCOUNT");
                    // Null, empty and "-" count as zero slots, as does any other text that is not
                    // a number once surrounding spaces are removed.
                    if(ramSlot == null || "".equalsIgnoreCase(ramSlot) || "-".equalsIgnoreCase(ramSlot)){
                        ramSlot = "0";
                    }
                    Long ramSlotCount;
                    try {
                        ramSlotCount = Long.valueOf(ramSlot.trim());
                    } catch (NumberFormatException e) {
                        ramSlotCount = 0L;
                    }
                    // With slots "4" and 3 modules, FREESLOTS becomes 1; with "-" and 2 modules
                    // the subtraction is stored as it is, giving 0 - 2 = -2.
                    Long occupiedSlots = details.containsKey(workstationId) ? details.get(workstationId) : 0;
                    workstationRow.set("FREESLOTS", ramSlotCount - occupiedSlots);
                } else if (columnName.equalsIgnoreCase("DiskSpace")) {
                    // The caller has already summed the capacities, so disks of 500 and 250 on one
                    // workstation arrive here as 750 and are stored unchanged.
                    Long diskSpace = (details.containsKey(workstationId)) ? details.get(workstationId) : 0;
                    workstationRow.set("DISKSPACE", diskSpace);
                    workstationObject.updateRow(workstationRow);
                }
                // Every row is marked updated, even when its value did not change, so the whole
                // page is written back.
                workstationObject.updateRow(workstationRow);
            }
            // Skips the write when the page holds no SystemInfo rows.
            if (workstationObject.containsTable("SystemInfo")) {
                com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(workstationObject);
            }
    }

        /**
         * Sets SystemInfo.DISKSPACE to the sum of HardDiskInfo.CAPACITY for each workstation,
         * paging through 500 workstations at a time the same way setFreeSlots does.
         */
        public void setHarDiskDetails() throws Exception {
        try {

            SelectQueryImpl sql = new SelectQueryImpl(new Table("SystemInfo"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "DISKSPACE"));
            int count = 500;
            int startIndex = 0;
            DataAccessUtil.setRangeWithSort(sql, new Range(startIndex, count), new SortColumn[] {new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true)});
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("HardDiskInfo"));
            sqlImpl.addSelectColumn(Column.getColumn("HardDiskInfo", "DISKID"));
            sqlImpl.addSelectColumn(Column.getColumn("HardDiskInfo", "WORKSTATIONID"));
            sqlImpl.addSelectColumn(Column.getColumn("HardDiskInfo", "CAPACITY"));
            DataObject workstationObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            while (workstationObject.containsTable("SystemInfo")) {
                ArrayList<Long> workstationIds = new ArrayList<>();
                workstationObject.getRowsAsStream("SystemInfo")
                        .forEach(row -> workstationIds.add(row.getLong("WORKSTATIONID")));
                Criteria cri = new Criteria(Column.getColumn("HardDiskInfo", "WORKSTATIONID"), workstationIds.toArray(), QueryConstants.IN);
                sqlImpl.setCriteria(cri);
                DataObject hardDiskDataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sqlImpl);
                // As with free slots, a page with no disk rows at all is left unchanged, while on
                // a page with some disk rows, workstations without disks get 0.
                if (hardDiskDataObject.containsTable("HardDiskInfo")) {
                    HashMap<Long, Long> harddiskDetails = new HashMap<>();
                    // Sums capacities per workstation; for example, rows of 500 and 250 for one
                    // workstation give 750.
                    hardDiskDataObject.getRowsAsStream("HardDiskInfo").forEach(row -> {
                        Long workstationId = row.getLong("WORKSTATIONID");
                        Long capacity = row.getLong("CAPACITY");
                        if(harddiskDetails.containsKey(workstationId)){
                            Long existingCapacity = harddiskDetails.get(workstationId);
                            harddiskDetails.put(workstationId, capacity + existingCapacity);
                        }else {
                            harddiskDetails.put(workstationId, capacity);
                        }
                    });
                    updateSystemInfoDetails(harddiskDetails, "DiskSpace",workstationObject);
                }
                // Rebuilt with the same columns and sort; only the offset moves on by 500.
                sql = new SelectQueryImpl(new Table("SystemInfo"));
                sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
                sql.addSelectColumn(Column.getColumn("SystemInfo", "DISKSPACE"));
                startIndex += count;
                DataAccessUtil.setRangeWithSort(sql, new Range(startIndex, count), new SortColumn[] {new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true)});
                workstationObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the disk space in systeminfo table");
        }
    }

    /**
     * Fills Resources.IPADDRESSES and MACADDRESSES with comma-joined values from the NetworkInfo
     * rows whose WORKSTATIONID equals the resource id, 1000 resources per page.
     */
    public void setIPAndMacAddressDetails(){

        try{
            logger.log(Level.INFO, "==================setIPAddressDetails Started====================");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
            sq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
            sq.addSelectColumn(Column.getColumn("Resources","IPADDRESSES"));
            sq.addSelectColumn(Column.getColumn("Resources","MACADDRESSES"));
            int count = 1000;
            int startIndex = 0;
            DataAccessUtil.setRangeWithSort(sq, new Range(startIndex, count), new SortColumn[] {new SortColumn(Column.getColumn("Resources", "RESOURCEID"), true)});

            DataObject resourcesDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
            // Ends at the first page that has no Resources rows.
            while(resourcesDO.containsTable("Resources")) {
                Iterator itr = resourcesDO.getRows("Resources");
                Boolean updateNeeded = false;
                while(itr.hasNext()){
                    Row resourceRow = (Row) itr.next();
                    Long resourceId = (Long) resourceRow.get("RESOURCEID");
                    Criteria networkInfoCri = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);
                    // One NetworkInfo query per resource, so a full page costs up to 1000 extra
                    // fetches.
                    DataObject networkInfoDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("NetworkInfo",networkInfoCri);
                    if(networkInfoDO.containsTable("NetworkInfo")){
                        Iterator networkInfoItr = networkInfoDO.getRows("NetworkInfo");
                        // Null and empty values are skipped, so no leading, trailing or doubled
                        // commas appear; for example, IP values x, null and y give "x,y".
                        String ipAddresses = "",macAddresses = "";
                        while(networkInfoItr.hasNext()){
                            Row networkInfoRow = (Row) networkInfoItr.next();
                            String ipAddress = networkInfoRow.getString("IPADDRESS");
                            if(ipAddress != null && !ipAddress.isEmpty())
                                ipAddresses = (ipAddresses.isEmpty() ? ipAddress : ipAddresses + "," + ipAddress);

                            String macAddress = networkInfoRow.getString("MACADDRESS");
                            if(macAddress != null && !macAddress.isEmpty())
                                macAddresses = (macAddresses.isEmpty() ? macAddress : macAddresses + "," + macAddress);
                        }

                        // Each column is set only when at least one value was found for it, so a
                        // resource with only MAC data keeps its stored IPADDRESSES.
                        if(!ipAddresses.isEmpty() || !macAddresses.isEmpty()){
                                if(!ipAddresses.isEmpty()){
                                    resourceRow.set("IPADDRESSES",ipAddresses);
                                }
                                if(!macAddresses.isEmpty()){
                                    resourceRow.set("MACADDRESSES",macAddresses);
                                }

                            resourcesDO.updateRow(resourceRow);
                            updateNeeded = true;
                        }
                    }
                }
                // A page is written back only if some resource in it changed.
                if(updateNeeded)
                    com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(resourcesDO);

                // Rebuilt with the same columns and RESOURCEID sort; only the offset moves on by
                // 1000, and the updated columns are in no criteria, so the offsets stay aligned.
                sq = new SelectQueryImpl(Table.getTable("Resources"));
                sq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
                sq.addSelectColumn(Column.getColumn("Resources","IPADDRESSES"));
                sq.addSelectColumn(Column.getColumn("Resources","MACADDRESSES"));
                startIndex += count;
                DataAccessUtil.setRangeWithSort(sq, new Range(startIndex, count), new SortColumn[] {new SortColumn(Column.getColumn("Resources", "RESOURCEID"), true)});
                resourcesDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while updating the ipaddress details in systeminfo table");
            e.printStackTrace();
        }

    }

    /**
     * Summarizes ProcessorInfo per workstation into a processor count, a total core count and a
     * CPU name list, then writes them to SystemInfo through updateWSProcessorInfo.
     */
    public void setProcessorDetails() throws Exception{

        try{
            SelectQueryImpl query = new SelectQueryImpl(new Table("ProcessorInfo"));
            query.addSelectColumn(Column.getColumn("ProcessorInfo", "PROCESSORID"));
            query.addSelectColumn(Column.getColumn("ProcessorInfo", "NUMBEROFCORES"));
            query.addSelectColumn(Column.getColumn("ProcessorInfo", "WORKSTATIONID"));
            query.addSelectColumn(Column.getColumn("ProcessorInfo", "CPUNAME"));
            int count = 1000;
            int startIndex = 0;
            DataAccessUtil.setRangeWithSort(query, new Range(startIndex, count), new SortColumn[]{new SortColumn(Column.getColumn("ProcessorInfo", "PROCESSORID"), true)});
            DataObject processorDataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(query);
            // True only when the first page had rows; with an empty ProcessorInfo table no
            // SystemInfo row is touched.
            Boolean needed = processorDataObject.containsTable("ProcessorInfo");
            // Filled over every page before any write, because rows are sorted by PROCESSORID and
            // one workstation's processors can fall on different pages.
            HashMap<Long, JSONObject> processorDetails = new HashMap<>();
            while (processorDataObject.containsTable("ProcessorInfo")) {
                Iterator itr = processorDataObject.getRows("ProcessorInfo");
                while (itr.hasNext()) {
                    Row processorRow = (Row)itr.next();
                    Long workstationId = (Long)processorRow.get("WORKSTATIONID");
                    // A null core count adds 0 cores.
                    Long noOfCores = (Long)processorRow.get("NUMBEROFCORES");
                    noOfCores = noOfCores == null ? 0 : noOfCores;
                    String processor = (String)processorRow.get("CPUNAME");
                    // For example, two rows for workstation 7, each "X" with 4 cores, end as
                    // processors ["X","X"], core_count 8 and processor_count 2.
                    if (processorDetails.containsKey(workstationId)) {
                        JSONObject processorInfo = processorDetails.get(workstationId);
                        Long processorCount = processorInfo.optLong("processor_count");
                        processorCount = processorCount == null ? 0 : processorCount;
                        JSONArray processorArray = processorInfo.optJSONArray("processors");
                        Long coreCount = processorInfo.optLong("core_count");
                        coreCount = coreCount == null ? 0 : coreCount;
                        processorInfo.put("processor_count", processorCount + 1);
                        processorInfo.put("core_count", coreCount + noOfCores);
                        processorArray.put(processor);
                        // Skips the new-entry code below, which runs only for a workstation's
                        // first row.
                        continue;
                    }
                    JSONObject processorInfo = new JSONObject();
                    processorInfo.put("processors", new JSONArray().put(processor));
                    processorInfo.put("core_count", noOfCores);
                    processorInfo.put("processor_count", 1);
                    processorDetails.put(workstationId, processorInfo);
                }
                query = new SelectQueryImpl(new Table("ProcessorInfo"));
                query.addSelectColumn(Column.getColumn("ProcessorInfo", "PROCESSORID"));
                query.addSelectColumn(Column.getColumn("ProcessorInfo", "NUMBEROFCORES"));
                query.addSelectColumn(Column.getColumn("ProcessorInfo", "WORKSTATIONID"));
                query.addSelectColumn(Column.getColumn("ProcessorInfo", "CPUNAME"));
                DataAccessUtil.setRangeWithSort(query, new Range(startIndex + count + 1, count), new SortColumn[]{new SortColumn(Column.getColumn("ProcessorInfo", "PROCESSORID"), true)});
                processorDataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(query);
                startIndex += count;
            }
            if (needed)
                updateWSProcessorInfo(processorDetails);
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while updating the processor details in systeminfo table");
            e.printStackTrace();
        }
    }

    /**
     * Copies the text RAMSLOTSCOUNT of each SystemInfo row into the numeric RAM_SLOTS_COUNT
     * column, 1000 rows per page, before executeTask drops the text column.
     */
    public void updateSystemInfoRamslotCount() throws Exception {
        try {
            logger.log(Level.INFO, "==================updateSystemInfoRamslotCount Started====================");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sq.addSelectColumn(Column.getColumn("SystemInfo", "RAMSLOTSCOUNT"));
            sq.addSelectColumn(Column.getColumn("SystemInfo", "RAM_SLOTS_COUNT"));
            int startIndex = 0;
            int numOfObjects = 1000;
            Range range = new Range(startIndex, numOfObjects);
            DataAccessUtil.setRangeWithSort(sq, range, new SortColumn[]{new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true)});
            DataObject dataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
            while (dataObject.containsTable("SystemInfo")) {
                Iterator iterator = dataObject.getRows("SystemInfo");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String ramSlotCount = (String) row.get("RAMSLOTSCOUNT");
                    Long ramSlotCountNum = null;
                    try {
                        // new Long throws for null, empty or non-numeric text such as "-", and
                        // such rows keep their current RAM_SLOTS_COUNT; spaces are not trimmed
                        // here, so " 4" stays unset, while setFreeSlots reads it as 4.
                        ramSlotCountNum = new Long(ramSlotCount);
                    } catch (Exception e) {
                        // non-numeric values are left unset
                    }
                    if (ramSlotCountNum != null) {
                        row.set("RAM_SLOTS_COUNT", ramSlotCountNum);
                        dataObject.updateRow(row);
                    }
                }
                // The page is written back every time, even when no row changed.
                com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(dataObject);
                sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "RAMSLOTSCOUNT"));
                sq.addSelectColumn(Column.getColumn("SystemInfo", "RAM_SLOTS_COUNT"));
                startIndex += numOfObjects;
                range = new Range(startIndex, numOfObjects);
                DataAccessUtil.setRangeWithSort(sq, range, new SortColumn[]{new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true)});
                dataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the ramslot count in systeminfo table");
            e.printStackTrace();
        }
    }

    /**
     * Writes the gathered summaries to SystemInfo in batches of 100 workstation ids, with one
     * fetch and one update per batch; for example, 250 ids give batches 0-99, 100-199 and 200-249.
     */
    private void updateWSProcessorInfo(HashMap<Long, JSONObject> processorDetails) throws Exception {
        int subListLimit = 100;
        ArrayList<Long> workstationIds = new ArrayList<>();
        Set<Long> ids = processorDetails.keySet();
        for (Long id : ids)
            workstationIds.add(id);
        int size = workstationIds.size();
        for (int i = 0; i < size; i += subListLimit) {
            int endIndex = Math.min(i + subListLimit, size);
            List<Long> subList = workstationIds.subList(i, endIndex);
            Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), subList.toArray(), QueryConstants.IN);
            // Ids with no SystemInfo row return nothing and are skipped; every returned row's id
            // came from the map, so its entry is present.
            DataObject workstationObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("SystemInfo", criteria);
            Iterator iterator = workstationObject.getRows("SystemInfo");
            while (iterator.hasNext()) {
                Row workstationRow = (Row)iterator.next();
                Long workstationId = (Long)workstationRow.get("WORKSTATIONID");
                JSONObject processorInfo = processorDetails.get(workstationId);
                workstationRow.set("PROCESSORCORECOUNT", processorInfo.opt("core_count"));
                workstationRow.set("PROCESSORCOUNT", processorInfo.opt("processor_count"));
                String processors = getProcessors(processorInfo.optJSONArray("processors"));
                workstationRow.set("PROCESSOR", processors);
                workstationObject.updateRow(workstationRow);
            }
            com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(workstationObject);
        }
    }

    /**
     * Turns the CPU name array into one comma-separated string in which each distinct name appears
     * once; for example, ["X","X","Y"] gives "X (2)" and "Y" joined in HashSet order, while a list
     * with no repeats keeps its order.
     */
    private String getProcessors(JSONArray jsonArray) {
        // join() quotes each name; the quotes are stripped in getUniqueProcessorList
        String processors = jsonArray.join(",");
        // Splitting on commas yields one quoted token per name, such as X with its surrounding
        // quotes.
        ArrayList<String> processorList = new ArrayList<>(Arrays.asList(processors.split(",")));
        ArrayList<String> uniqueProcessorList = getUniqueProcessorList(processorList);
        StringBuilder processor = new StringBuilder("");
        for (String language : uniqueProcessorList)
            processor.append(language).append(",");
        String processorValue = processor.toString();
        // Removes the trailing comma; an empty list returns an empty string.
        if (processorValue.length() > 0)
            processorValue = processorValue.substring(0, processorValue.length() - 1);
        return processorValue;
    }

    /**
     * Takes quoted tokens and returns the names without their quotes. With no repeats, tokens keep
     * their order and any of length 2 or less are dropped; with repeats, each name appears once in
     * HashSet order, followed by " (n)" when it occurred n times and n is more than 1.
     */
    public ArrayList<String> getUniqueProcessorList(ArrayList<String> processorList) {
        Set<String> uniqueProcessorsSet = new HashSet<>(processorList);
        int defaultCount = 1;
        ArrayList<String> uniqueProcessorList = new ArrayList<>();
        // Repeats are detected on the quoted tokens, by comparing the list size with the set size.
        if (processorList.size() != uniqueProcessorsSet.size()) {
            HashMap<String, Integer> duplicateProcessors = new HashMap<>();
            uniqueProcessorsSet = new HashSet<>();
            for (String processorName : processorList) {
                // Strips the surrounding quotes; this branch has no length check, so an empty
                // quoted name is kept as an empty string.
                processorName = processorName.substring(1, processorName.length() - 1);
                if (uniqueProcessorsSet.add(processorName)) {
                    duplicateProcessors.put(processorName, Integer.valueOf(defaultCount));
                    continue;
                }
                // The name was seen before, so its entry already exists and is raised by one.
                int count = duplicateProcessors.get(processorName).intValue();
                duplicateProcessors.put(processorName, Integer.valueOf(count + 1));
            }
            for (String processor : uniqueProcessorsSet) {
                int count = duplicateProcessors.get(processor).intValue();
                if (count != defaultCount) {
                    uniqueProcessorList.add(processor + " (" + count + ")".toString());
                    continue;
                }
                uniqueProcessorList.add(processor);
            }
        } else {
            for (String processorName : processorList) {
                // A token of length 2 is an empty quoted name and is dropped.
                if (processorName.length() > 2) {
                    processorName = processorName.substring(1, processorName.length() - 1);
                    uniqueProcessorList.add(processorName);
                }
            }
        }
        return uniqueProcessorList;
    }

    /**
     * Three independent blocks, each with its own catch, so a failure in one does not stop the
     * others. The first turns empty text into null in fixed columns, and the second gives each
     * resource a ResourceToCost row and turns null costs into 0.0. The third turns empty text into
     * null in the mapped single-line and multi-line additional field columns.
     */
    public void setDefaultValues(){

        try {
            HashMap<String, String> columnNameVsTableName = new HashMap<>();
            columnNameVsTableName.put("ASSETTAG", "Resources");
            columnNameVsTableName.put("DESCRIPTION", "Resources");
            columnNameVsTableName.put("ASSET_DESCRIPTION", "Resources");
            columnNameVsTableName.put("SERIALNO", "Resources");
            columnNameVsTableName.put("SERVICETAG", "SystemInfo");
            for (Map.Entry<String, String> entry: columnNameVsTableName.entrySet()) {
                String columnName = entry.getKey();
                String tableName = entry.getValue();
                // One bulk update per column, matching only values equal to the empty string.
                UpdateQuery uq = new UpdateQueryImpl(tableName);
                uq.setUpdateColumn(columnName, null);
                Criteria cri = new Criteria(Column.getColumn(tableName, columnName), "", QueryConstants.EQUAL);
                uq.setCriteria(cri);
                DataAccess.update(uq);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while updating the default values in static tables");
            e.printStackTrace();
        }

        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
            sq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
            sq.addJoin(new Join("Resources","ResourceToCost",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN));
            // The left join plus a null check on the joined key selects the resources that have no
            // ResourceToCost row.
            Criteria cri0 = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), null, QueryConstants.EQUAL);
            sq.setCriteria(cri0);
            // Insert-from-select: adds one ResourceToCost row carrying only RESOURCEID for each
            // such resource, so a rerun adds nothing for resources already covered.
            InsertQueryImpl iq = new InsertQueryImpl("ResourceToCost", new String[]{"RESOURCEID"}, sq);
            DataAccess.add(iq);
            // Runs after the insert, so the rows just added are included whenever their cost
            // columns are null.
            HashMap<String, String> columnNameVsTableName = new HashMap<>();
            columnNameVsTableName.put("PURCHASECOST", "ResourceToCost");
            columnNameVsTableName.put("CURRENTCOST", "ResourceToCost");
            columnNameVsTableName.put("OPERATIONALCOST", "ResourceToCost");
            columnNameVsTableName.put("TOTALCOST", "ResourceToCost");
            for(Map.Entry<String, String> entry: columnNameVsTableName.entrySet()) {
                String columnName = entry.getKey();
                String tableName = entry.getValue();
                UpdateQuery uq = new UpdateQueryImpl(tableName);
                // Every ResourceToCost row with a null in the column gets 0.0, not only the rows
                // just inserted.
                uq.setUpdateColumn(columnName, 0.0);
                Criteria cri = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
                uq.setCriteria(cri);
                DataAccess.update(uq);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while updating the default long values in static tables");
            e.printStackTrace();
        }

        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APIMAPPING"));
            Join j1 = new Join("APIMAPPING", "ColumnAliases", new String[]{"COLUMNALIASESID"}, new String[]{"COLUMNALIASESID"}, Join.LEFT_JOIN);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("APIMAPPING","APIMAPPINGID"));
            sq.addSelectColumn(Column.getColumn("APIMAPPING","COLUMNALIASESID"));
            sq.addSelectColumn(Column.getColumn("APIMAPPING","NEWTABLENAME"));
            sq.addSelectColumn(Column.getColumn("APIMAPPING","NEWCOLUMNNAME"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
            Criteria cri = new Criteria(Column.getColumn("APIMAPPING","OLDTABLENAME"),new String[]{"Resource_Fields","Workstation_Fields"},QueryConstants.IN);
            // The FIELD_TYPE filter is on the left-joined table, so mappings with no ColumnAliases
            // row fail it and are excluded.
            cri = cri.and(new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"),new String[]{"Single Line","Multi Line"},QueryConstants.IN));
            sq.setCriteria(cri);
            DataObject dObj= DataAccess.get(sq);
            if(dObj.containsTable("APIMAPPING")) {
                Iterator iterator = dObj.getRows("APIMAPPING");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String newTableName = (String) row.get("NEWTABLENAME");
                    String newColumnName = (String) row.get("NEWCOLUMNNAME");
                    Long columnAliasId = (Long) row.get("COLUMNALIASESID");
                    // Rows missing a target table, a target column or an alias id are skipped.
                    if (newTableName != null && newColumnName != null && columnAliasId != null) {
                        UpdateQuery uq = new UpdateQueryImpl(newTableName);
                        uq.setUpdateColumn(newColumnName, null);
                        // Applies the same empty-to-null rule as the fixed columns, to the mapped
                        // table and column.
                        Criteria criteria = new Criteria(Column.getColumn(newTableName, newColumnName), "", QueryConstants.EQUAL);
                        uq.setCriteria(criteria);
                        DataAccess.update(uq);
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while updating the default values in additional fields tables");
            e.printStackTrace();
        }
    }
}
