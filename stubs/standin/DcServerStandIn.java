// Stands in for an Endpoint Central (UEM) server reached over its REST API (/api/{version}/...) and its
// request servlet (/DCRequestServlet?action=...), answering from the server that a try gives it: the JSON
// file of the setting sdp.standin.dc.data, or a JSON posted to /standin/server (replaces what it holds):
//   {"api_key": "<key of the integration>", "user_api_keys": {"<user name>": "<key>"},
//    "serverproperties": {"build_number": ..., ...}, "asset_actions": {"<action>": {<answer>}},
//    "scheduleinfo": {"taskID": ..., ...}, "schedule_jobs": {"<taskID>": <jobID>},
//    "packages": [...], "scripts": [...], "moduleurl": {"DCMenuItems": [...]},
//    "discover": {"login_data": {"domain_list": [...]}, "server_data": {"build_no": ...}}}
// API calls and request-servlet actions must carry one of the keys in Authorization (else 401), but for the discovery
// (/desktop/Discover) that comes before a key is known. The server config
// (/sdp/serverconfig) must name sdp_server_name and sdp_api_key; it is kept as "sdp_server" and answered back. The
// action addConfig must name serverName, serverPort and serverProtocol; it answers <ServerStatus status="success|failed"/>
// in XML. It keeps the sites of syncSites ({"sites": [{"id", "name"}]}, all of them) and updateSite ({"id", "name"}) and the
// mail server of updateMailServerSettings ({"host", "port", ...}), answering {"status": "success"} with the sites or the mail
// server it then holds; another action, or one without those, is refused (400). What the program sends to it (server config,
// request-servlet actions, asset actions with the HSKey header they carry) is kept and listed at GET /standin/received.
// The program reaches it through sdp.dc.server.protocol/.name/.port (http, localhost, the port here).
package standin;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class DcServerStandIn extends HttpStandIn {

    private volatile JSONObject data = new JSONObject();

    public static DcServerStandIn start(int port) throws IOException {
        DcServerStandIn standIn = new DcServerStandIn();
        JSONObject file = dataFile("sdp.standin.dc.data");
        if (file != null) {
            standIn.serve(file);
        }
        standIn.listen(port);
        return standIn;
    }

    /** Takes the server to answer from (as posted to /standin/server). */
    public DcServerStandIn serve(JSONObject server) {
        data = server;
        return this;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        try {
            String body = read(exchange.getRequestBody());
            if (path.equals("/standin/server")) {
                data = new JSONObject(body);
                send(exchange, 200, new JSONObject().put("status", "stored"));
            } else if (path.equals("/standin/received")) {
                send(exchange, 200, new JSONObject().put("received", received()));
            } else if (path.equals("/DCRequestServlet")) {
                requestServlet(exchange, query, body);
            } else if (path.startsWith("/api/")) {
                api(exchange, path.substring(path.indexOf('/', 5)), query, body);
            } else {
                send(exchange, 404, error("not found: " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, error(String.valueOf(e.getMessage())));
        }
    }

    private void requestServlet(HttpExchange exchange, String query, String body) throws IOException {
        if (!knownKey(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error("invalid api key"));
            return;
        }
        keep("/DCRequestServlet?" + query, body);
        Map<String, String> params = form(query);
        if ("addConfig".equals(params.get("action"))) {
            boolean complete = !params.getOrDefault("serverName", "").isEmpty() && !params.getOrDefault("serverPort", "").isEmpty() && !params.getOrDefault("serverProtocol", "").isEmpty();
            send(exchange, 200, "text/xml", "<DCResponse><ServerStatus status=\"" + (complete ? "success" : "failed") + "\"/></DCResponse>");
        } else {
            JSONObject answer = action(params.get("action"), new JSONObject(body));
            send(exchange, answer == null ? 400 : 200, answer == null ? error("cannot " + params.get("action") + " with " + body) : answer.put("status", "success"));
        }
    }

    /** Keeps what the action sends (all the sites, one site by its id, or the mail server) and answers what it then holds; null when it can't. */
    private synchronized JSONObject action(String action, JSONObject sent) {
        JSONObject sites = "syncSites".equals(action) || data.optJSONObject("sites") == null ? new JSONObject() : data.getJSONObject("sites");
        if ("syncSites".equals(action) && sent.optJSONArray("sites") != null) {
            sent.getJSONArray("sites").forEach(site -> sites.put(((JSONObject) site).get("id").toString(), ((JSONObject) site).getString("name")));
        } else if ("updateSite".equals(action) && sent.has("id") && !sent.optString("name").isEmpty()) {
            sites.put(sent.get("id").toString(), sent.getString("name"));
        } else if ("updateMailServerSettings".equals(action) && sent.has("host") && sent.has("port")) {
            data.put("mail_server", sent);
            return new JSONObject().put("mail_server", sent);
        } else {
            return null;
        }
        data.put("sites", sites);
        return new JSONObject().put("sites", sites);
    }

    private boolean knownKey(String key) {
        JSONObject userKeys = data.optJSONObject("user_api_keys") == null ? new JSONObject() : data.getJSONObject("user_api_keys");
        return key != null && (key.equals(data.optString("api_key", null)) || userKeys.toMap().containsValue(key));
    }

    private void api(HttpExchange exchange, String call, String query, String body) throws IOException {
        JSONObject userKeys = data.optJSONObject("user_api_keys") == null ? new JSONObject() : data.getJSONObject("user_api_keys");
        if (!"/desktop/Discover".equals(call) && !knownKey(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error("invalid api key"));
            return;
        }
        String param = query == null ? "" : query.replaceFirst("^[^=]*=", "");
        Object answer;
        switch (call) {
            case "/desktop/serverproperties":
                answer = new JSONObject().put("serverproperties", data.optJSONObject("serverproperties"));
                break;
            case "/desktop/sdpuserapikey":
                answer = userKeys.has(param) ? new JSONObject().put("api_key", userKeys.get(param)) : null;
                break;
            case "/sdp/assetaction":
                JSONObject actions = data.optJSONObject("asset_actions");
                answer = actions == null ? null : actions.optJSONObject(new JSONObject(body).optString("action"));
                if (answer != null) {
                    keep(call, body).putOpt("hskey", exchange.getRequestHeaders().getFirst("HSKey"));
                    send(exchange, 200, (JSONObject) answer);
                    return;
                }
                break;
            case "/inventory/scheduleinfo":
                answer = data.optJSONObject("scheduleinfo");
                break;
            case "/inventory/schedulejob":
                JSONObject jobs = data.optJSONObject("schedule_jobs");
                answer = jobs == null ? null : jobs.has(param) ? new JSONObject().put("jobID", jobs.get(param)) : new JSONObject();
                break;
            case "/swdeployment/packages":
                answer = new JSONObject().put("packages", data.optJSONArray("packages") == null ? new JSONArray() : data.getJSONArray("packages"));
                break;
            case "/configurations/scripts":
                answer = new JSONObject().put("scripts", data.optJSONArray("scripts") == null ? new JSONArray() : data.getJSONArray("scripts"));
                break;
            case "/desktop/Discover":
                answer = data.has("discover") ? new JSONObject().put("discover", data.getJSONObject("discover")) : null;
                break;
            case "/desktop/moduleurl":
                answer = data.has("moduleurl") ? new JSONObject().put("moduleurl", data.getJSONObject("moduleurl")) : null;
                break;
            case "/sdp/serverconfig":
                keep(call, body);
                JSONObject config = new JSONObject(body);
                if (!config.has("sdp_server_name") || !config.has("sdp_api_key")) {
                    send(exchange, 400, error("incomplete server config"));
                    return;
                }
                data.put("sdp_server", config);
                answer = config;
                break;
            default:
                answer = null;
        }
        if (answer == null) {
            send(exchange, 404, error("nothing for " + call));
        } else {
            send(exchange, 200, new JSONObject().put("status", "success").put("message_type", call.substring(call.lastIndexOf('/') + 1)).put("message_response", answer));
        }
    }

    private JSONObject keep(String call, String body) {
        JSONObject entry = new JSONObject().put("call", call).put("body", body);
        keep(entry);
        return entry;
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("status", "error").put("error_description", message);
    }

    public static void main(String[] args) throws Exception {
        DcServerStandIn standIn = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("sdp.dc.server.port", "8383")));
        System.out.println("Endpoint Central stand-in on port " + standIn.getPort());
    }
}
