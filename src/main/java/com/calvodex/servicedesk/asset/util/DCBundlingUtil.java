package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.helpdesk.util.DCServiceMonitor;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The integration with an Endpoint Central server: its parameters (table DCParams: PARAM_NAME,
 * PARAM_VALUE; the server's SERVER_PROTOCOL, SERVER_NAME, SERVER_PORT default to the settings
 * sdp.dc.server.protocol, .name, .port; with API_KEY they are the configuration of the "UEM Products"
 * integration), its status and the exchange of keys with it.
 */
public class DCBundlingUtil {

    private static final Logger LOGGER = Logger.getLogger(DCBundlingUtil.class.getName());
    private static final DCBundlingUtil INSTANCE = new DCBundlingUtil();

    public static final String DC_USER_AGENT = "ServiceDesk-UEM-Integration";
    public static final int DC_STATUS_DOWNLOADED = 1;
    public static final int DC_STATUS_INSTALLED = 2;
    public static final int DC_STATUS_RUNNING = 3;
    public static final int DC_STATUS_SDP_UNSUPPORTED_VERSION = 4;

    /** The server's address and key as the configuration of the "UEM Products" integration: its keys and their parameters. */
    private static final Map<String, String> SERVER_CONFIGURATION = Map.of("server", "SERVER_NAME", "port", "SERVER_PORT", "protocol", "SERVER_PROTOCOL", "apiKey", "API_KEY");

    private volatile boolean shutdownRegistered;

    public static DCBundlingUtil getInstance() {
        return INSTANCE;
    }

    private static String stored(String name) throws Exception {
        DataObject param = DataAccess.get("DCParams", new Criteria(Column.getColumn("DCParams", "PARAM_NAME"), name, QueryConstants.EQUAL));
        return param.isEmpty() ? null : (String) param.getFirstValue("DCParams", "PARAM_VALUE");
    }

    public String getDCParameter(String name) throws Exception {
        String value = stored(name);
        if (value != null) {
            return value;
        }
        switch (name) {
            case "SERVER_PROTOCOL":
                return System.getProperty("sdp.dc.server.protocol", "http");
            case "SERVER_NAME":
                return System.getProperty("sdp.dc.server.name", "localhost");
            case "SERVER_PORT":
                return System.getProperty("sdp.dc.server.port", "8383");
            default:
                return null;
        }
    }

    public void setDCParameter(String name, String value) throws Exception {
        DataObject param = DataAccess.get("DCParams", new Criteria(Column.getColumn("DCParams", "PARAM_NAME"), name, QueryConstants.EQUAL));
        if (param.isEmpty()) {
            param = new WritableDataObject();
            Row row = new Row("DCParams");
            row.set("PARAM_NAME", name);
            row.set("PARAM_VALUE", value);
            param.addRow(row);
        } else {
            Row row = param.getFirstRow("DCParams");
            row.set("PARAM_VALUE", value);
            param.updateRow(row);
        }
        DataAccess.update(param);
    }

    /** The server's address and key that are stored, as the "UEM Products" integration's configuration (server, port, protocol, apiKey). */
    public JSONObject getServerConfiguration() throws Exception {
        JSONObject configuration = new JSONObject();
        for (Map.Entry<String, String> key : SERVER_CONFIGURATION.entrySet()) {
            configuration.putOpt(key.getKey(), stored(key.getValue()));
        }
        return configuration;
    }

    /** Keeps the server's address and key of the configuration; those it leaves out are removed. */
    public void updateServerConfiguration(JSONObject configuration) throws Exception {
        for (Map.Entry<String, String> key : SERVER_CONFIGURATION.entrySet()) {
            if (configuration.has(key.getKey())) {
                setDCParameter(key.getValue(), configuration.get(key.getKey()).toString());
            } else {
                DataAccess.delete(new Criteria(Column.getColumn("DCParams", "PARAM_NAME"), key.getValue(), QueryConstants.EQUAL));
            }
        }
    }

    public void setDCStatus(int status) {
        try {
            setDCParameter("DC_STATUS", String.valueOf(status));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Shows (or hides) the Endpoint Central plugin in the menus. */
    public void addOrUpdateDCPluginOption(String enabled) throws Exception {
        setDCParameter("DC_PLUGIN_ENABLED", enabled);
    }

    /** The key this server uses at Endpoint Central. */
    public static String getDCAPIKey() throws Exception {
        return getInstance().getDCParameter("API_KEY");
    }

    private static String serverURL() throws Exception {
        DCBundlingUtil dc = getInstance();
        return dc.getDCParameter("SERVER_PROTOCOL") + "://" + dc.getDCParameter("SERVER_NAME") + ":" + dc.getDCParameter("SERVER_PORT");
    }

    /** Where the server's upgrade is offered. */
    public static String getDCUpgradeLink() throws Exception {
        return serverURL() + "/api/" + DCAPIChannel.desktopCentralAPIVersion + "/desktop/upgrade";
    }

    /** The product the integration runs with (Endpoint Central unless another was marked). */
    public String getIntegProdName() {
        try {
            String name = getDCParameter("INTEG_PROD_NAME");
            return name == null ? "Endpoint Central" : name;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Marks the product running and tells the service monitors that it is up. */
    public void markUEMProductAsRunning(String productName) throws Exception {
        setDCParameter("INTEG_PROD_NAME", productName);
        setDCStatus(DC_STATUS_RUNNING);
        UEMMetaDataUtil.setProductName(productName);
        UEMMetaDataUtil.notifyUEMServiceUp();
        DCServiceMonitor.getInstance().notifyDCServiceIsUp();
    }

    /** The key Endpoint Central uses at this server; made once. */
    public String getSDPAPIKeyforEC() throws Exception {
        String key = getDCParameter("SDP_API_KEY_FOR_EC");
        if (key == null) {
            key = UUID.randomUUID().toString().toUpperCase();
            setDCParameter("SDP_API_KEY_FOR_EC", key);
        }
        return key;
    }

    /** Where this server's address and key are given to Endpoint Central; callers append their parameters ("&name=value"). */
    public StringBuffer getServerConfigURL() throws Exception {
        return new StringBuffer(serverURL()).append("/api/").append(DCAPIChannel.desktopCentralAPIVersion).append("/sdp/serverconfig?");
    }

    /** Gives Endpoint Central this server's address and the key it is to use here. */
    public void updateSDPServerConfigToDC(StringBuffer url, String apiKey) throws Exception {
        JSONObject config = new JSONObject().put("sdp_server_name", ServiceDeskUtil.getInstance().getSDWebUrl()).put("sdp_protocol", ServiceDeskUtil.getInstance().getScheme()).put("sdp_api_key", apiKey);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", getDCAPIKey());
        java.util.Properties properties = new java.util.Properties();
        java.net.URL target = new java.net.URL(url.toString());
        properties.put("protocol", target.getProtocol());
        properties.put("hostName", target.getHost());
        properties.put("port", target.getPort() < 0 ? "" : String.valueOf(target.getPort()));
        properties.put("servlet", target.getFile());
        DCAPIChannel.getInstance().sendAPICallForGenerateAPI(properties, config.toString(), headers, "DCAPIChannel", false);
    }

    /** When the server comes up: when one is configured, reads its properties (its build). */
    public void handleDCSyncForStartUp() throws Exception {
        if (getDCAPIKey() == null) {
            return;
        }
        try {
            testDCConnection();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Endpoint Central is not reachable: {0}", e.getMessage());
        }
    }

    /** Records once that this server stops, so the integration shows it down. */
    public synchronized void registerShutDown() {
        if (!shutdownRegistered) {
            shutdownRegistered = true;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    setDCParameter("SDP_STATUS", "down");
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Could not record the shutdown", e);
                }
            }));
        }
    }

    /** "true" when Endpoint Central accepts the key, "false" otherwise. */
    public String requestValidateAPIKey() throws Exception {
        try {
            JSONObject response = DCAPIChannel.getInstance().commonAPICallDesktopCentral("/api/" + DCAPIChannel.desktopCentralAPIVersion + "/desktop/serverproperties", true, null);
            return String.valueOf(isServerProperties(response));
        } catch (DCAPIException e) {
            return "false";
        }
    }

    /** The technician who installs the agents silently: the signed-in user. */
    public void setTechnicianIDforECSilentInstallation() throws Exception {
        setDCParameter("EC_TECHNICIAN_ID", String.valueOf(ServiceDeskUtil.getInstance().getUserId()));
    }

    /** True when the configured server answers. */
    public boolean testDCConnection() throws Exception {
        JSONObject response = DCAPIChannel.getInstance().commonAPICallDesktopCentral("/api/" + DCAPIChannel.desktopCentralAPIVersion + "/desktop/serverproperties", true, null);
        return isServerProperties(response);
    }

    /** Whether the server answered its properties; their build number and its compatibility are kept (UEMMetaDataUtil). */
    private static boolean isServerProperties(JSONObject response) throws Exception {
        JSONObject properties = response.optJSONObject("message_response") == null ? null : response.getJSONObject("message_response").optJSONObject("serverproperties");
        if (properties != null && properties.has("build_number")) {
            UEMMetaDataUtil.setBuildNumber(properties.getInt("build_number"));
            UEMMetaDataUtil.setUEMCompatibility(DCCommonUtil.getInstance().checkDCBuildCompatability());
        }
        return "success".equalsIgnoreCase(response.optString("status"));
    }

    /** Takes the server the request names (serverName, serverPort, serverProtocol, apiKey) when it is valid. */
    public boolean updateDCServerInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String protocol = request.getParameter("serverProtocol");
        String name = request.getParameter("serverName");
        String port = request.getParameter("serverPort");
        String apiKey = request.getParameter("apiKey");
        if (name == null || name.trim().isEmpty() || !"success".equals(validateDCServerSettings(protocol, name, port, apiKey))) {
            return false;
        }
        updateSDPServerInfo(request, name, port, protocol, apiKey);
        return true;
    }

    /** Keeps the server's address and key. */
    public static void updateSDPServerInfo(HttpServletRequest request, String serverName, String serverPort, String serverProtocol, String apiKey) throws Exception {
        DCBundlingUtil dc = getInstance();
        dc.setDCParameter("SERVER_NAME", serverName);
        dc.setDCParameter("SERVER_PORT", serverPort);
        dc.setDCParameter("SERVER_PROTOCOL", serverProtocol == null || serverProtocol.isEmpty() ? "http" : serverProtocol);
        dc.setDCParameter("API_KEY", apiKey);
        DCAPIChannel.isAdminSynched = false;
    }

    /** "success" when the server answers and accepts the key; "invalid_apikey" or "unreachable" otherwise. */
    public String validateDCServerSettings(String protocol, String serverName, String serverPort, String apiKey) {
        java.util.Properties properties = new java.util.Properties();
        properties.put("protocol", protocol == null || protocol.isEmpty() ? "http" : protocol);
        properties.put("hostName", serverName);
        properties.put("port", serverPort == null ? "" : serverPort);
        properties.put("servlet", "/api/" + DCAPIChannel.desktopCentralAPIVersion + "/desktop/serverproperties");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", apiKey);
        try {
            JSONObject response = DCAPIChannel.getInstance().sendAPICallForGenerateAPI(properties, null, headers, "DCAPIChannel", false);
            return isServerProperties(response) ? "success" : "invalid_apikey";
        } catch (DCAPIException e) {
            return "invalid_apikey";
        } catch (Exception e) {
            return "unreachable";
        }
    }
}
