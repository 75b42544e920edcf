package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Workstations and their scans: Resources (RESOURCEID, RESOURCENAME, RESOURCESTATEID),
 * SystemInfo (WORKSTATIONID, IPADDRESS), ResourceState (RESOURCESTATEID, DISPLAYSTATE), the scan
 * tokens AuditTokens (TOKENID, AUDITTOKEN, SCANTYPEID, DISCOVERY_STATUS, SCANSTARTTIME,
 * SITEID), their types ScanType (SCANTYPEID, SCANTYPE), the scan schedules ScanScheduler
 * (SCHEDULEID, ISENABLED) and the scripts of Endpoint Central DCScripts (SCRIPTID, SCRIPTNAME).
 */
public class ScanUtil {

    private static final ScanUtil INSTANCE = new ScanUtil();
    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static ScanUtil getInstance() {
        return INSTANCE;
    }

    public boolean isValidIp(String ip) {
        return ip != null && IPV4.matcher(ip.trim()).matches();
    }

    /** The workstation of that name (or, when asked, of that IP address); null when there is none. */
    public Long getWorkstationId(String name, Object domain, boolean matchIPAddress) throws Exception {
        DataObject resources = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, QueryConstants.EQUAL, false));
        Iterator<Row> rows = resources.getRows("Resources");
        while (rows.hasNext()) {
            Long id = rows.next().getLong("RESOURCEID");
            if (!DataAccess.get("SystemInfo", eq("SystemInfo", "WORKSTATIONID", id)).isEmpty()) {
                return id;
            }
        }
        if (matchIPAddress && isValidIp(name)) {
            DataObject byIp = DataAccess.get("SystemInfo", eq("SystemInfo", "IPADDRESS", name));
            return byIp.isEmpty() ? null : byIp.getFirstRow("SystemInfo").getLong("WORKSTATIONID");
        }
        return null;
    }

    private List<Long> stateIds(String... states) throws Exception {
        List<Long> ids = new ArrayList<>();
        DataAccess.get("ResourceState", eq("ResourceState", "DISPLAYSTATE", states)).getRows("ResourceState").forEachRemaining(r -> ids.add(r.getLong("RESOURCESTATEID")));
        return ids;
    }

    public boolean isWSInExpiredDisposedState(Long workstationId) throws Exception {
        DataObject resource = DataAccess.get("Resources", eq("Resources", "RESOURCEID", workstationId));
        return !resource.isEmpty() && stateIds("Expired", "Disposed").contains(resource.getFirstRow("Resources").getLong("RESOURCESTATEID"));
    }

    /** The workstations in an expired or disposed state; null when there are none. */
    public Long[] getInActiveWorkstationIds() throws Exception {
        List<Long> states = stateIds("Expired", "Disposed");
        if (states.isEmpty()) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        Iterator<Row> rows = DataAccess.get("Resources", eq("Resources", "RESOURCESTATEID", states.toArray())).getRows("Resources");
        while (rows.hasNext()) {
            Long id = rows.next().getLong("RESOURCEID");
            if (!DataAccess.get("SystemInfo", eq("SystemInfo", "WORKSTATIONID", id)).isEmpty()) {
                ids.add(id);
            }
        }
        return ids.isEmpty() ? null : ids.toArray(new Long[0]);
    }

    /** Opens a scan token (in progress) of the scan type named. */
    public void addAuditTokenForScan(String auditToken, int totalCount, String scanType) throws Exception {
        DataObject type = DataAccess.get("ScanType", eq("ScanType", "SCANTYPE", scanType));
        DataObject token = new WritableDataObject();
        Row row = new Row("AuditTokens");
        row.set("AUDITTOKEN", auditToken);
        row.set("SCANSTARTTIME", new Timestamp(System.currentTimeMillis()));
        row.set("DESCRIPTION", scanType);
        row.set("SCANTYPEID", type.isEmpty() ? null : type.getFirstValue("ScanType", "SCANTYPEID"));
        row.set("TOTALCOUNT", totalCount);
        row.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
        row.set("DISCOVERY_STATUS", "IN_PROGRESS");
        token.addRow(row);
        DataAccess.add(token);
    }

    /** The standard edition schedules no scans: every scan schedule is turned off. */
    public void disableScanScheduleForStd() throws Exception {
        DataObject schedules = DataAccess.get("ScanScheduler", (Criteria) null);
        Iterator<Row> rows = schedules.getRows("ScanScheduler");
        while (rows.hasNext()) {
            Row row = rows.next();
            row.set("ISENABLED", Boolean.FALSE);
            schedules.updateRow(row);
        }
        DataAccess.update(schedules);
    }

    /** Keeps the scripts of Endpoint Central (id to name) as DCScripts rows, replacing those before. */
    public void updateDCScriptsInfo(Hashtable scripts) throws Exception {
        DataObject current = DataAccess.get("DCScripts", (Criteria) null);
        current.deleteRows("DCScripts", null);
        for (Object entry : scripts.entrySet()) {
            Map.Entry script = (Map.Entry) entry;
            Row row = new Row("DCScripts");
            row.set("SCRIPTID", Long.valueOf(script.getKey().toString()));
            row.set("SCRIPTNAME", script.getValue());
            current.addRow(row);
        }
        DataAccess.update(current);
    }
}
