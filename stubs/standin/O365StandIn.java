// Stands in for the Microsoft 365 / Azure AD hosts: the identity host's token endpoint (client-credentials
// grant) and the Graph host (under /graph), for the tenants that a try gives it. The tenants come from the
// JSON file of the setting sdp.standin.o365.data, or are posted to /standin/tenants/{tenantId}:
//   {"clients": {"<client id>": "<secret>"}, "organization": {...}, "users": [...], "subscribedSkus": [...],
//    "licenseDetails": {"<user id>": [...]}}   (the file: {"<tenant id>": {...}, ...})
// Graph calls: /graph/v1.0/organization, /users, /users/delta (a delta link gives the users added since),
// /subscribedSkus, /users/{id}/licenseDetails. Settings that point the program here: sdp.o365.login.url
// (http://localhost:{port}) and sdp.o365.graph.url (http://localhost:{port}/graph).
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class O365StandIn extends HttpStandIn {

    private final Map<String, JSONObject> tenants = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static O365StandIn start(int port) throws IOException {
        O365StandIn standIn = new O365StandIn();
        JSONObject file = dataFile("sdp.standin.o365.data");
        for (String tenant : file == null ? java.util.Set.<String>of() : file.keySet()) {
            standIn.tenants.put(tenant, file.getJSONObject(tenant));
        }
        standIn.listen(port);
        return standIn;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            if (path.startsWith("/standin/tenants/") && "POST".equals(exchange.getRequestMethod())) {
                tenants.put(path.substring("/standin/tenants/".length()), new JSONObject(read(exchange.getRequestBody())));
                send(exchange, 200, new JSONObject().put("status", "stored"));
            } else if (path.endsWith("/oauth2/v2.0/token") && "POST".equals(exchange.getRequestMethod())) {
                token(exchange, path.substring(1, path.indexOf('/', 1)), form(read(exchange.getRequestBody())));
            } else if (path.startsWith("/graph/")) {
                graph(exchange, path.substring("/graph".length()), form(query));
            } else {
                send(exchange, 404, error("not_found", path));
            }
        } catch (Exception e) {
            send(exchange, 500, error("server_error", String.valueOf(e.getMessage())));
        }
    }

    private void token(HttpExchange exchange, String tenantId, Map<String, String> form) throws IOException {
        JSONObject tenant = tenants.get(tenantId);
        if (tenant == null) {
            send(exchange, 400, error("invalid_tenant", "Tenant '" + tenantId + "' not found."));
            return;
        }
        String secret = tenant.optJSONObject("clients") == null ? null : tenant.getJSONObject("clients").optString(String.valueOf(form.get("client_id")), null);
        if (!"client_credentials".equals(form.get("grant_type")) || secret == null || !secret.equals(form.get("client_secret"))) {
            send(exchange, 401, error("invalid_client", "Invalid client secret provided."));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, tenantId);
        send(exchange, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3600).put("access_token", token));
    }

    private void graph(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String tenantId = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (tenantId == null) {
            send(exchange, 401, error("InvalidAuthenticationToken", "Access token is empty or invalid."));
            return;
        }
        JSONObject tenant = tenants.get(tenantId);
        JSONArray users = tenant.optJSONArray("users") == null ? new JSONArray() : tenant.getJSONArray("users");
        String base = "http://localhost:" + getPort() + "/graph";
        if (path.equals("/v1.0/organization")) {
            JSONObject organization = tenant.optJSONObject("organization") == null ? new JSONObject() : new JSONObject(tenant.getJSONObject("organization").toString());
            send(exchange, 200, new JSONObject().put("value", new JSONArray().put(organization.put("id", organization.optString("id", tenantId)))));
        } else if (path.equals("/v1.0/users")) {
            send(exchange, 200, new JSONObject().put("value", users));
        } else if (path.equals("/v1.0/users/delta")) {
            int from = query.containsKey("$deltatoken") ? Integer.parseInt(query.get("$deltatoken")) : 0;
            JSONArray changed = new JSONArray();
            for (int i = from; i < users.length(); i++) {
                changed.put(users.get(i));
            }
            send(exchange, 200, new JSONObject().put("value", changed).put("@odata.deltaLink", base + "/v1.0/users/delta?$deltatoken=" + users.length()));
        } else if (path.equals("/v1.0/subscribedSkus")) {
            send(exchange, 200, new JSONObject().put("value", tenant.optJSONArray("subscribedSkus") == null ? new JSONArray() : tenant.getJSONArray("subscribedSkus")));
        } else if (path.matches("/v1\\.0/users/[^/]+/licenseDetails")) {
            String userId = URLDecoder.decode(path.split("/")[3], StandardCharsets.UTF_8);
            JSONObject details = tenant.optJSONObject("licenseDetails");
            if (details == null || !details.has(userId)) {
                send(exchange, 404, error("Request_ResourceNotFound", "Resource '" + userId + "' does not exist."));
            } else {
                send(exchange, 200, new JSONObject().put("value", details.getJSONArray(userId)));
            }
        } else {
            send(exchange, 400, error("BadRequest", "Resource not found for the segment '" + path + "'."));
        }
    }

    private static JSONObject error(String code, String description) {
        return new JSONObject().put("error", code).put("error_description", description);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("sdp.standin.o365.port", "8091"));
        System.out.println("Microsoft 365 / Azure AD stand-in on port " + start(port).getPort());
    }
}
