package com.adventnet.servicedesk.asset.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Data of the central server that a remote office server syncs from.
 */
public class ExportImportUtil {

    private static ExportImportUtil instance;

    public static synchronized ExportImportUtil getInstance() {
        if (instance == null) {
            instance = new ExportImportUtil();
        }
        return instance;
    }

    /**
     * The central server's SNMP change stamps (CENTRAL_SNMP_MODEL, CENTRAL_SNMP_FIELD), read as JSON
     * from the URL of the setting sdp.central.snmp.sync.url (default: sync_data under the central server's SNMP
     * address, setting sdp.snmp.central.url).
     */
    public JSONObject getSNMPCentralSyncData() throws Exception {
        URL url = new URL(System.getProperty("sdp.central.snmp.sync.url", System.getProperty("sdp.snmp.central.url", "http://localhost:8090/snmp") + "/sync_data"));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        if (con.getResponseCode() >= 400) {
            throw new IllegalStateException("Central server answered " + con.getResponseCode() + " for " + url);
        }
        try (InputStream in = con.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
