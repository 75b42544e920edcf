// Stands in for the SAML and OAuth identity providers. Its users and OAuth clients come from the JSON file of
// the setting sdp.standin.idp.data, or are posted to /standin/users (one user) and /standin/clients
// ({"<client id>": "<secret>"}):
//   {"users": [{"login", "password", "nameid", "nameid_format", "attributes": {"<name>": ["<value>", ...]},
//               "claims": {<what /oauth/userinfo answers>}}], "clients": {"<client id>": "<secret>"}}
// SAML (HTTP-Redirect request, HTTP-POST response): GET /saml/idp with SAMLRequest shows the sign-in form,
// POST /saml/idp/login checks the user and answers a form that posts the SAML 2.0 Response (NameID,
// attributes, audience = the request's issuer) to the request's AssertionConsumerServiceURL.
// OAuth 2.0 authorization code: GET /oauth/authorize shows the sign-in form, POST /oauth/login gives the code
// (form_post or redirect), POST /oauth/token trades it for a token, GET /oauth/userinfo answers the claims.
// Settings that point the program here: sdp.saml.idp.url (http://localhost:{port}/saml/idp), or the IdP login
// URL given to the SAML settings; the OAuth provider's endpoint/token/resource URLs of the OAuth settings.
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;

public class IdpStandIn extends HttpStandIn {

    private static final String HTML = "text/html;charset=UTF-8";
    private static final String JSON = "application/json;charset=UTF-8";
    private static final String TEXT = "text/plain;charset=UTF-8";


    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    public static IdpStandIn start(int port) throws IOException {
        IdpStandIn standIn = new IdpStandIn();
        JSONObject file = dataFile("sdp.standin.idp.data");
        if (file != null) {
            standIn.addUsers(file.optJSONArray("users"));
            standIn.addClients(file.optJSONObject("clients"));
        }
        standIn.listen(port);
        return standIn;
    }

    private void addUsers(JSONArray list) {
        for (int i = 0; list != null && i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("login"), list.getJSONObject(i));
        }
    }

    private void addClients(JSONObject map) {
        for (String id : map == null ? java.util.Set.<String>of() : map.keySet()) {
            clients.put(id, map.getString(id));
        }
    }

    private String entityId() {
        return "http://localhost:" + getPort() + "/saml/idp";
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        try {
            String body = post ? read(exchange.getRequestBody()) : "";
            if (post && path.equals("/standin/users")) {
                addUsers(new JSONArray().put(new JSONObject(body)));
                send(exchange, 200, JSON, "{\"status\":\"stored\"}");
                return;
            } else if (post && path.equals("/standin/clients")) {
                addClients(new JSONObject(body));
                send(exchange, 200, JSON, "{\"status\":\"stored\"}");
                return;
            }
            if (post && !body.startsWith("{")) {
                params.putAll(form(body));
            }
            if (path.equals("/saml/idp") && !post) {
                send(exchange, 200, HTML, signInForm("/saml/idp/login", params, "SAMLRequest", "RelayState"));
            } else if (path.equals("/saml/idp/login") && post) {
                samlLogin(exchange, params);
            } else if (path.equals("/oauth/authorize")) {
                send(exchange, 200, HTML, signInForm("/oauth/login", params, "client_id", "redirect_uri", "scope", "state", "response_mode"));
            } else if (path.equals("/oauth/login") && post) {
                oauthLogin(exchange, params);
            } else if (path.equals("/oauth/token") && post) {
                oauthToken(exchange, params);
            } else if (path.equals("/oauth/userinfo")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                JSONObject user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
                if (user == null) {
                    send(exchange, 401, JSON, new JSONObject().put("error", "invalid_token").toString());
                } else {
                    send(exchange, 200, JSON, user.optJSONObject("claims") == null ? "{}" : user.getJSONObject("claims").toString());
                }
            } else {
                send(exchange, 404, TEXT, "Not found: " + path);
            }
        } catch (Exception e) {
            send(exchange, 400, TEXT, "Bad request: " + e.getMessage());
        }
    }

    /** The user, when the login and password match one. */
    private JSONObject user(Map<String, String> params) {
        JSONObject user = users.get(String.valueOf(params.get("username")));
        return user != null && user.optString("password").equals(params.get("password")) ? user : null;
    }

    private void samlLogin(HttpExchange exchange, Map<String, String> params) throws Exception {
        JSONObject user = user(params);
        if (user == null) {
            send(exchange, 401, HTML, "<p>Wrong user name or password.</p>" + signInForm("/saml/idp/login", params, "SAMLRequest", "RelayState"));
            return;
        }
        byte[] deflated = Base64.getDecoder().decode(params.get("SAMLRequest"));
        byte[] xml = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true)).readAllBytes();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        String acs = request.getAttribute("AssertionConsumerServiceURL");
        String spIssuer = request.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer").item(0).getTextContent().trim();
        Instant now = Instant.now();
        StringBuilder attributes = new StringBuilder();
        JSONObject attrs = user.optJSONObject("attributes");
        for (String name : attrs == null ? java.util.Set.<String>of() : attrs.keySet()) {
            attributes.append("<saml:Attribute Name=\"").append(escape(name)).append("\">");
            JSONArray values = attrs.optJSONArray(name) == null ? new JSONArray().put(attrs.get(name)) : attrs.getJSONArray(name);
            for (int i = 0; i < values.length(); i++) {
                attributes.append("<saml:AttributeValue>").append(escape(String.valueOf(values.get(i)))).append("</saml:AttributeValue>");
            }
            attributes.append("</saml:Attribute>");
        }
        String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + escape(acs) + "\""
                + " InResponseTo=\"" + escape(request.getAttribute("ID")) + "\">"
                + "<saml:Issuer>" + escape(entityId()) + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + escape(entityId()) + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID Format=\"" + escape(user.optString("nameid_format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress")) + "\">"
                + escape(user.optString("nameid", user.getString("login"))) + "</saml:NameID></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + escape(spIssuer) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"_" + UUID.randomUUID() + "\"/>"
                + (attributes.length() > 0 ? "<saml:AttributeStatement>" + attributes + "</saml:AttributeStatement>" : "")
                + "</saml:Assertion></samlp:Response>";
        send(exchange, 200, HTML, postForm(acs, "SAMLResponse", Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)),
                "RelayState", params.get("RelayState")));
    }

    private void oauthLogin(HttpExchange exchange, Map<String, String> params) throws IOException {
        JSONObject user = user(params);
        if (user == null || !clients.containsKey(String.valueOf(params.get("client_id")))) {
            send(exchange, 401, HTML, "<p>Wrong user name, password or client.</p>"
                    + signInForm("/oauth/login", params, "client_id", "redirect_uri", "scope", "state", "response_mode"));
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new JSONObject().put("user", user.getString("login")).put("client_id", params.get("client_id")).put("redirect_uri", params.get("redirect_uri")));
        String redirect = params.get("redirect_uri");
        if ("form_post".equals(params.get("response_mode"))) {
            send(exchange, 200, HTML, postForm(redirect, "code", code, "state", params.get("state")));
        } else {
            String state = params.get("state") == null ? "" : "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + state);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        }
    }

    private void oauthToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        String clientId = params.get("client_id");
        String secret = exchange.getRequestHeaders().getFirst("Authorization");
        if (secret != null && secret.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(secret.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            clientId = pair[0];
            secret = pair.length > 1 ? pair[1] : "";
        } else {
            secret = params.get("client_secret");
        }
        JSONObject grant = params.get("code") == null ? null : codes.remove(params.get("code"));
        if (clientId == null || !String.valueOf(clients.get(clientId)).equals(secret)) {
            send(exchange, 401, JSON, new JSONObject().put("error", "invalid_client").toString());
        } else if (grant == null || !clientId.equals(grant.getString("client_id")) || !String.valueOf(grant.opt("redirect_uri")).equals(String.valueOf(params.get("redirect_uri")))) {
            send(exchange, 400, JSON, new JSONObject().put("error", "invalid_grant").toString());
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, users.get(grant.getString("user")));
            send(exchange, 200, JSON, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600).toString());
        }
    }

    private static String signInForm(String action, Map<String, String> params, String... hidden) {
        StringBuilder form = new StringBuilder("<html><body><form method=\"post\" action=\"" + action + "\">");
        for (String name : hidden) {
            if (params.get(name) != null) {
                form.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(params.get(name))).append("\"/>");
            }
        }
        return form.append("<input name=\"username\"/><input type=\"password\" name=\"password\"/><input type=\"submit\" value=\"Sign in\"/></form></body></html>").toString();
    }

    private static String postForm(String action, String... fields) {
        StringBuilder form = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + escape(action) + "\">");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                form.append("<input type=\"hidden\" name=\"").append(fields[i]).append("\" value=\"").append(escape(fields[i + 1])).append("\"/>");
            }
        }
        return form.append("</form></body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("sdp.standin.idp.port", "8094"));
        System.out.println("Identity provider stand-in on port " + start(port).getPort());
    }
}
