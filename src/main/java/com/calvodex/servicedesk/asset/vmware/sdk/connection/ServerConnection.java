/*
 * Sends property queries for VMware managed objects to an HTTP endpoint as JSON and parses the
 * JSON replies. The constructor fixes the base URL and credentials, and nothing changes them
 * afterwards. ServiceInstance builds the root Folder that entities pass as the search root of
 * their reads. retrieveProperties does the work: it builds a JSON body, POSTs it with optional
 * Basic authentication, and turns the reply into a JSONObject.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.connection;

import com.calvodex.servicedesk.asset.vmware.sdk.entity.Folder;
import com.vmware.vim25.ManagedObjectReference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A session with a vCenter or ESXi server's properties service (setting sdp.vmware.sdk.url,
 * default http://localhost:8443/sdk): it reads the properties of managed objects as JSON.
 */
public class ServerConnection {

    private final String url;
    private final String userName;
    private final String password;
    /**
     * As an inner instance it reaches the enclosing connection through ServerConnection.this, so
     * the root Folder it builds reads through this same connection.
     */
    private final ServiceInstance serviceInstance = new ServiceInstance();

    /** The entry point of the server: its root folder. */
    public class ServiceInstance {

        public Folder getRootFolder() {
            ManagedObjectReference root = new ManagedObjectReference();
            root.setType("Folder");
            // The root folder id is read from the system property at every call, so a change to
            // the property takes effect on the next getRootFolder.
            root.setValue(System.getProperty("sdp.vmware.root.folder", "group-d1"));
            return new Folder(ServerConnection.this, root);
        }
    }

    public ServerConnection(String url, String userName, String password) {
        // Only the URL has a fallback; a null userName later means no Authorization header is
        // sent.
        this.url = url == null ? System.getProperty("sdp.vmware.sdk.url", "http://localhost:8443/sdk") : url;
        this.userName = userName;
        this.password = password;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    /** The named properties of the object (found under the root folder) as JSON. */
    public JSONObject retrieveProperties(ManagedObjectReference mor, ManagedObjectReference root, String type, String... properties) throws Exception {
        // Body shape: {"type":..., "id":..., "root":..., "properties":[...]}. A null root is sent
        // as JSON null and null properties as an empty array.
        JSONObject request = new JSONObject().put("type", type).put("id", mor.getValue()).put("root", root == null ? JSONObject.NULL : root.getValue())
                .put("properties", new JSONArray(properties == null ? new String[0] : properties));
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/properties").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (userName != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        // Closing the output stream finishes the body before getResponseCode sends the request and
        // waits for the answer.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 400 or above aborts with the status, type and object id; the error body is
        // never read.
        if (connection.getResponseCode() >= 400) {
            throw new Exception("The VMware server answered " + connection.getResponseCode() + " for " + type + " " + mor.getValue());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole reply is buffered in memory, then decoded as UTF-8.
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(bytes);
        }
        // The reply must be a single JSON object; an array or plain text makes the JSONObject
        // constructor throw.
        return new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
    }
}
