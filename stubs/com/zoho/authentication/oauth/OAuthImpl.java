// Stands in for the platform's OAuth sign-in: talks to one identity provider (its token endpoint and the feature's
// resource URL, as configured; point them at this machine's stand-in).
package com.zoho.authentication.oauth;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class OAuthImpl {

    private final long pid;

    public OAuthImpl(long pid) {
        this.pid = pid;
    }

    /** Trades the authorization code for tokens (access_token, ...) at the provider's token endpoint. */
    public JSONObject getToken(String code, OAuthFeature feature) throws OAuthException {
        OAuthSettings provider = OAuthUtil.getSettingsFromCache(pid);
        String body = "grant_type=authorization_code&code=" + enc(code) + "&redirect_uri=" + enc(feature.getFeatureRedirectURL())
                + "&client_id=" + enc(provider.getClientID()) + "&client_secret=" + enc(feature.getClientSecret());
        JSONObject answer = call(provider.getTokenURL(), "POST", body, null, feature);
        if (!answer.has("access_token")) {
            throw new OAuthException("No access token received", 5);
        }
        return answer;
    }

    /** The user's details from the feature's resource URL. */
    public JSONObject getUserDetails(String accessToken, OAuthFeature feature) throws OAuthException {
        return call(feature.getResourceURL(), "GET", null, accessToken, feature);
    }

    private static JSONObject call(String url, String method, String body, String accessToken, OAuthFeature feature) throws OAuthException {
        try {
            HttpURLConnection con = (HttpURLConnection) (feature.getProxy() != null ? new URL(url).openConnection(feature.getProxy()) : new URL(url).openConnection());
            con.setRequestMethod(method);
            con.setRequestProperty("Accept", "application/json");
            if (accessToken != null) {
                con.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            String text;
            try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
                text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (code >= 400 || answer.has("error")) {
                throw new OAuthException(answer.optString("error", "http_" + code) + ": " + answer.optString("error_description"), 4);
            }
            return answer;
        } catch (OAuthException e) {
            throw e;
        } catch (Exception e) {
            throw new OAuthException("Provider not reachable: " + e.getMessage(), 4);
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
