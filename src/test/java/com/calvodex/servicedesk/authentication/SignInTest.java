package com.calvodex.servicedesk.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

import standin.IdpStandIn;

/**
 * Sign-in through an identity provider (the stand-in) as a browser goes through it: to the provider, signed in there,
 * and back with the provider's answer, which signs the user in. OAuth: SDOAuthRequestServlet sends the browser, the
 * provider posts the code back and SDOAuthResponse trades it for the user's details (the administrator, found by the
 * e-mail the provider gives). SAML: the administrator adds the provider through SamlAction (whose history holds it;
 * one with a wrong sign-in address is refused), SDSamlRequestServlet sends the browser, SamlResponse takes the response.
 */
class SignInTest {

    private static final HttpClient BROWSER = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();

    private static IdpStandIn idp;
    private static String idpUrl;
    private static String sdp;

    @BeforeAll
    static void start() throws Exception {
        sdp = Http.base();
        idp = IdpStandIn.start(0);
        idpUrl = "http://localhost:" + idp.getPort();
    }

    @AfterAll
    static void stop() {
        idp.stop();
    }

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

    /** Stores the user (or client) on the provider. */
    private static void provider(String path, JSONObject data) throws Exception {
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(idpUrl + path)).POST(HttpRequest.BodyPublishers.ofString(data.toString()))).statusCode());
    }

    /** Signs in on the provider's page at the location with the form's fields (and the user's); posts the provider's answer back; gives where the browser is sent then. */
    private static String signIn(String location, String loginPath, String user, String password, String... fields) throws Exception {
        String loginForm = send(HttpRequest.newBuilder(URI.create(location))).body();
        List<String> form = new ArrayList<>(List.of("username", user, "password", password));
        for (String name : fields) {
            form.addAll(List.of(name, field(loginForm, name)));
        }
        HttpResponse<String> answer = send(post(idpUrl + loginPath, form.toArray(new String[0])));
        assertEquals(200, answer.statusCode(), answer.body());
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(answer.body());
        assertTrue(action.find());
        String[] back = answer.body().contains("name=\"code\"") ? new String[]{"code", "state"} : new String[]{"SAMLResponse", "RelayState"};
        HttpResponse<String> signedIn = send(post(action.group(1), back[0], field(answer.body(), back[0]), back[1], field(answer.body(), back[1])));
        assertEquals(302, signedIn.statusCode());
        return signedIn.headers().firstValue("Location").orElseThrow();
    }

    /** The stand-in as OAuth provider (its client and user) and its sign-in feature, added once. */
    private static void oauthProvider() throws Exception {
        if (TestDb.value("SELECT \"ID\" FROM \"OAuthFeatures\" WHERE \"ID\" = ?", 9301L) != null) {
            return;
        }
        provider("/standin/clients", new JSONObject().put("sdp-client", "sdp-Secret9"));
        provider("/standin/users", new JSONObject().put("login", "adm").put("password", "adm-Pass2")
                .put("claims", new JSONObject().put("email", "administrator@localhost").put("name", "Administrator")));
        TestDb.exec("INSERT INTO \"OAuthProviders\" (\"ID\", \"NAME\", \"CLIENT_ID\", \"ENDPOINT_URL\", \"TOKEN_URL\") VALUES (?, ?, ?, ?, ?)",
                9301L, "Stand-in provider", "sdp-client", idpUrl + "/oauth/authorize", idpUrl + "/oauth/token");
        TestDb.exec("INSERT INTO \"OAuthFeatures\" (\"ID\", \"NAME\", \"PROVIDER_ID\", \"RESOURCE_URL\", \"CLIENT_SECRET\", \"SCOPE\", \"FEATURE_REDIRECT_URL\", \"ERROR_REDIRECT_URL\","
                + " \"IS_ENABLED\", \"MAPPED_PROPERTY\", \"USER_PROPERTY\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 9301L, "AUTHENTICATION", 9301L, idpUrl + "/oauth/userinfo",
                "sdp-Secret9", "openid email", sdp + "/servlet/OAuthResponseServlet", "/oauth-error", true, "email", "email");
    }

    @Test
    void administratorSignsInThroughOAuth() throws Exception {
        oauthProvider();
        HttpResponse<String> toIdp = send(HttpRequest.newBuilder(URI.create(sdp + "/servlet/SDOAuthRequestServlet?id=9301")));
        assertEquals(302, toIdp.statusCode(), toIdp.body());
        String location = toIdp.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith(idpUrl + "/oauth/authorize?"), location);
        assertEquals(sdp + "/", signIn(location, "/oauth/login", "adm", "adm-Pass2", "client_id", "redirect_uri", "scope", "state", "response_mode"));
    }

    @Test
    void oauthAnswerSignsInOnlyTheSessionThatAskedForIt() throws Exception {
        oauthProvider();
        String location = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(sdp + "/servlet/SDOAuthRequestServlet?id=9301")).build(),
                HttpResponse.BodyHandlers.ofString()).headers().firstValue("Location").orElseThrow();
        ((CookieManager) BROWSER.cookieHandler().orElseThrow()).getCookieStore().removeAll(); // a fresh session, signed in by no other test
        String cookie = send(HttpRequest.newBuilder(URI.create(sdp + "/servlet/SDOAuthRequestServlet?id=9301"))).headers().firstValue("Set-Cookie").orElseThrow();
        signIn(location, "/oauth/login", "adm", "adm-Pass2", "client_id", "redirect_uri", "scope", "state", "response_mode"); // the other's answer comes back here
        assertNull(Http.session(cookie).getAttribute("LoggedUserId"));
    }

    @Test
    void userSignsInThroughSaml() throws Exception {
        provider("/standin/users", new JSONObject().put("login", "admin.idp").put("password", "idp-Pass1").put("nameid", "administrator")
                .put("nameid_format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"));
        int before = history().length();
        assertEquals("failure", new JSONObject(Http.call("POST", "/SamlAction.do", "method", "addIDP", "name", "Wrong IdP", "login_url", "sso")[1]).get("status"));
        String[] added = Http.call("POST", "/SamlAction.do", "method", "addIDP", "name", "Stand-in IdP", "login_url", idpUrl + "/saml/idp", "entity_id", idpUrl + "/saml/idp");
        assertEquals("success", new JSONObject(added[1]).getString("status"), added[1]);
        JSONArray history = history();
        assertEquals((before + 1) + " add", history.length() + " " + history.getJSONObject(history.length() - 1).get("operation"));

        HttpResponse<String> toIdp = send(HttpRequest.newBuilder(URI.create(sdp + "/SamlRequestServlet?RelayState=%2Fapp%2Fhome")));
        assertEquals(302, toIdp.statusCode());
        String location = toIdp.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith(idpUrl + "/saml/idp?SAMLRequest="), location);
        assertEquals(sdp + "/app/home", signIn(location, "/saml/idp/login", "admin.idp", "idp-Pass1", "SAMLRequest", "RelayState"));
    }

    private static JSONArray history() throws Exception {
        return new JSONObject(Http.call("GET", "/SamlAction.do", "method", "getHistory", "sort_order", "asc")[1]).getJSONArray("history");
    }
}
