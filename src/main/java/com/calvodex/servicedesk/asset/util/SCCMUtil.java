/*
 * Static helpers read a connector's settings joined with its credentials, issue the random key a
 * scanner sends back with its results, and record each scan's start and end. A scan follows this
 * order. updateSCCMScanStartAudit inserts a row keyed by the audit token. verifyAuditUpdate
 * accepts that token only while the row has no end time. updateSCCMScanEndAudit fills in the end
 * time, status and counts, and after that the token no longer verifies. startAudit and endAudit
 * take the connector type as a parameter, so the rows they write are not tied to SCCM.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * The SCCM connectors: SCCMConfigInfo (SCCMID, NAME, HOSTNAME, PORT, DBNAME, CREDENTIALID,
 * ASSOCIATEDTOSITE, VALIDATIONKEY) with Credentials (CREDENTIALID, USERNAME), SCCMCredentials
 * (CREDENTIALID, DOMAIN, AUTHMODE) and PasswordInfo (CREDENTIALID, DOMAINPASSWORD), and their
 * scans in ConnectorScanAudit (CONNECTOR, CONNECTORID, NAME, AUDITTOKEN, STARTTIME, ENDTIME,
 * SCANSTATUS, ADDEDCOUNT, DELETEDCOUNT, TOTALSCANNED, TOTALSUCCESS, COMMENTS, DETAILS).
 */
public class SCCMUtil {

    /** The authentication mode of an SCCM database login (as opposed to a Windows login). */
    public static final String SCCMSQL = "SQL";

    /**
     * Left joins keep the connector row even when it has no credential, SCCM credential or
     * password rows. An unknown ID yields an empty DataObject rather than an exception.
     */
    public static DataObject getSCCMDetailsDO(Long sccmId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SCCMConfigInfo"));
        query.addJoin(new Join("SCCMConfigInfo", "Credentials", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Credentials", "SCCMCredentials", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Credentials", "PasswordInfo", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
        for (String table : new String[]{"SCCMConfigInfo", "Credentials", "SCCMCredentials", "PasswordInfo"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(eq("SCCMConfigInfo", "SCCMID", sccmId));
        return DataAccess.get(query);
    }

    /** The connector's settings for the scanner (without its password). */
    public static JSONObject getSCCMDetailsAsJSON(Long sccmId) throws Exception {
        DataObject details = getSCCMDetailsDO(sccmId);
        // An unknown ID fails here, whereas getSCCMDetailsDO just returns an empty result.
        if (details.isEmpty()) {
            throw new Exception("No SCCM connector " + sccmId);
        }
        JSONObject json = new JSONObject();
        for (String column : new String[]{"SCCMID", "NAME", "HOSTNAME", "PORT", "DBNAME", "ASSOCIATEDTOSITE"}) {
            json.put(column, details.getFirstValue("SCCMConfigInfo", column));
        }
        // Because of the left joins the credential tables may be absent, so their fields are added
        // only when present. PasswordInfo is fetched but never copied into the JSON.
        if (details.containsTable("Credentials")) {
            json.put("USERNAME", details.getFirstValue("Credentials", "USERNAME"));
        }
        if (details.containsTable("SCCMCredentials")) {
            json.put("DOMAIN", details.getFirstValue("SCCMCredentials", "DOMAIN"));
            json.put("AUTHMODE", details.getFirstValue("SCCMCredentials", "AUTHMODE"));
        }
        return json;
    }

    /** A new one-time key the scanner must give back with its results. */
    public static String generateValidationKeyForSCCM(Long sccmId) throws Exception {
        // Sixteen random bytes become 32 lowercase hex characters. %02x pads to two digits and
        // treats a negative byte as unsigned, so 10 gives "0a" and -1 gives "ff".
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        DataObject config = DataAccess.get("SCCMConfigInfo", eq("SCCMConfigInfo", "SCCMID", sccmId));
        Row row = config.getFirstRow("SCCMConfigInfo");
        // This overwrites any earlier key, so only the most recently generated key is stored for
        // the connector.
        row.set("VALIDATIONKEY", key.toString());
        config.updateRow(row);
        DataAccess.update(config);
        return key.toString();
    }

    /** True when the scan token names a scan of that connector still waiting for its results. */
    public static boolean verifyAuditUpdate(Long sccmId, String auditToken) throws Exception {
        DataObject audit = DataAccess.get("ConnectorScanAudit", eq("ConnectorScanAudit", "CONNECTOR", "SCCM").and(eq("ConnectorScanAudit", "CONNECTORID", sccmId))
                .and(eq("ConnectorScanAudit", "AUDITTOKEN", auditToken)));
        // A missing row and a finished scan both give false, because only endAudit sets the end
        // time.
        return !audit.isEmpty() && audit.getFirstValue("ConnectorScanAudit", "ENDTIME") == null;
    }

    /**
     * Every call inserts a new row without checking the token, so repeating a token creates a
     * second row. The end time, status and counts stay unset until endAudit.
     */
    static void startAudit(String connector, Object connectorId, Object name, Map<String, Object> audit) throws Exception {
        DataObject dataObject = new WritableDataObject();
        Row row = new Row("ConnectorScanAudit");
        row.set("CONNECTOR", connector);
        row.set("CONNECTORID", connectorId);
        row.set("NAME", name);
        row.set("AUDITTOKEN", audit.get("auditToken"));
        row.set("STARTTIME", audit.get("startTime"));
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    static void endAudit(String connector, Map<String, Object> audit) throws Exception {
        // The row is matched by connector type and token only, not by connector ID. If a token
        // occurs more than once, only the first matching row is updated.
        DataObject dataObject = DataAccess.get("ConnectorScanAudit", eq("ConnectorScanAudit", "CONNECTOR", connector).and(eq("ConnectorScanAudit", "AUDITTOKEN", audit.get("auditToken"))));
        if (dataObject.isEmpty()) {
            throw new Exception("No " + connector + " scan " + audit.get("auditToken"));
        }
        Row row = dataObject.getFirstRow("ConnectorScanAudit");
        row.set("ENDTIME", audit.get("endTime"));
        row.set("SCANSTATUS", audit.get("scanStatus"));
        // A count may arrive as any Number, such as Integer 5, and is stored as long 5L. A missing
        // count stays null.
        row.set("ADDEDCOUNT", audit.get("addedCount") == null ? null : ((Number) audit.get("addedCount")).longValue());
        row.set("DELETEDCOUNT", audit.get("deletedCount") == null ? null : ((Number) audit.get("deletedCount")).longValue());
        row.set("TOTALSCANNED", audit.get("totalScanned") == null ? null : ((Number) audit.get("totalScanned")).longValue());
        row.set("TOTALSUCCESS", audit.get("totalSuccess") == null ? null : ((Number) audit.get("totalSuccess")).longValue());
        row.set("COMMENTS", audit.get("comment"));
        // The whole map is kept as JSON, including the values already written to their own
        // columns.
        row.set("DETAILS", new JSONObject(audit).toString());
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
    }

    /** Records the start of a scan (sccmId, sccmName, startTime, auditToken). */
    public static void updateSCCMScanStartAudit(Map<String, Object> audit) throws Exception {
        // The connector ID and name are read from sccmId and sccmName; startAudit reads the token
        // and start time from the same map.
        startAudit("SCCM", audit.get("sccmId"), audit.get("sccmName"), audit);
    }

    /** Records the end of a scan (auditToken, endTime, scanStatus, counts, comment ...). */
    public static void updateSCCMScanEndAudit(Map<String, Object> audit) throws Exception {
        endAudit("SCCM", audit);
    }
}
