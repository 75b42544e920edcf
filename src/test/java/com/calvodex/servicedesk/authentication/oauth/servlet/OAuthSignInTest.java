package com.calvodex.servicedesk.authentication.oauth.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.server.SDPServer;

import standin.IdpStandIn;

/**
 * OAuth sign-in as a browser goes through it: SDOAuthRequestServlet sends it to the identity provider stand-in,
 * the user signs in there, the provider posts the code back and SDOAuthResponse trades it for the user's details
 * and signs the administrator (found by the e-mail the provider gives) in.
 */
class OAuthSignInTest {

    private static final HttpClient BROWSER = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return BROWSER.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder post(String url, String... fields) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString()));
    }

    private static String field(String html, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(html);
        assertTrue(m.find(), html);
        return m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static void sql(String sql, Object... values) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    @Test
    void administratorSignsInThroughTheProvider() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("sdp.port", String.valueOf(socket.getLocalPort()));
        }
        String sdp = "http://localhost:" + System.getProperty("sdp.port");
        Server server = SDPServer.start();
        IdpStandIn idp = IdpStandIn.start(0);
        try {
            String idpUrl = "http://localhost:" + idp.getPort();
            send(HttpRequest.newBuilder(URI.create(idpUrl + "/standin/clients")).POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("sdp-client", "sdp-Secret9").toString())));
            send(HttpRequest.newBuilder(URI.create(idpUrl + "/standin/users")).POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("login", "adm").put("password", "adm-Pass2")
                    .put("claims", new JSONObject().put("email", "administrator@localhost").put("name", "Administrator")).toString())));
            sql("INSERT INTO \"OAuthProviders\" (\"ID\", \"NAME\", \"CLIENT_ID\", \"ENDPOINT_URL\", \"TOKEN_URL\") VALUES (?, ?, ?, ?, ?)",
                    9301L, "Stand-in provider", "sdp-client", idpUrl + "/oauth/authorize", idpUrl + "/oauth/token");
            sql("INSERT INTO \"OAuthFeatures\" (\"ID\", \"NAME\", \"PROVIDER_ID\", \"RESOURCE_URL\", \"CLIENT_SECRET\", \"SCOPE\", \"FEATURE_REDIRECT_URL\", \"ERROR_REDIRECT_URL\","
                    + " \"IS_ENABLED\", \"MAPPED_PROPERTY\", \"USER_PROPERTY\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 9301L, "AUTHENTICATION", 9301L, idpUrl + "/oauth/userinfo",
                    "sdp-Secret9", "openid email", sdp + "/servlet/OAuthResponseServlet", "/oauth-error", true, "email", "email");

            HttpResponse<String> toIdp = send(HttpRequest.newBuilder(URI.create(sdp + "/servlet/SDOAuthRequestServlet?id=9301")));
            assertEquals(302, toIdp.statusCode(), toIdp.body());
            String location = toIdp.headers().firstValue("Location").orElseThrow();
            assertTrue(location.startsWith(idpUrl + "/oauth/authorize?"), location);

            String loginForm = send(HttpRequest.newBuilder(URI.create(location))).body();
            HttpResponse<String> answer = send(post(idpUrl + "/oauth/login", "client_id", field(loginForm, "client_id"), "redirect_uri", field(loginForm, "redirect_uri"),
                    "scope", field(loginForm, "scope"), "state", field(loginForm, "state"), "response_mode", field(loginForm, "response_mode"),
                    "username", "adm", "password", "adm-Pass2"));
            assertEquals(200, answer.statusCode(), answer.body());
            Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(answer.body());
            assertTrue(action.find());

            HttpResponse<String> signedIn = send(post(action.group(1), "code", field(answer.body(), "code"), "state", field(answer.body(), "state")));
            assertEquals(302, signedIn.statusCode());
            assertEquals(sdp + "/", signedIn.headers().firstValue("Location").orElseThrow());
        } finally {
            idp.stop();
            server.stop();
        }
    }
}
