package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SolarWinds connector: its configuration (one row of SolarwindsConfiguration: ID, CONFIG, a
 * JSON of SERVER_NAME, PORT, USERNAME, PASSWORD (a PasswordInfo id), SDP_URL ...), its key (the
 * integration key named Solarwinds) and its scans (ConnectorScanAudit).
 */
public class SolarwindsUtil {

    public JSONObject getSolarwindsConfiguration() throws Exception {
        DataObject config = DataAccess.get("SolarwindsConfiguration", (Criteria) null);
        if (config.isEmpty()) {
            throw new Exception("SolarWinds is not configured");
        }
        return new JSONObject((String) config.getFirstValue("SolarwindsConfiguration", "CONFIG"));
    }

    public void updateSolarwindsConfiguration(JSONObject configuration) throws Exception {
        DataObject config = DataAccess.get("SolarwindsConfiguration", (Criteria) null);
        if (config.isEmpty()) {
            config = new WritableDataObject();
            Row row = new Row("SolarwindsConfiguration");
            row.set("CONFIG", configuration.toString());
            config.addRow(row);
        } else {
            Row row = config.getFirstRow("SolarwindsConfiguration");
            row.set("CONFIG", configuration.toString());
            config.updateRow(row);
        }
        DataAccess.update(config);
    }

    public String getPassword(long passwordId) throws Exception {
        DataObject password = DataAccess.get("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), passwordId, QueryConstants.EQUAL));
        if (password.isEmpty()) {
            throw new Exception("No password " + passwordId);
        }
        return (String) password.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
    }

    /** "host:port" of this server's address (the port of its scheme when it names none). */
    public String sdpUrl(String server) throws Exception {
        String address = server.replaceFirst("^[a-zA-Z]+://", "").replaceAll("/.*$", "");
        if (address.contains(":")) {
            return address;
        }
        return address + ":" + ("https".equalsIgnoreCase(ServiceDeskUtil.getInstance().getScheme()) ? 443 : 80);
    }

    /**
     * The address of this server when it changed since the connector last saw it, else null; with
     * update the new address is kept.
     */
    public String checkSdp(boolean update, JSONObject input) throws Exception {
        JSONObject config = getSolarwindsConfiguration();
        String current = ServiceDeskUtil.getInstance().getScheme() + "://" + sdpUrl(ServiceDeskUtil.getInstance().getSDWebUrl());
        String known = config.optString("SDP_URL", null);
        if (known == null || update) {
            config.put("SDP_URL", current);
            updateSolarwindsConfiguration(config);
            return null;
        }
        return known.equals(current) ? null : current;
    }

    /** True when the SolarWinds server (SERVER_NAME, PORT) accepts connections. */
    public boolean testConnection(JSONObject connection, JSONObject configuration) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(connection.getString("SERVER_NAME"), connection.getInt("PORT")), Integer.getInteger("sdp.solarwinds.timeout", 10000));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The integration key of the connector: status Success (with API_KEY), InActive, Expired or NotFound. */
    public JSONObject getApiKey() throws Exception {
        DataObject key = DataAccess.get("IntegrationKey", new Criteria(Column.getColumn("IntegrationKey", "NAME"), "Solarwinds", QueryConstants.EQUAL, false));
        if (key.isEmpty()) {
            return new JSONObject().put("status", "NotFound");
        }
        Row row = key.getFirstRow("IntegrationKey");
        Object expiry = row.get("EXPIRYTIME");
        if ("InActive".equalsIgnoreCase(String.valueOf(row.get("STATUS")))) {
            return new JSONObject().put("status", "InActive");
        }
        if (expiry != null && ((Number) expiry).longValue() > 0 && ((Number) expiry).longValue() < System.currentTimeMillis()) {
            return new JSONObject().put("status", "Expired");
        }
        return new JSONObject().put("status", "Success").put("API_KEY", row.get("API_KEY"));
    }

    public void updateSWScanStartAudit(Map<String, Object> audit) throws Exception {
        SCCMUtil.startAudit("Solarwinds", null, "Solarwinds", audit);
    }

    public void updateSWScanEndAudit(Map<String, Object> audit) throws Exception {
        SCCMUtil.endAudit("Solarwinds", audit);
    }
}
