/*
 * Links scan jobs reported by the UEM agent platform to audit tokens for schedule scans. The
 * current schedule's job ID and schedule ID are kept as two DC parameters. Each incoming job ID is
 * compared with the stored one. When UEM reports a different job for the schedule, both parameters
 * are overwritten and a new audit token is created, after any in-progress schedule-scan token is
 * completed and handed to a cleanup task. Creating a token also starts per-device jobs in bulk for
 * the UEM agent resources. Two display helpers read the scheduler's next run time and format a
 * time zone's offset and name.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All working methods are static, so the instance returned by getInstance carries no state of its
 * own.
 */
public class UEMScheduleScanUtil {
    private static UEMScheduleScanUtil util = null;
    private UEMScheduleScanUtil(){}
    private static Logger logger = Logger.getLogger(UEMScheduleScanUtil.class.getName());

    /**
     * Creates the one instance on the first call and returns that same object on later calls.
     */
    public static UEMScheduleScanUtil getInstance() throws Exception{
        if(util == null) {
            util = new UEMScheduleScanUtil();
        }
        return util;
    }

    /**
     * Returns the audit token for a scanned job, or null. A job equal to the stored current job
     * reuses the in-progress schedule-scan token, creating one if none exists, and closes nothing.
     * A job already found in SDPJobsInfo yields null. Any other job triggers a refresh from UEM,
     * which returns a token only if UEM's current job for the schedule is this same job.
     */
    public static String checkIfJobIDBelongsToSchedule(Long jobID) throws Exception{
        Long existingJOBID = getCurrentJOBIDFromDB();
        if(existingJOBID != null && existingJOBID.equals(jobID)){
            Long scheduleID = getCurrentScheduleIDFromDB();
            // If no schedule ID has been stored, even a matching job gets null.
            if (scheduleID != null){
                return getAuditTokenIDFromDCJobIDForSchedule(jobID, scheduleID, false);
            }
        } else if(!isJobIDRegistered(jobID)) {
             return  checkAndUpdateUEMSchedule(jobID);
        }
        return  null;
    }

    /**
     * Returns null when the parameter is absent; a non-numeric stored value throws
     * NumberFormatException.
     */
    static Long getCurrentJOBIDFromDB() throws Exception{
        String jobIDStr = DCBundlingUtil.getInstance().getDCParameter("CURRENT_SCHEDULE_JOB_ID");
        Long jobID = jobIDStr == null ? null : new Long(jobIDStr);
        return jobID;
    }

    static Long getCurrentScheduleIDFromDB() throws Exception{
        String scheduleIDStr = DCBundlingUtil.getInstance().getDCParameter("CURRENT_SCHEDULE_ID");
        Long scheduleID = scheduleIDStr == null ? null : new Long(scheduleIDStr);
        return scheduleID;
    }

    /**
     * A job counts as registered when SDPJobsInfo has a row whose DCJOBID equals jobID, which
     * shows up as a non-null SDPJOBID.
     */
    static boolean isJobIDRegistered(Long jobID) throws Exception{
        Long sdpJobID = (Long) DBUtilities.getInstance().getResultObject("SDPJobsInfo", new Criteria(Column.getColumn("SDPJobsInfo","DCJOBID"),jobID, QueryConstants.EQUAL,false),"SDPJOBID");
        if(sdpJobID != null) {
            return true;
        }
        return false;
    }

    /**
     * Pulls UEM's current job for a known schedule. The parameters and the token change only when
     * UEM returns a job that differs from the stored one, so repeated calls with no new job do
     * nothing. Every exception is printed and swallowed.
     */
    public static void synchScheduleInstanceWithUEM(Long scheduleID) {
        try {
            if (scheduleID != null) {
                Long jobIDFromUEM = DCAPIChannel.getInstance().getJobIDForSchedule(scheduleID);
                logger.log(Level.INFO, "jobIDFromUEM : {0}", new Object[]{jobIDFromUEM});
                if (jobIDFromUEM != null && !jobIDFromUEM.equals(getCurrentJOBIDFromDB())) {
                    DCBundlingUtil.getInstance().setDCParameter("CURRENT_SCHEDULE_JOB_ID", jobIDFromUEM.toString());
                    DCBundlingUtil.getInstance().setDCParameter("CURRENT_SCHEDULE_ID", scheduleID.toString());
                    // closeExisting is true here, so the previous in-progress token is completed
                    // and cleaned up before the new one is made; the returned token is only
                    // logged.
                    logger.log(Level.INFO, "AUDITTOKEN while synching schedule details : {0}", new Object[]{getAuditTokenIDFromDCJobIDForSchedule(jobIDFromUEM, scheduleID, true)});
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks UEM for the active schedule (its taskID) and that schedule's current job. A job ID that
     * is null, 0 or equal to the stored job leaves everything as it is and returns null. Otherwise
     * the stored parameters move to the new job even when it differs from jobIDInScan, but the
     * token is returned only when the two match. For example, scan job 7 against UEM job 9 updates
     * the state and still returns null.
     */
    static String checkAndUpdateUEMSchedule(Long jobIDInScan) throws Exception{
        JSONObject scheduleJSON = DCAPIChannel.getInstance().getScheduleInfo();
        if(scheduleJSON != null && scheduleJSON.has("taskID")){
            Long scheduleID = scheduleJSON.getLong("taskID");
            if(scheduleID != null){
                Long jobInUEM = DCAPIChannel.getInstance().getJobIDForSchedule(scheduleID);
                if(jobInUEM != null && jobInUEM != 0 && !jobInUEM.equals(getCurrentJOBIDFromDB())){
                    DCBundlingUtil.getInstance().setDCParameter("CURRENT_SCHEDULE_JOB_ID",jobInUEM.toString());
                    DCBundlingUtil.getInstance().setDCParameter("CURRENT_SCHEDULE_ID",scheduleID.toString());
                    String token = getAuditTokenIDFromDCJobIDForSchedule(jobInUEM, scheduleID, true);
                    if(token != null && jobInUEM.equals(jobIDInScan)) {
                        return token;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks up the in-progress schedule-scan audit token. With closeExisting false, a token that
     * is found is returned unchanged. Otherwise, or when no token exists, any token found is
     * marked COMPLETED and its cleanup task is queued. A new in-progress token is then inserted,
     * and the bulk job start runs for it.
     */
    static String getAuditTokenIDFromDCJobIDForSchedule(Long jobID, Long scheduleID, boolean closeExisting) throws Exception{
        SelectQuery sel = new SelectQueryImpl(Table.getTable("AuditTokens"));
        sel.addSelectColumn(Column.getColumn("AuditTokens","AUDITTOKEN"));
        sel.addSelectColumn(Column.getColumn("AuditTokens","TOKENID"));
        Criteria crit = new Criteria(Column.getColumn("AuditTokens","DISCOVERY_STATUS"),"IN_PROGRESS",QueryConstants.EQUAL);
        Long scheduleScanTypeId = NodeDiscovery.getInstance().getDiscoveryTypeConstant("Schedule scan");
        crit = new Criteria(Column.getColumn("AuditTokens","SCANTYPEID"),scheduleScanTypeId,QueryConstants.EQUAL).and(crit);
        sel.setCriteria(crit);
        DataObject auditDO = DataAccessUtil.getInstance().get(sel);
        // If several tokens are in progress, only the first row is used.
        Row auditTokenRow = auditDO.containsTable("AuditTokens") ? auditDO.getFirstRow("AuditTokens") : null;
        String auditToken = auditTokenRow != null ? (String) auditTokenRow.get("AUDITTOKEN") : null;
        Long auditTokenID = auditTokenRow != null ? (Long) auditTokenRow.get("TOKENID") : null;
        if(auditToken != null){
            if(!closeExisting){
                return auditToken;
            }
            logger.log(Level.INFO, "Closing exiting schedule: {0},{1}", new Object[]{jobID, scheduleID});
            SDPJobManager.setAuditProgress(null, auditTokenID, "COMPLETED");
            ResourcesUtil rutil = ResourcesUtil.getInstance();
            java.util.HashMap contextVariables = new java.util.HashMap();
            contextVariables.put("action", 1);
            contextVariables.put("AuditTokenID", auditTokenID);
            // The cleanup task gets action 1 and the closed token's ID through its context
            // variables and is forced to run in the AssetScan group.
            rutil.getTaskEngine().forceExecuteTask(rutil.getTaskClassName("SDPJobCleanUpTask"), 10L, null, null, -1, contextVariables, "AssetScan");
        }
        Row atRow = new Row("AuditTokens");
        // The token name carries the schedule ID and the current millis. For example, schedule 42
        // at millis 1000 gives SCHEDULE_UEM_42_1000.
        atRow.set("AUDITTOKEN","SCHEDULE_UEM_"+scheduleID+"_"+System.currentTimeMillis());
        atRow.set("SCANSTARTTIME",new Timestamp(System.currentTimeMillis()));
        atRow.set("DESCRIPTION","UEM Schedule Scan");
        atRow.set("SCANTYPEID",scheduleScanTypeId);
        DataObject otherAppResourcesDO = NodeDiscovery.getInstance().getResourcesOtherAppDO("UEM Agent");
        // TOTALCOUNT counts the Resources_OtherAppsMap rows of the UEM Agent resources that are
        // passed to scheduleJobPreProcess below.
        atRow.set("TOTALCOUNT",otherAppResourcesDO.size("Resources_OtherAppsMap"));
        atRow.set("SITEID",ServiceDeskUtil.getInstance().getDefaultSiteId());
        atRow.set("DISCOVERY_STATUS","IN_PROGRESS");
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(atRow);
        dob = DataAccessUtil.getInstance().add(dob);
        // The new row has the same SCANTYPEID and IN_PROGRESS status, so crit selects it from the
        // object returned by add, and TOKENID is read from that object too.
        auditToken = (String) dob.getValue("AuditTokens","AUDITTOKEN",crit);
        auditTokenID = (Long) dob.getValue("AuditTokens","TOKENID",crit);
        scheduleJobPreProcess(otherAppResourcesDO, auditTokenID, jobID);
        return auditToken;
    }

    /**
     * Maps each resource's RESOURCENAME to the OTHERAPPID of its Resources_OtherAppsMap row, then
     * starts all jobs in one bulk call under the token and the UEM job. Resources that share a
     * name become one entry, and the later row wins.
     */
    public static void scheduleJobPreProcess(DataObject agentBasedDevices,Long auditTokenId, Long jobID) throws Exception{
        Iterator itr = agentBasedDevices.getRows("Resources");
        java.util.HashMap<String,Long> resourceNames = new java.util.HashMap();
        while(itr.hasNext()){
            Row resRow = (Row) itr.next();
            Row otherAppRow = agentBasedDevices.getRow("Resources_OtherAppsMap", new Criteria(Column.getColumn("Resources_OtherAppsMap", "RESOURCEID"), resRow.get("RESOURCEID"), QueryConstants.EQUAL));
            resourceNames.put((String)resRow.get("RESOURCENAME"),(Long) otherAppRow.get("OTHERAPPID"));
        }
        new SDPJobManager().startJobInBulk(resourceNames, auditTokenId, jobID);
    }

    /**
     * Returns the scheduler's nextRunTime string, and only when UEM is reachable and compatible,
     * schedule info comes back and the scheduler is not disabled. A response without
     * schedulerDisabled makes getBoolean throw; that, like any other exception, is logged and
     * gives null.
     */
    public static String getLastScannedTimeUEM () {
        try {
            if (UEMMetaDataUtil.getIsReachable() && UEMMetaDataUtil.isUEMCompatible()) {
                logger.log(Level.INFO, "Going to call get schedule");
                JSONObject schedInfo = DCAPIChannel.getInstance().getScheduleInfo();
                if (schedInfo != null) {
                    if (!(schedInfo.getBoolean("schedulerDisabled")))
                        if (schedInfo.has("nextRunTime")) {
                            return schedInfo.getString("nextRunTime");
                        }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting UEM sched details : {0}", new Object[]{e.getMessage()});
        }
        return null;
    }
    /**
     * Formats the result as "(GMT", sign, hour, ":", minute, ") " and the zone's long name. The
     * raw offset becomes a time of day read in UTC. A positive offset is used directly, and a
     * negative one is added to a full day, so its absolute value supplies the hour and minute. For
     * example, 19800000 ms gives 5:30, -18000000 ms gives 86400000+18000000 ms read as 05:00, and
     * 0 gives one full day, read as 0:00.
     */
    public static String getTimeZoneDisplayName(TimeZone timeZone){
        java.util.Date date = new java.util.Date();
        int rawOffset = timeZone.getRawOffset();
        Calendar calendar = Calendar.getInstance();
        date.setTime(rawOffset > 0 ? rawOffset : 86400000 - rawOffset);
        calendar.setTime(date);
        calendar.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        StringBuilder strOffset = new StringBuilder();
        int minute = calendar.get(Calendar.MINUTE);
        // A minute below 10 gets a "0" appended after its digit, so minute 0 prints as "00".
        String offSet = strOffset.append("GMT").append(rawOffset < 0 ? "-" : "+").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(minute).append(minute < 10 ? "0" : "").toString();
        strOffset = new StringBuilder().append("(").append(offSet).append(") ").append(timeZone.getDisplayName(timeZone.inDaylightTime(date), java.util.TimeZone.LONG));
        return strOffset.toString();
    }
}
