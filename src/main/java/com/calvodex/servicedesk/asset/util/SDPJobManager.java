package com.calvodex.servicedesk.asset.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * The scan jobs of the assets: the Endpoint Central jobs SDPJobsInfo (SDPJOBID, DCJOBID,
 * AUDITTOKENID), ScanJobs (JOBID, AUDITTOKENID, RESOURCENAME, OTHERAPPID, DCJOBID,
 * STATUSID, REMARKS, STARTTIME), their statuses ScanJobStatus (STATUSID, STATUSNAME: IN_PROGRESS,
 * SUCCESS, FAILED ...) and the scan tokens AuditTokens (TOKENID, NETWORKID, DISCOVERY_STATUS,
 * SCANENDTIME).
 */
public class SDPJobManager {

    /** The name of a scan job status. */
    public static String getScanStatusString(long statusId) throws Exception {
        DataObject status = DataAccess.get("ScanJobStatus", eq("ScanJobStatus", "STATUSID", statusId));
        if (status.isEmpty()) {
            throw new Exception("No scan job status " + statusId);
        }
        return (String) status.getFirstValue("ScanJobStatus", "STATUSNAME");
    }

    static Long getScanStatusId(String statusName) throws Exception {
        DataObject status = DataAccess.get("ScanJobStatus", eq("ScanJobStatus", "STATUSNAME", statusName));
        if (status.isEmpty()) {
            throw new Exception("No scan job status " + statusName);
        }
        return ((Number) status.getFirstValue("ScanJobStatus", "STATUSID")).longValue();
    }

    /** Sets the progress of the scan token (COMPLETED also records its end). */
    public static void setAuditProgress(Object context, Long auditTokenId, String status) throws Exception {
        DataObject token = DataAccess.get("AuditTokens", eq("AuditTokens", "TOKENID", auditTokenId));
        if (token.isEmpty()) {
            throw new Exception("No scan token " + auditTokenId);
        }
        Row row = token.getFirstRow("AuditTokens");
        row.set("DISCOVERY_STATUS", status);
        if ("COMPLETED".equals(status)) {
            row.set("SCANENDTIME", new Timestamp(System.currentTimeMillis()));
        }
        token.updateRow(row);
        DataAccess.update(token);
    }

    /** The latest scan token of the network whose DiscoveryConfiguration the data object holds; null when never scanned. */
    public static Long getLatestScanFromDO(DataObject network) throws Exception {
        if (!network.containsTable("DiscoveryConfiguration")) {
            return null;
        }
        Object networkId = network.getFirstValue("DiscoveryConfiguration", "NETWORKID");
        Long latest = null;
        Iterator<Row> rows = DataAccess.get("AuditTokens", eq("AuditTokens", "NETWORKID", networkId)).getRows("AuditTokens");
        while (rows.hasNext()) {
            Long id = rows.next().getLong("TOKENID");
            latest = latest == null || id > latest ? id : latest;
        }
        return latest;
    }

    /**
     * Registers the Endpoint Central job (SDPJobsInfo: SDPJOBID, DCJOBID, AUDITTOKENID) and starts
     * one scan job in progress for each resource (name to its agent's id) of the token.
     */
    public void startJobInBulk(HashMap<String, Long> resourceNames, Long auditTokenId, Long dcJobId) throws Exception {
        if (dcJobId != null && DataAccess.get("SDPJobsInfo", eq("SDPJobsInfo", "DCJOBID", dcJobId)).isEmpty()) {
            DataObject job = new WritableDataObject();
            Row row = new Row("SDPJobsInfo");
            row.set("DCJOBID", dcJobId);
            row.set("AUDITTOKENID", auditTokenId);
            job.addRow(row);
            DataAccess.add(job);
        }
        addJobs(resourceNames, auditTokenId, dcJobId, "IN_PROGRESS", null);
    }

    static void addJobs(Map<String, Long> resourceNames, Long auditTokenId, Long dcJobId, String statusName, String remarks) throws Exception {
        if (resourceNames.isEmpty()) {
            return;
        }
        Long statusId = getScanStatusId(statusName);
        DataObject jobs = new WritableDataObject();
        for (Map.Entry<String, Long> resource : resourceNames.entrySet()) {
            Row row = new Row("ScanJobs");
            row.set("AUDITTOKENID", auditTokenId);
            row.set("RESOURCENAME", resource.getKey());
            row.set("OTHERAPPID", resource.getValue());
            row.set("DCJOBID", dcJobId);
            row.set("STATUSID", statusId);
            row.set("REMARKS", remarks);
            row.set("STARTTIME", new Timestamp(System.currentTimeMillis()));
            jobs.addRow(row);
        }
        DataAccess.add(jobs);
    }
}
