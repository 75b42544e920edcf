/*
 * Runs as a scheduled task that finds stale IT assets of the asset type and either deletes them in
 * bulk or moves them to the Disposed state, depending on global settings in the
 * AUTO_ASSIGN_TO_STATE group. executeTask loads the default helpdesk into the thread-local
 * context, checks the enabling flag, calls handleAssetStateMovement and then clears the context.
 * That method derives a cutoff time and runs two queries, collecting their matches into one id
 * list with no duplicates. It writes a system log entry per asset, then sends the ids to the bulk
 * API in batches. Exceptions are printed and never reach the task engine.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.AssetCategoryEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AutoAssignScheduleTask implements Task
{
    Logger logger = Logger.getLogger(AutoAssignScheduleTask.class.getName());

    public void executeTask(final TaskContext taskContext) throws TaskExecutionException
    {
        try 
        {
			// Loaded before the config lookup, and every later query runs on this thread; the
			// finally block clears it whether or not the work succeeds.
			MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
            final String isAutoAssign = GlobalConfigUtil.getInstance().getGlobalConfigValue("AUTO_ASSIGN_TO_STATE", "AUTO_ASSIGN_TO_STATE");
            // Only the exact string "true" enables the work; a missing value or any other text,
            // including "TRUE", leaves assets untouched.
            if("true".equals(isAutoAssign)) {
            	logger.log(Level.INFO, "Auto asset state is enabled");
            	this.handleAssetStateMovement();	
            } else {
            	logger.log(Level.INFO, "Auto asset state is disabled");
            }
        }
        catch (Exception ex) {
            // Failures are printed only and no TaskExecutionException is thrown, so the engine
            // never sees an error from this run.
            ex.printStackTrace();
        }
        finally {
			MDHThreadLocal.remove();
		}
    }
    
    @Override
    public void stopTask() throws TaskExecutionException {
    }
    
    /**
     * Collects resource ids from two queries, then deletes or disposes them in batches of 100
     * through the bulk API as the system user, with a start and an end entry written to the system
     * log around the work.
     */
    private void handleAssetStateMovement() throws Exception {
        ServiceDeskUtil.getInstance().populateSystemLog("Scan", "", "Auto Assign Schedule starts", "", Integer.valueOf(2), Integer.valueOf(1));
        // Holds every id chosen by either query in first-seen order; it drives the batches and is
        // checked so an id is logged only once.
        final ArrayList<Long> delDisList = new ArrayList<Long>();
        final Long systemUserId = ServiceDeskUtil.getInstance().getSystemUser();
        final Long disposedStateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
        final Long assetTypeID = AssetTypeEntityUtil.getInstance().getIDForAsset();
        final Long itCategoryID = AssetCategoryEntityUtil.getInstance().getIDForIT();
        // When IS_DELETE_ENABLED is "true", assets are deleted and ones already disposed are also
        // picked up; otherwise they are moved to Disposed and those already disposed are excluded
        // from both queries.
        boolean isDetleteEnabled = false;
        final String isDeleteStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DELETE_ENABLED", "AUTO_ASSIGN_TO_STATE");
        if("true".equals(isDeleteStr)) {
        	isDetleteEnabled = true;
        }
        // Defaults to 90 days; a missing or non-numeric NUMBER_OF_DAYS keeps this default and is
        // logged.
        Long configuredDay = 90l;
        final String configureStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("NUMBER_OF_DAYS", "AUTO_ASSIGN_TO_STATE");
        try {
        	configuredDay = Long.parseLong(configureStr);
        } catch (Exception ex) {
        	logger.log(Level.INFO, "Unable to convert configureStr to long {0}", configureStr);
        }
        // configuredDay is a Long, so the product uses long arithmetic: for 90 days it is 90 *
        // 86,400,000 = 7,776,000,000 ms, which would overflow an int. Anything scanned or recorded
        // at or before this instant counts as stale.
        final Long timeCri = System.currentTimeMillis() - configuredDay*24*60*60*1000;
        // Filled with the ids of the ERROR and PARTIAL operation statuses in the order the rows
        // come back; the second query matches history group status against them.
        final long[] failedStates = new long[2];
        int arrIndex = 0;
        final SelectQueryImpl statusQ = new SelectQueryImpl(Table.getTable("OperationStatus"));
        statusQ.addSelectColumn(Column.getColumn("OperationStatus", "STATUS_ID"));
        statusQ.addSelectColumn(Column.getColumn("OperationStatus", "NAME"));
        final Criteria statusC = new Criteria(Column.getColumn("OperationStatus", "NAME"), new String[] { "ERROR", "PARTIAL" }, QueryConstants.IN);
        statusQ.setCriteria(statusC);
        final DataObject statusDO = DataAccessUtil.getInstance().get(statusQ);
        final Iterator statusItr = statusDO.getRows("OperationStatus");
        while (statusItr.hasNext()) {
            final Row statusR = (Row) statusItr.next();
            final Long resId = (Long) statusR.get("STATUS_ID");
            failedStates[arrIndex] = resId;
            ++arrIndex;
        }
        // First query selects resources whose last successful scan is at or before the cutoff and
        // that have a success trigger or data source recorded, limited to the IT category and the
        // asset type through the component-type joins.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AssetActivityField"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        final Join join2 = new Join("AssetActivityField", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN);
        final Join compDefJoin = new Join("Resources", "EntityDefinition",new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN);
        final Join compTypeJoin = new Join("EntityDefinition", "ComponentType", new String[] { "ENTITY_ID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        sqImpl.addJoin(compDefJoin);
        sqImpl.addJoin(compTypeJoin);
        Criteria cri = new Criteria(Column.getColumn("AssetActivityField", "LAST_SCAN_SUCCESS_TIME"), timeCri, QueryConstants.LESS_EQUAL);
        // A null value with NOT_EQUAL tests for a non-null column, so this pair means at least one
        // success marker is set.
        Criteria notScannedSuccess = new Criteria(new Column("AssetActivityField", "LAST_SCAN_SUCCESS_DATASOURCE_INFO_ID"), null,QueryConstants.NOT_EQUAL);
        notScannedSuccess =notScannedSuccess.or(new Criteria(new Column("AssetActivityField","LAST_SCAN_SUCCESS_TRIGGER_ID"), null,QueryConstants.NOT_EQUAL));
        final Criteria criteria1 = new Criteria(Column.getColumn("ComponentType","RESOURCECATEGORYID"), itCategoryID, QueryConstants.EQUAL);
        final Criteria criteria2 = new Criteria(Column.getColumn("ComponentType", "RESOURCETYPEID"), assetTypeID, QueryConstants.EQUAL);
        // Combines to cutoff AND category AND type AND (data source set OR trigger set); the OR
        // stays grouped because it is nested inside the AND chain.
        cri =cri.and(criteria1.and(criteria2.and(notScannedSuccess)));
        if(!isDetleteEnabled) {
        	cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), disposedStateId, QueryConstants.NOT_EQUAL));
        }
        sqImpl.setCriteria(cri);
        DataObject auditDO = DataAccessUtil.getInstance().get(sqImpl);
        Iterator itr = auditDO.getRows("Resources");
        Long resId = null;
        String resName = null;
        // Resource rows can repeat through the joins, so each id is logged and recorded only the
        // first time it appears.
        while (itr.hasNext()) {
            final Row resourceRow = (Row) itr.next();
            resId = (Long) resourceRow.get("RESOURCEID");
            if(delDisList.contains(resId)) {
            	continue;
            }
            delDisList.add(resId);
            resName = (String) resourceRow.get("RESOURCENAME");
            if(isDetleteEnabled) {
            	ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto_Assign", "resourcesID : " + resId + " and ResourceName : " + resName + " for delete", "", Integer.valueOf(2), Integer.valueOf(3));
            } else {
            	ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto_Assign", "resourcesID : " + resId + " and ResourceName : " + resName + " for move to disposed", "", Integer.valueOf(2), Integer.valueOf(2));
            }
        }
        // Second query selects history entries at or before the cutoff whose group status is ERROR
        // or PARTIAL, for resources of the same category and type that have a success trigger or
        // data source missing.
        sqImpl = new SelectQueryImpl(Table.getTable("AssetHistory"));
        final Join join3 = new Join("AssetHistory", "AssetActivityField", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN);
        final Join joinGroup = new Join("AssetHistory", "AssetHistoryGroup", new String[] {"GROUP_ID" }, new String[] { "HISTORYID" }, Join.LEFT_JOIN);
        sqImpl.addJoin(join3);
        // The joins built for the first query are reused to reach Resources and ComponentType,
        // which the criteria below filter on.
        sqImpl.addJoin(join2);
        sqImpl.addJoin(compDefJoin);
        sqImpl.addJoin(compTypeJoin);
        sqImpl.addJoin(joinGroup);
        cri = new Criteria(Column.getColumn("AssetHistory", "OPERATIONTIME"), timeCri, QueryConstants.LESS_EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("AssetHistoryGroup", "STATUS"), failedStates, QueryConstants.IN));
        // EQUAL with null tests for a null column. A resource with one marker set and the other
        // null can match both queries, and the shared id list keeps it from being handled twice.
        Criteria notScannedSuccessAtleastOneTime = new Criteria(new Column("AssetActivityField", "LAST_SCAN_SUCCESS_TRIGGER_ID"), null, QueryConstants.EQUAL);
        notScannedSuccessAtleastOneTime =  notScannedSuccessAtleastOneTime.or(new Criteria(new Column("AssetActivityField", "LAST_SCAN_SUCCESS_DATASOURCE_INFO_ID"), null, QueryConstants.EQUAL));
        
        cri = cri.and(criteria1.and(criteria2.and(notScannedSuccessAtleastOneTime)));
        if(!isDetleteEnabled) {
        	cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), disposedStateId, QueryConstants.NOT_EQUAL));
        }
        sqImpl.setCriteria(cri);
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        final List list = new ArrayList(1);
        list.add(Column.getColumn("Resources", "RESOURCEID"));
        list.add(Column.getColumn("Resources", "RESOURCENAME"));
        // Grouping by id and name returns one row per resource even when it has several matching
        // history entries.
        final GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);
        auditDO = DataAccessUtil.getInstance().get(sqImpl);
        itr = auditDO.getRows("Resources");
        // Ids already taken from the first query are skipped here, so they get no second log
        // entry.
        while (itr.hasNext()) {
            final Row resourceRow = (Row) itr.next();
            resId = (Long) resourceRow.get("RESOURCEID");
            if(delDisList.contains(resId)) {
            	continue;
            }
            delDisList.add(resId);
            resName = (String) resourceRow.get("RESOURCENAME");
            if(isDetleteEnabled) {
            	ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto_Assign", "resourcesID : " + resId + " and ResourceName : " + resName + " for delete", "", Integer.valueOf(2), Integer.valueOf(3));
            } else {
            	ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto_Assign", "resourcesID : " + resId + " and ResourceName : " + resName + " for move to disposed", "", Integer.valueOf(2), Integer.valueOf(2));
            }
        }
        // Process the collected assets in batches of at most perHit entries
        int rem = delDisList.size();
        final int perHit = 100;
        int start = 0;
        // With 250 ids the batches are 100, 100 and 50, with start at 0, 100 and 200. When rem is
        // exactly 100, the else branch takes it and leaves rem at 0.
        while(rem > 0) {
        	int hit = 0;
        	if(rem < perHit) {
        		hit = rem;
        		rem = 0;
        	} else {
        		hit = perHit;
        		rem = rem - perHit;
        	}
        	// subList is a view over delDisList; it is copied into an array because the bulk calls
        	// take Long[].
        	List<Long> perList = delDisList.subList(start, start+hit);
        	final Long[] longArray = perList.toArray(new Long[perList.size()]);
            APIRequest apiRequest = null;
            final JSONObject inputData = new JSONObject();
            // The body sets only the state id to Disposed; it is built on each pass but used only
            // by the update call.
            JSONObject state = new JSONObject();
            state.put("id", disposedStateId);
            inputData.put("state", state);
            // A failed batch is logged and skipped so later batches still run, and start still
            // advances past it.
            try {
                if(isDetleteEnabled) {
                	apiRequest = SDPAPIUtil.invokeBulkDelete("asset_asset", longArray, null, systemUserId, true, true, false, null, Boolean.FALSE);
                } else {
                	apiRequest = SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", longArray, null, inputData, systemUserId, true, true, false, false, null, Boolean.valueOf(false), Boolean.FALSE);
                }
                apiRequest.er.getResultJSON(EntityOperation.UPDATE);
            }
            catch (final Exception e) {
                logger.log(Level.SEVERE, "Exception during handle state change schedule:");
                e.printStackTrace();
            }
        	start = start + hit;
        }
        // Written even when batches failed, since their errors are caught inside the loop.
        ServiceDeskUtil.getInstance().populateSystemLog("Scan", "", "Auto Assign Schedule ends", "", Integer.valueOf(2), Integer.valueOf(1));
    }
}
