package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.CommonDOUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Integrations with other products: services (ServiceDefinition: SERVICEID, NAME, ISENABLED,
 * CONFIGURATION; that of "UEM Products" is the Endpoint Central server's parameters, DCBundlingUtil), their
 * variables (GlobalVariable: ID, MODULE "integration" or "app_integration", GROUPID = service, VARIABLEKEY, VALUE stored
 * encrypted), actions (ServiceAction: ACTIONID, SERVICEID, NAME, CONFIGURATION) and
 * history (IntegrationHistory).
 */
public class IntegrationUtil extends CommonDOUtil {

    public static final ResourceBundle bnd = new SDResourceBundle(Locale.getDefault());

    private static final String ENCRYPTED = "enc:";
    private static IntegrationUtil util = null;

    public static synchronized IntegrationUtil getInstance() {
        if (util == null) {
            util = new IntegrationUtil();
        }
        return util;
    }

    // services
    private Row serviceRow(Criteria criteria) throws Exception {
        DataObject dataObject = DataAccess.get("ServiceDefinition", criteria);
        return dataObject.containsTable("ServiceDefinition") ? dataObject.getFirstRow("ServiceDefinition") : null;
    }

    public Long getServiceID(String serviceName) throws Exception {
        Row row = serviceRow(eq("ServiceDefinition", "NAME", serviceName));
        return row != null ? row.getLong("SERVICEID") : null;
    }

    /**
     * The service of the action.
     */
    public Long getServiceID(Long actionId) throws Exception {
        return CommonUtil.getLong(firstValue("ServiceAction", "SERVICEID", eq("ServiceAction", "ACTIONID", actionId)));
    }

    public Long getIntegrationServiceID(String serviceName) throws Exception {
        return getServiceID(serviceName);
    }

    public String getIntegrationServiceName(Long serviceId) throws Exception {
        Row row = serviceRow(eq("ServiceDefinition", "SERVICEID", serviceId));
        return row != null ? row.getString("NAME") : null;
    }

    public JSONObject getServiceDetails(Long serviceId) throws Exception {
        Row row = serviceRow(eq("ServiceDefinition", "SERVICEID", serviceId));
        JSONObject details = new JSONObject();
        if (row != null) {
            details.put("id", row.get("SERVICEID")).put("name", row.get("NAME")).put("is_enabled", Boolean.TRUE.equals(row.getBoolean("ISENABLED")))
                    .put("configuration", getIntegrationServiceConfiguration(row.getString("NAME")));
        }
        return details;
    }

    public boolean isServiceEnabled(String serviceName) throws Exception {
        Row row = serviceRow(eq("ServiceDefinition", "NAME", serviceName));
        return row != null && Boolean.TRUE.equals(row.getBoolean("ISENABLED"));
    }

    public boolean isZohoTelephonyIntegrated() throws Exception {
        return isServiceEnabled("Telephony");
    }

    /**
     * Integrations are a licensed feature: the licence decides for each service.
     */
    public boolean isApiAllowedForCurrentLicense(String serviceName, APIRequest apiRequest) {
        return Boolean.TRUE.equals(SDPAPIUtil.validateLicenseForEntity("integration"));
    }

    public JSONObject getIntegrationServiceConfiguration(String serviceName) throws Exception {
        if (IntegrationName.UEM_PRODUCTS.getIntegrationName().equals(serviceName)) {
            return DCBundlingUtil.getInstance().getServerConfiguration();
        }
        Row row = serviceRow(eq("ServiceDefinition", "NAME", serviceName));
        Object configuration = row != null ? row.get("CONFIGURATION") : null;
        return configuration != null && !String.valueOf(configuration).isEmpty() ? new JSONObject(String.valueOf(configuration)) : new JSONObject();
    }

    public void updateIntegrationServiceConfiguration(JSONObject configuration, String serviceName) throws Exception {
        if (IntegrationName.UEM_PRODUCTS.getIntegrationName().equals(serviceName)) {
            DCBundlingUtil.getInstance().updateServerConfiguration(configuration);
            return;
        }
        DataObject dataObject = DataAccess.get("ServiceDefinition", eq("ServiceDefinition", "NAME", serviceName));
        if (!dataObject.containsTable("ServiceDefinition")) {
            throw new IllegalArgumentException("No integration service " + serviceName);
        }
        Row row = dataObject.getFirstRow("ServiceDefinition");
        row.set("CONFIGURATION", configuration.toString());
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
    }

    /**
     * Whether the product's menus are shown for the service (configuration "show_menus").
     */
    public void updateMenusForMEApp(Long serviceId, boolean show) throws Exception {
        String name = getIntegrationServiceName(serviceId);
        JSONObject configuration = getIntegrationServiceConfiguration(name);
        updateIntegrationServiceConfiguration(configuration.put("show_menus", show), name);
    }

    public void addHistory(String operation, String serviceName, Long serviceId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("IntegrationHistory");
        row.set("SERVICEID", serviceId);
        row.set("SERVICENAME", serviceName);
        row.set("OPERATION", operation);
        row.set("OPERATIONTIME", System.currentTimeMillis());
        row.set("USERID", APIContext.getLoggedInUserId());
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    public DefaultIntegrationHandler getHandler(String serviceName) throws Exception {
        if ("Cloud UEM Products".equalsIgnoreCase(serviceName) || IntegrationName.UEM_PRODUCTS.getIntegrationName().equalsIgnoreCase(serviceName)) {
            return CloudUEMProductsHandler.getInstance();
        }
        return null;
    }

    /**
     * Integrations of the product family come with variables of their own.
     */
    public boolean defaultVariablesNeeded(String serviceName) {
        for (IntegrationName name : IntegrationName.values()) {
            if (name.getIntegrationName().equalsIgnoreCase(serviceName)) {
                return true;
            }
        }
        return false;
    }

    // variables
    /** The service's variables, written under it as an integration or as an app integration (VariableValidator's module: the parent's name). */
    private Criteria variablesOf(Long serviceId) {
        return eq("GlobalVariable", "MODULE", new String[]{"integration", "app_integration"}).and(eq("GlobalVariable", "GROUPID", serviceId));
    }

    /** The service's variables: name to {id, name, value (in clear)}. */
    public JSONObject getIntegrationVariables(Long serviceId) throws Exception {
        JSONObject variables = new JSONObject();
        DataObject dataObject = DataAccess.get("GlobalVariable", variablesOf(serviceId));
        if (dataObject.containsTable("GlobalVariable")) {
            for (Iterator<Row> rows = dataObject.getRows("GlobalVariable"); rows.hasNext(); ) {
                Row row = rows.next();
                variables.put(row.getString("VARIABLEKEY"), new JSONObject().put("id", row.get("ID")).put("name", row.getString("VARIABLEKEY")).put("value", getDecryptedValue(row.getString("VALUE"))));
            }
        }
        return variables;
    }

    public JSONObject getIntegrationVariables(String serviceName) throws Exception {
        Long serviceId = getServiceID(serviceName);
        return serviceId != null ? getIntegrationVariables(serviceId) : new JSONObject();
    }

    JSONArray getIntegrationVariableIDs(String serviceName) throws Exception {
        Long serviceId = getServiceID(serviceName);
        return new JSONArray(serviceId != null ? values("GlobalVariable", "ID", variablesOf(serviceId)) : new java.util.ArrayList<>());
    }

    /**
     * The bean's variable value in clear, for the validator.
     */
    public void decrypteBean(EntityBeanObject bean, APIRequest apiRequest, Map<String, FieldDiff> diff) throws Exception {
        if (bean.has("value") && !bean.isNull("value")) {
            bean.put("value", getDecryptedValue(bean.optString("value")));
        }
    }

    /**
     * Puts the values of the module record's variables for "${name}" in the text; encode escapes them
     * for JSON.
     */
    public String replacedString(String text, Object unused, String module, long groupId, boolean encode) throws Exception {
        String result = text;
        DataObject dataObject = DataAccess.get("GlobalVariable", eq("GlobalVariable", "MODULE", module).and(eq("GlobalVariable", "GROUPID", groupId)));
        if (dataObject.containsTable("GlobalVariable")) {
            for (Iterator<Row> rows = dataObject.getRows("GlobalVariable"); rows.hasNext(); ) {
                Row row = rows.next();
                String value = getDecryptedValue(row.getString("VALUE"));
                if (encode) {
                    String quoted = JSONObject.quote(value);
                    value = quoted.substring(1, quoted.length() - 1);
                }
                result = result.replace("${" + row.getString("VARIABLEKEY") + "}", value);
            }
        }
        return result;
    }

    // values at rest: AES-GCM with the key of setting sdp.integration.key
    private static SecretKeySpec key() throws Exception {
        String secret = System.getProperty("sdp.integration.key", System.getProperty("sdp.db.url", "sdp"));
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    public String getEncryptedValue(String value) throws Exception {
        if (value == null || value.startsWith(ENCRYPTED)) {
            return value;
        }
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return ENCRYPTED + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    public String getDecryptedValue(String value) throws Exception {
        if (value == null || !value.startsWith(ENCRYPTED)) {
            return value;
        }
        byte[] data = Base64.getDecoder().decode(value.substring(ENCRYPTED.length()));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    // actions
    public Long getActionID(String actionName, Long serviceId) throws Exception {
        return CommonUtil.getLong(firstValue("ServiceAction", "ACTIONID", eq("ServiceAction", "NAME", actionName).and(eq("ServiceAction", "SERVICEID", serviceId))));
    }

    public JSONObject getServiceAction(Long actionId) throws Exception {
        DataObject dataObject = DataAccess.get("ServiceAction", eq("ServiceAction", "ACTIONID", actionId));
        Row row = dataObject.containsTable("ServiceAction") ? dataObject.getFirstRow("ServiceAction") : null;
        if (row == null) {
            return null;
        }
        // its configuration: the app actions' parameters (key: value), the request headers under "headers"
        JSONObject configuration = new JSONObject().put("headers", new JSONObject());
        for (Iterator<Row> rows = DataAccess.get("ServiceActionConfig", eq("ServiceActionConfig", "ACTIONID", actionId)).getRows("ServiceActionConfig"); rows.hasNext(); ) {
            Row param = rows.next();
            String value = Boolean.TRUE.equals(param.get("IS_ENCRYPTED")) ? getDecryptedValue(param.getString("PARAM_VALUE")) : param.getString("PARAM_VALUE");
            ("request_headers".equals(param.get("PARAM_TYPE")) ? configuration.getJSONObject("headers") : configuration).put(param.getString("PARAM_KEY"), value);
        }
        return new JSONObject().put("id", actionId).put("name", row.get("NAME")).put("module", row.get("MODULE")).put("service_id", row.get("SERVICEID"))
                .put("configuration", configuration);
    }

    /**
     * Runs a service action: the HTTP call its configuration names (url, method, headers, body, else the field
     * values the caller gives), with the service's variables put in; {"status_code", "response"}.
     */
    public JSONObject executeServiceAction(JSONObject metadata) throws Exception {
        Long actionId = metadata.optLongObject("actionID", null);
        JSONObject action = getServiceAction(actionId);
        if (action == null) {
            throw new IllegalArgumentException("No service action " + actionId);
        }
        JSONObject configuration = action.getJSONObject("configuration");
        Long serviceId = action.optLongObject("service_id", null);
        String url = replacedString(configuration.getString("url"), null, "integration", serviceId != null ? serviceId : 0L, false);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(configuration.optString("method", "GET").toUpperCase());
        connection.setConnectTimeout(Integer.getInteger("sdp.integration.timeout", 30000));
        connection.setReadTimeout(Integer.getInteger("sdp.integration.timeout", 30000));
        JSONObject headers = configuration.optJSONObject("headers");
        if (headers != null) {
            for (String name : headers.keySet()) {
                connection.setRequestProperty(name, headers.optString(name));
            }
        }
        Object body = metadata.has("body") ? metadata.get("body") : configuration.has("body") ? configuration.get("body") : metadata.opt("fieldValues");
        if (body != null && !"GET".equals(connection.getRequestMethod())) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(String.valueOf(body).getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) {
                in.transferTo(response);
            }
        }
        return new JSONObject().put("status_code", status).put("response", response.toString(StandardCharsets.UTF_8));
    }
}
