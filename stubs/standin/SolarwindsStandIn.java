// Stands in for a SolarWinds Orion server's information service, which the program checks for reachability
// (SERVER_NAME, PORT of its SolarWinds configuration) and its connector queries. It answers from the
// inventory that a try gives it: the JSON file of the setting sdp.standin.solarwinds.data, or a JSON posted to
// /standin/orion (replaces what it holds):
//   {"username": "...", "password": "...", "entities": {"Orion.Nodes": [{"NodeID": 1, "Caption": "...", ...}], ...}}
// POST /SolarWinds/InformationService/v3/Json/Query {"query": "SELECT a, b FROM Orion.Nodes"} (Basic auth with
// that user) answers {"results": [...]}: the rows of the entity named after FROM, with the selected columns.
// Every query it was sent is listed at GET /standin/received.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class SolarwindsStandIn extends HttpStandIn {

    private static final Pattern QUERY = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+([\\w.]+).*");

    private volatile JSONObject data = new JSONObject();

    public static SolarwindsStandIn start(int port) throws IOException {
        SolarwindsStandIn standIn = new SolarwindsStandIn();
        JSONObject file = dataFile("sdp.standin.solarwinds.data");
        if (file != null) {
            standIn.serve(file);
        }
        standIn.listen(port);
        return standIn;
    }

    /** Takes the inventory to answer from (as posted to /standin/orion). */
    public SolarwindsStandIn serve(JSONObject orion) {
        data = orion;
        return this;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            String body = read(exchange.getRequestBody());
            if (path.equals("/standin/orion")) {
                data = new JSONObject(body);
                send(exchange, 200, new JSONObject().put("status", "stored"));
            } else if (path.equals("/standin/received")) {
                send(exchange, 200, new JSONObject().put("received", received()));
            } else if (path.equals("/SolarWinds/InformationService/v3/Json/Query")) {
                query(exchange, body);
            } else {
                send(exchange, 404, new JSONObject().put("Message", "not found: " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, new JSONObject().put("Message", String.valueOf(e.getMessage())));
        }
    }

    private void query(HttpExchange exchange, String body) throws IOException {
        String user = data.optString("username") + ":" + data.optString("password");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)))) {
            send(exchange, 403, new JSONObject().put("Message", "Access to the information service denied"));
            return;
        }
        String query = new JSONObject(body).optString("query");
        keep(query);
        Matcher matcher = QUERY.matcher(query);
        if (!matcher.matches()) {
            send(exchange, 400, new JSONObject().put("Message", "Cannot parse " + query));
            return;
        }
        JSONObject entities = data.optJSONObject("entities");
        JSONArray rows = entities == null ? null : entities.optJSONArray(matcher.group(2));
        JSONArray results = new JSONArray();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject result = matcher.group(1).trim().equals("*") ? row : new JSONObject();
            for (String column : matcher.group(1).trim().equals("*") ? new String[0] : matcher.group(1).split(",")) {
                result.put(column.trim(), row.opt(column.trim()));
            }
            results.put(result);
        }
        send(exchange, 200, new JSONObject().put("results", results));
    }

    public static void main(String[] args) throws Exception {
        SolarwindsStandIn standIn = start(Integer.parseInt(args.length > 0 ? args[0] : "17778"));
        System.out.println("SolarWinds stand-in on port " + standIn.getPort());
    }
}
