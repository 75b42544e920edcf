package com.calvodex.servicedesk.asset.dc;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the REST API of the Endpoint Central server configured for the integration (its protocol,
 * name and port are DC parameters; the defaults are the settings sdp.dc.server.protocol, .name,
 * .port: http, localhost, 8383). Answers are JSON.
 */
public class DCAPIChannel {

    private static final DCAPIChannel INSTANCE = new DCAPIChannel();

    /** The version part of the server's API paths. */
    public static String desktopCentralAPIVersion = System.getProperty("sdp.dc.api.version", "1.4");

    /** Whether the administrator's key has been fetched since the server was (re)configured. */
    public static boolean isAdminSynched = false;

    public static DCAPIChannel getInstance() {
        return INSTANCE;
    }

    private static String baseURL(String protocol, String host, String port) {
        return protocol + "://" + host + (port == null || port.isEmpty() ? "" : ":" + port);
    }

    private static String configuredBaseURL() throws Exception {
        DCBundlingUtil dc = DCBundlingUtil.getInstance();
        return baseURL(dc.getDCParameter("SERVER_PROTOCOL"), dc.getDCParameter("SERVER_NAME"), dc.getDCParameter("SERVER_PORT"));
    }

    static JSONObject call(String url, String method, Map<String, String> headers, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(Integer.getInteger("sdp.dc.timeout", 15000));
        connection.setReadTimeout(Integer.getInteger("sdp.dc.timeout", 15000));
        connection.setRequestProperty("User-Agent", DCBundlingUtil.DC_USER_AGENT);
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        if (body != null) {
            connection.setDoOutput(true);
            if (headers == null || !headers.containsKey("Content-Type")) {
                connection.setRequestProperty("Content-Type", "application/json");
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(bytes);
            }
        }
        String text = bytes.toString(StandardCharsets.UTF_8.name()).trim();
        if (status >= 400) {
            throw new DCAPIException("Endpoint Central answered " + status + " for " + url + ": " + text, null);
        }
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** A call of the configured server's API path, with the integration's key when asked. */
    public JSONObject commonAPICallDesktopCentral(String servletURL, boolean withAuthorization, String body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        if (withAuthorization) {
            headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
        }
        return call(configuredBaseURL() + servletURL, body == null ? "GET" : "POST", headers, body);
    }

    public Object performHttpPost(String servletURL, HashMap<String, String> headers, String body, String contentType) throws Exception {
        HashMap<String, String> all = headers == null ? new HashMap<>() : new HashMap<>(headers);
        if (contentType != null) {
            all.put("Content-Type", contentType);
        }
        if (!all.containsKey("Authorization")) {
            all.put("Authorization", DCBundlingUtil.getDCAPIKey());
        }
        return call(configuredBaseURL() + servletURL, "POST", all, body == null ? "" : body);
    }

    /** A call of a server not yet configured (protocol, hostName, port and servlet of the properties). */
    public JSONObject sendAPICallForGenerateAPI(Properties properties, String body, HashMap<String, String> headers, String trustStoreModule, boolean isCustomTrustStore) throws Exception {
        String url = baseURL(properties.getProperty("protocol"), properties.getProperty("hostName"), properties.getProperty("port")) + properties.getProperty("servlet");
        return call(url, body == null ? "GET" : "POST", headers, body);
    }

    /** The build number of the server (answered by its server info with the given auth token). */
    public int getDCBuildNumberUsingAPI(String authToken, Properties properties, String trustStoreModule, boolean isCustomTrustStore) throws Exception {
        Properties info = new Properties();
        info.putAll(properties);
        info.put("servlet", "/api/" + desktopCentralAPIVersion + "/desktop/serverproperties");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", authToken);
        JSONObject response = sendAPICallForGenerateAPI(info, null, headers, trustStoreModule, isCustomTrustStore);
        return response.getJSONObject("message_response").getJSONObject("serverproperties").getInt("build_number");
    }

    /** The key the server gives the signed-in user (for the menus shown from the server). */
    public String getAPIKeyOfDCForUser() throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject response = commonAPICallDesktopCentral("/api/" + desktopCentralAPIVersion + "/desktop/sdpuserapikey?userName="
                + java.net.URLEncoder.encode(ServiceDeskUtil.getInstance().getUserName(userId), "UTF-8"), true, null);
        return response.getJSONObject("message_response").getString("api_key");
    }

    /** Runs an action (remote control, chat ...) of the tools on the server, handing it a short-lived key (header HSKey); its answer. */
    public JSONObject execute(ExecutorData data) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", DCBundlingUtil.getDCAPIKey());
        headers.put("HSKey", HSKeyGenerator.getKey());
        return call(configuredBaseURL() + "/api/" + desktopCentralAPIVersion + "/sdp/assetaction", "POST", headers, data.getData().toString());
    }

    /** The inventory scan schedule of the server (taskID, schedulerDisabled, nextRunTime). */
    public JSONObject getScheduleInfo() throws Exception {
        return commonAPICallDesktopCentral("/api/" + desktopCentralAPIVersion + "/inventory/scheduleinfo", true, null).getJSONObject("message_response");
    }

    /** The job the server runs for the schedule now, or null. */
    public Long getJobIDForSchedule(Long scheduleId) throws Exception {
        JSONObject response = commonAPICallDesktopCentral("/api/" + desktopCentralAPIVersion + "/inventory/schedulejob?taskID=" + scheduleId, true, null).getJSONObject("message_response");
        return response.has("jobID") ? response.getLong("jobID") : null;
    }

    private Hashtable<String, String> names(String servlet, String listKey, String idKey, String nameKey) throws Exception {
        Hashtable<String, String> table = new Hashtable<>();
        JSONArray list = commonAPICallDesktopCentral(servlet, true, null).getJSONObject("message_response").getJSONArray(listKey);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            table.put(item.get(idKey).toString(), item.getString(nameKey));
        }
        return table;
    }

    /** The software packages of the server (id to name). */
    public Hashtable getSoftwaresFromDC() throws Exception {
        return names("/api/" + desktopCentralAPIVersion + "/swdeployment/packages", "packages", "package_id", "package_name");
    }

    /** The scripts of the server's repository (id to name). */
    public Hashtable getScriptsFromDC() throws Exception {
        return names("/api/" + desktopCentralAPIVersion + "/configurations/scripts", "scripts", "script_id", "script_name");
    }

    /** The name under which the server's logs are kept here. */
    public String getDCLogsFileName() {
        return "UEMLogs_" + System.currentTimeMillis() + ".zip";
    }

    /** Removes the logs kept before, so only the latest stay. */
    public void clearDCLogsFile(String directory) {
        File[] files = new File(directory).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
