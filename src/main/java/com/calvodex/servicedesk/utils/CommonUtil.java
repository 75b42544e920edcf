/*
 * Shared server helpers for UTF-8 file reading, directory-bound writing, recursive deletion, URL
 * host checks, decimal formatting, plain HttpURLConnection calls, XML-to-JSON conversion and
 * module configuration. The instance methods run on one eagerly created instance, and the class
 * keeps no other state. getModuleConfig is the single query behind isConfigSupported and
 * getValeFromConfig: it matches MODULE, CONFIG_GROUP and CONFIG_NAME, and both read CONFIG_VALUE.
 * addDetailsToAdminAuditHistory only adds a row to the caller's DataObject, so the caller must
 * persist it.
 */
package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Files, HTTP calls, module configuration (ModuleConfiguration) and small conversions shared by the server.
 */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    public String readFile(String path) throws Exception {
        // Reads the whole file into memory and decodes it as UTF-8, whatever the platform charset.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    public JSONObject readJSONFile(String path) throws Exception {
        return new JSONObject(readFile(path));
    }

    /** Writes the content to the path, which must lie inside the given directory. */
    public void writeFile(String path, String content, String allowedDir) throws Exception {
        // The canonical form resolves ".." and symbolic links before the prefix comparison, so a
        // path such as allowed/../other is compared as other.
        File file = new File(path).getCanonicalFile();
        if (!file.getPath().startsWith(new File(allowedDir).getCanonicalPath())) {
            throw new SecurityException("Path outside " + allowedDir + ": " + path);
        }
        // Missing parent directories are created. The result of mkdirs is not checked, so a
        // failure surfaces as the write's exception.
        file.getParentFile().mkdirs();
        // Creates the file or truncates an existing one, then writes the content as UTF-8.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Deletes a file, or a directory with everything in it. */
    public void deleteFile(String path) throws Exception {
        File file = new File(path);
        // listFiles gives null for a plain file or a missing path, so only directories recurse.
        // Children go first because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getPath());
            }
        }
        // A path that does not exist is not an error.
        Files.deleteIfExists(file.toPath());
    }

    /** Refuses URLs whose host is an IP address (hosts are given by name). */
    public static void checkIPBasedURL(String url) throws Exception {
        // trim drops surrounding spaces that URI.create would reject. Text that still cannot be
        // parsed throws IllegalArgumentException, and a URL without a host, such as a relative
        // path, ends in an SDPAPIException.
        String host = URI.create(url.trim()).getHost();
        if (host == null) {
            throw new SDPAPIException(4001, "url");
        }
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":")) {
            throw new SDPAPIException("sdp.integration.ip.url.not.allowed", 4001, "url");
        }
    }

    /** The number with the decimal places of the global setting sdp.decimal.places (default 2). */
    public static String getDoubleAsStringBasedOnGlobalConfig(Double value) {
        // The setting is read on every call, and a non-numeric value throws NumberFormatException.
        // With 3 places the pattern is 0.000, so 2.5 gives 2.500. With 0 places the pattern is 0
        // and DecimalFormat rounds half-even, so 2.5 gives 2.
        int places = Integer.parseInt(System.getProperty("sdp.decimal.places", "2"));
        return new DecimalFormat(places == 0 ? "0" : "0." + "0".repeat(places)).format(value);
    }

    /** Sends the request the details name (url, requestType, content, headers) and gives the body of the answer. */
    public Object getResponseObject(Map details) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL((String) details.get("url")).openConnection();
        // A missing requestType means GET, and the name is upper-cased, so "post" works.
        String method = details.get("requestType") == null ? "GET" : details.get("requestType").toString().toUpperCase();
        connection.setRequestMethod(method);
        // Connecting may take 30 seconds and each read 60 seconds; going over throws
        // SocketTimeoutException.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        Object headers = details.get("headers");
        // Headers apply only when given as a Map, and each value passes through String.valueOf, so
        // a null value is sent as "null".
        if (headers instanceof Map) {
            for (Object key : ((Map) headers).keySet()) {
                connection.setRequestProperty(key.toString(), String.valueOf(((Map) headers).get(key)));
            }
        }
        Object content = details.get("content");
        // A body is written only for methods other than GET, so content given with a GET is
        // ignored. The form-encoded Content-Type is only a default, which a Content-Type header
        // from the map overrides.
        if (content != null && !"GET".equals(method)) {
            connection.setDoOutput(true);
            if (connection.getRequestProperty("Content-Type") == null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode performs the request. Status 400 and above reads the error stream
        // instead of throwing, so callers receive the error body as a string, or an empty string
        // when there is none.
        int status = connection.getResponseCode();
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** An XML element as JSON: {name: {attributes..., children...}}; repeated children and children named *Items become arrays. */
    public JSONObject convertXmlNodeToJsonObject(Node node) {
        // Puts the element's converted content under its own tag name. For example, an element a
        // with attribute x=1 and a child b holding t gives {"a":{"x":"1","b":"t"}}.
        return new JSONObject().put(node.getNodeName(), elementToJSON(node));
    }

    private Object elementToJSON(Node node) {
        JSONObject json = new JSONObject();
        NamedNodeMap attributes = node.getAttributes();
        // Attributes become string entries. Only element nodes carry an attribute map; null ends
        // the loop at once.
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            json.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Text, comment and other non-element children are skipped here; text is used only
            // through getTextContent below.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = child.getNodeName();
            Object value = elementToJSON(child);
            // A second child with a name already present turns the entry into an array holding
            // both values. A name ending in Items becomes an array even with one child, so a
            // single RowItems child gives a one-element array.
            if (json.has(name) || name.endsWith("Items")) {
                Object existing = json.opt(name);
                JSONArray array = existing instanceof JSONArray ? (JSONArray) existing : new JSONArray();
                if (existing != null && !(existing instanceof JSONArray)) {
                    array.put(existing);
                }
                json.put(name, array.put(value));
            } else {
                json.put(name, value);
            }
        }
        String text = node.getTextContent() == null ? "" : node.getTextContent().trim();
        // An element with no attributes and no child elements becomes its trimmed text, and an
        // empty one stays {}. When child elements exist, the element's own mixed text is dropped.
        return json.isEmpty() && !text.isEmpty() ? text : json;
    }

    private Row getModuleConfig(String configName, String module, String configGroup) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ModuleConfiguration"));
        sq.addSelectColumn(Column.getColumn("ModuleConfiguration", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ModuleConfiguration", "MODULE"), module, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ModuleConfiguration", "CONFIG_GROUP"), configGroup, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ModuleConfiguration", "CONFIG_NAME"), configName, QueryConstants.EQUAL)));
        DataObject dobj = DataAccess.get(sq);
        // Returns the first matching row, or null when none matches.
        return dobj.isEmpty() ? null : dobj.getFirstRow("ModuleConfiguration");
    }

    /** Whether the module's configuration group holds the config switched on. */
    public boolean isConfigSupported(String configName, Object context, String module, String configGroup) throws Exception {
        Row row = getModuleConfig(configName, module, configGroup);
        // Any stored value other than "false", in any case, counts as on, so a null value read as
        // "null" is on as well. A missing row means off.
        return row != null && !"false".equalsIgnoreCase(String.valueOf(row.get("CONFIG_VALUE")));
    }

    /** The value of the module's config, or null when the module has none. */
    public Object getValeFromConfig(String configName, String module, String configGroup) throws Exception {
        Row row = getModuleConfig(configName, module, configGroup);
        return row == null ? null : row.get("CONFIG_VALUE");
    }

    /** Puts an AdminAuditHistory row for the change into the data object (ENTITYID as given, the caller may fill it). */
    public DataObject addDetailsToAdminAuditHistory(Map<String, Object> requestMap, DataObject dobj, String operation, String module, String tableName, String pkColumn, Long entityId) throws Exception {
        // The row only goes into the given DataObject, and nothing is stored until the caller
        // updates it. AUDITTIME is in epoch milliseconds. IP and useragent come from requestMap
        // and are null when absent.
        Row row = new Row("AdminAuditHistory");
        row.set("MODULE", module);
        row.set("OPERATION", operation);
        row.set("ENTITYID", entityId);
        // Records the table and its key column; for example, tableName Layouts with pkColumn ID
        // gives Layouts.ID.
        row.set("DESCRIPTION", tableName + "." + pkColumn);
        row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
        row.set("AUDITTIME", System.currentTimeMillis());
        row.set("IPADDRESS", requestMap.get("IP"));
        row.set("USERAGENT", requestMap.get("useragent"));
        dobj.addRow(row);
        return dobj;
    }
}
