package com.calvodex.servicedesk.authentication.saml.servlet;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.SDPServer;

import standin.IdpStandIn;

/**
 * SAML sign-in as a new user would have it: the administrator adds the identity provider stand-in through
 * SamlAction, then a browser goes through SDSamlRequestServlet to the provider, signs in there and brings the
 * provider's response to SamlResponse, which signs it in.
 */
class SamlSignInTest {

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

    @Test
    void userSignsInThroughTheIdentityProvider() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("sdp.port", String.valueOf(socket.getLocalPort()));
        }
        String sdp = "http://localhost:" + System.getProperty("sdp.port");
        Server server = SDPServer.start();
        IdpStandIn idp = IdpStandIn.start(0);
        try {
            String idpUrl = "http://localhost:" + idp.getPort();
            HttpResponse<String> stored = send(HttpRequest.newBuilder(URI.create(idpUrl + "/standin/users")).POST(HttpRequest.BodyPublishers.ofString(
                    new JSONObject().put("login", "admin.idp").put("password", "idp-Pass1").put("nameid", "administrator")
                            .put("nameid_format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified").toString())));
            assertEquals(200, stored.statusCode());

            HttpResponse<String> added = send(post(sdp + "/SamlAction.do", "method", "addIDP", "name", "Stand-in IdP", "login_url", idpUrl + "/saml/idp",
                    "entity_id", idpUrl + "/saml/idp").header("technician", "administrator"));
            assertEquals("success", new JSONObject(added.body()).getString("status"), added.body());

            HttpResponse<String> toIdp = send(HttpRequest.newBuilder(URI.create(sdp + "/SamlRequestServlet?RelayState=%2Fapp%2Fhome")));
            assertEquals(302, toIdp.statusCode());
            String location = toIdp.headers().firstValue("Location").orElseThrow();
            assertTrue(location.startsWith(idpUrl + "/saml/idp?SAMLRequest="), location);

            String loginForm = send(HttpRequest.newBuilder(URI.create(location))).body();
            HttpResponse<String> answer = send(post(idpUrl + "/saml/idp/login", "SAMLRequest", field(loginForm, "SAMLRequest"),
                    "RelayState", field(loginForm, "RelayState"), "username", "admin.idp", "password", "idp-Pass1"));
            assertEquals(200, answer.statusCode(), answer.body());
            Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(answer.body());
            assertTrue(action.find());

            HttpResponse<String> signedIn = send(post(action.group(1), "SAMLResponse", field(answer.body(), "SAMLResponse"), "RelayState", field(answer.body(), "RelayState")));
            assertEquals(302, signedIn.statusCode());
            assertEquals(sdp + "/app/home", signedIn.headers().firstValue("Location").orElseThrow());
        } finally {
            idp.stop();
            server.stop();
        }
    }
}
