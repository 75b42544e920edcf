// Stands in for the platform's Azure AD sync: asks the token endpoint (the URL the caller gives; point it at this
// machine's stand-in) for an app token by the client-credentials grant.
package com.zoho.mickey.azure;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

public class AzureADSyncUtil {

    private static final AzureADSyncUtil INSTANCE = new AzureADSyncUtil();

    public static AzureADSyncUtil getInstance() {
        return INSTANCE;
    }

    /**
     * status ("success" or "failure") and status_code; on success access_token and access_token_expiry (epoch ms),
     * on failure message (the endpoint's JSON answer, with at least "error").
     */
    public HashMap<String, String> getAccessTokenUsingAPI(String clientId, String clientSecret, String tokenUrl, String graphEndpoint, Proxy proxy) {
        HashMap<String, String> result = new HashMap<>();
        try {
            String scope = graphEndpoint.endsWith("/") ? graphEndpoint + ".default" : graphEndpoint + "/.default";
            String body = "grant_type=client_credentials&client_id=" + enc(clientId) + "&client_secret=" + enc(clientSecret) + "&scope=" + enc(scope);
            HttpURLConnection con = (HttpURLConnection) (proxy != null ? new URL(tokenUrl).openConnection(proxy) : new URL(tokenUrl).openConnection());
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            String text = read(code < 400 ? con.getInputStream() : con.getErrorStream());
            result.put("status_code", String.valueOf(code));
            JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (code == 200 && answer.has("access_token")) {
                result.put("status", "success");
                result.put("access_token", answer.getString("access_token"));
                result.put("access_token_expiry", String.valueOf(System.currentTimeMillis() + answer.optLong("expires_in", 3600) * 1000));
            } else {
                result.put("status", "failure");
                if (!answer.has("error")) {
                    answer.put("error", "http_" + code);
                }
                result.put("message", answer.toString());
            }
        } catch (Exception e) {
            result.put("status", "failure");
            result.put("status_code", "500");
            result.put("message", new JSONObject().put("error", "connection_failed").put("error_description", String.valueOf(e.getMessage())).toString());
        }
        return result;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream is = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            is.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
