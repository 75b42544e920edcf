// Stands in for the platform's data-request engine (DRE): sends a request to an outside URL, through a connection
// that must be authorized when one is named, and hands back the answer.
package com.zoho.dre.onpremise.connection.action;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.zoho.dre.onpremise.util.DREFile;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import org.json.JSONObject;

public class InvokeAction {

    /**
     * responseCode, responseHeader (a JSON object) and responseText: a String, or a com.zoho.deluge.file.File when
     * the answer is not text or binaryResponse is set. A Map body is sent as multipart/form-data (DREFile values as
     * files); any other body as it is, except for GET.
     */
    public static Map<String, Object> executeInvokeURL(String connectionLinkName, String url, String method, HashMap<String, String> headers,
            HashMap<Object, Object> urlParams, Object body, boolean followRedirects, boolean binaryResponse, Proxy proxy) throws Exception {
        if (connectionLinkName != null && !connectionLinkName.isEmpty()
                && !ConnectionOnpremiseUtil.getConnectionInfo(connectionLinkName).getJSONObject("connection").getBoolean("isConnected")) {
            throw new Exception("Connection " + connectionLinkName + " is not authorized");
        }
        StringBuilder target = new StringBuilder(url);
        if (urlParams != null) {
            for (Map.Entry<Object, Object> e : urlParams.entrySet()) {
                target.append(target.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(String.valueOf(e.getKey()), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
        }
        HttpURLConnection con = (HttpURLConnection) (proxy != null ? new URL(target.toString()).openConnection(proxy) : new URL(target.toString()).openConnection());
        con.setInstanceFollowRedirects(followRedirects);
        con.setRequestMethod(method);
        byte[] payload = null;
        if (body instanceof Map) {
            String boundary = "----" + UUID.randomUUID();
            headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
            payload = multipart((Map<?, ?>) body, boundary);
        } else if (body != null && !"GET".equals(method) && !body.toString().isEmpty()) {
            payload = body.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (headers != null) {
            headers.forEach(con::setRequestProperty);
        }
        if (payload != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(payload);
            }
        }
        int code = con.getResponseCode();
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
        JSONObject responseHeader = new JSONObject();
        for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
            if (e.getKey() != null) {
                responseHeader.put(e.getKey(), String.join(",", e.getValue()));
            }
        }
        String type = con.getContentType();
        boolean text = type == null || type.startsWith("text/") || type.contains("json") || type.contains("xml") || type.contains("x-www-form-urlencoded");
        Map<String, Object> response = new HashMap<>();
        response.put("responseCode", code);
        response.put("responseHeader", responseHeader);
        response.put("responseText", binaryResponse || !text ? new com.zoho.deluge.file.File(fileName(con, url), bytes) : new String(bytes, StandardCharsets.UTF_8));
        return response;
    }

    private static byte[] multipart(Map<?, ?> parts, String boundary) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<?, ?> e : parts.entrySet()) {
            out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (e.getValue() instanceof DREFile) {
                DREFile file = (DREFile) e.getValue();
                out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + file.getFileName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(file.getContent());
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + e.getValue()).getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static String fileName(HttpURLConnection con, String url) {
        String disposition = con.getHeaderField("Content-Disposition");
        if (disposition != null && disposition.contains("filename=")) {
            return disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
        }
        String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
