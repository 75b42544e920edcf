// Stands in for a vCenter / ESXi server's properties service, which the program's VMware client reads managed
// objects through (POST {sdp.vmware.sdk.url}/properties {"type", "id", "root", "properties": [...]}, Basic auth).
// It answers from the inventory that a try gives it: the JSON file of the setting sdp.standin.vcenter.data, or a
// JSON posted to /standin/inventory (replaces what it holds):
//   {"username": "...", "password": "...",
//    "objects": {"<id, e.g. host-12>": {"type": "HostSystem", "properties": {"name": "...", "datastore": [{"type": "Datastore", "value": "datastore-3"}], ...}}}}
// The answer holds the named properties that the object has (all of them when none are named); an unknown
// object or one of another type is a 404 fault. The program reaches it through sdp.vmware.sdk.url
// (http://localhost:{port}/sdk).
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class VCenterStandIn extends HttpStandIn {

    private volatile JSONObject data = new JSONObject();

    public static VCenterStandIn start(int port) throws IOException {
        VCenterStandIn standIn = new VCenterStandIn();
        JSONObject file = dataFile("sdp.standin.vcenter.data");
        if (file != null) {
            standIn.serve(file);
        }
        standIn.listen(port);
        return standIn;
    }

    /** Takes the inventory to answer from (as posted to /standin/inventory). */
    public VCenterStandIn serve(JSONObject inventory) {
        data = inventory;
        return this;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            String body = read(exchange.getRequestBody());
            if (path.equals("/standin/inventory")) {
                data = new JSONObject(body);
                send(exchange, 200, new JSONObject().put("status", "stored"));
            } else if (path.equals("/sdk/properties") && "POST".equals(exchange.getRequestMethod())) {
                properties(exchange, new JSONObject(body));
            } else {
                send(exchange, 404, fault("NotFound", path));
            }
        } catch (Exception e) {
            send(exchange, 500, fault("RuntimeFault", String.valueOf(e.getMessage())));
        }
    }

    private void properties(HttpExchange exchange, JSONObject request) throws IOException {
        String user = data.optString("username") + ":" + data.optString("password");
        if (!("Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8))).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password."));
            return;
        }
        JSONObject objects = data.optJSONObject("objects");
        JSONObject object = objects == null ? null : objects.optJSONObject(request.optString("id"));
        if (object == null || !object.optString("type").equals(request.optString("type"))) {
            send(exchange, 404, fault("ManagedObjectNotFound", "The object " + request.optString("type") + ":" + request.optString("id") + " has already been deleted or has not been completely created"));
            return;
        }
        JSONObject all = object.optJSONObject("properties") == null ? new JSONObject() : object.getJSONObject("properties");
        JSONArray named = request.optJSONArray("properties");
        JSONObject answer = named == null || named.isEmpty() ? all : new JSONObject();
        for (int i = 0; named != null && i < named.length(); i++) {
            if (all.has(named.getString(i))) {
                answer.put(named.getString(i), all.get(named.getString(i)));
            }
        }
        send(exchange, 200, answer);
    }

    private static JSONObject fault(String fault, String message) {
        return new JSONObject().put("fault", fault).put("message", message);
    }

    public static void main(String[] args) throws Exception {
        VCenterStandIn standIn = start(Integer.parseInt(args.length > 0 ? args[0] : "8443"));
        System.out.println("vCenter stand-in on port " + standIn.getPort());
    }
}
