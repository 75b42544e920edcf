package com.adventnet.servicedesk.setup.util;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * The endpoint-management (UEM) server this server works with: its SERVER_PROTOCOL, SERVER_NAME,
 * SERVER_PORT and API_KEY are the integration's parameters (DCBundlingUtil), its build the one it last
 * answered (UEMMetaDataUtil); the oldest build that works with this server is the setting sdp.dc.min.build.
 */
public class DCCommonUtil {

    private static DCCommonUtil instance;

    public static synchronized DCCommonUtil getInstance() {
        if (instance == null) {
            instance = new DCCommonUtil();
        }
        return instance;
    }

    private static String setting(String parameter) throws Exception {
        return DCBundlingUtil.getInstance().getDCParameter(parameter);
    }

    public boolean isValidJSONObject(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    public boolean isValidJSONArray(String text) {
        try {
            new JSONArray(text);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    public Document createDocument(String xml) throws Exception {
        return SecurityUtil.getDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** The body of the server's answer to the request (a relative url is one of the UEM server; the body may be null); an error status is thrown. */
    public String fetchRemoteResponse(String url, Map<String, String> headers, String body, String method) throws Exception {
        URL server = new URL(setting("SERVER_PROTOCOL") + "://" + setting("SERVER_NAME") + ":" + setting("SERVER_PORT") + "/");
        HttpURLConnection con = (HttpURLConnection) new URL(server, url).openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(30000);
        con.setReadTimeout(60000);
        if (headers != null) {
            headers.forEach(con::setRequestProperty);
        }
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = con.getResponseCode();
        try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
            String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new IllegalStateException("The UEM server answered " + status + ": " + answer);
            }
            return answer;
        }
    }

    public String getDCApiKey() throws Exception {
        return setting("API_KEY");
    }

    /** Whether the address is the UEM server already configured. */
    public boolean isSameUEMConfiguration(String protocol, String host, String port) throws Exception {
        return host != null && host.equalsIgnoreCase(setting("SERVER_NAME")) && String.valueOf(port).equals(setting("SERVER_PORT"))
                && String.valueOf(protocol).equalsIgnoreCase(setting("SERVER_PROTOCOL"));
    }

    /** Whether the configured UEM server's build is at least the oldest supported one (kept as the compatible build). */
    public boolean checkDCBuildCompatability() throws Exception {
        UEMMetaDataUtil.setCompatibleBuildNumber(Integer.parseInt(System.getProperty("sdp.dc.min.build", "0")));
        return UEMMetaDataUtil.getBuildNumber() >= UEMMetaDataUtil.getCompatibleBuildNumber();
    }

    /** Sends the action with its JSON data to the UEM server's request servlet; true when it accepts (false when none is configured). */
    private boolean post(String action, JSONObject data) throws Exception {
        if (getDCApiKey() == null) {
            return false;
        }
        String url = "DCRequestServlet?action=" + action;
        Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Authorization", String.valueOf(getDCApiKey()));
        headers.put("Content-Type", "application/json");
        return isValidJSONObject(fetchRemoteResponse(url, headers, data.toString(), "POST"));
    }

    public boolean syncronizeAllSitestoDC(HttpServletRequest request) throws Exception {
        JSONArray sites = new JSONArray();
        ServiceDeskUtil util = ServiceDeskUtil.getInstance();
        for (Long siteId : new ArrayList<>(util.getAllSite(true))) {
            sites.put(new JSONObject().put("id", siteId).put("name", util.getSiteName(siteId)));
        }
        return post("syncSites", new JSONObject().put("sites", sites));
    }

    public boolean updateMailServerSettings(HttpServletRequest request) throws Exception {
        return post("updateMailServerSettings", new JSONObject().put("host", System.getProperty("sdp.mail.host", "localhost"))
                .put("port", System.getProperty("sdp.mail.port", "2525")).put("from", System.getProperty("sdp.mail.from", "servicedesk@localhost")));
    }

    public void updateSitesToDC(String newSiteName, String oldSiteName, Long siteId) throws Exception {
        post("updateSite", new JSONObject().put("id", siteId).put("name", newSiteName).put("old_name", oldSiteName));
    }
}
