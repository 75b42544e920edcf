// Stands in for the central server that a remote office server takes its SNMP device knowledge from, answering
// from the knowledge that a try gives it: the JSON file of the setting sdp.standin.snmp.data, or a JSON posted to
// /standin/central (replaces what it holds):
//   {"models": [{"MODEL_ID": ..., "MODEL_NAME": ..., ...}], "fields": [{"FIELD_ID": ..., ...}], "oids": [{"OID": ..., ...}]}
// GET /snmp/models, /snmp/fields, /snmp/oids answer those lists; GET /snmp/sync_data answers the change stamps
// {"CENTRAL_SNMP_MODEL": ..., "CENTRAL_SNMP_FIELD": ...}: the time the models (fields) were given, or the stamps
// the data names under those keys. The program reaches it through sdp.snmp.central.url (http://localhost:{port}/snmp).
package standin;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class SnmpCentralStandIn extends HttpStandIn {

    private volatile JSONObject data = new JSONObject();

    public static SnmpCentralStandIn start(int port) throws IOException {
        SnmpCentralStandIn standIn = new SnmpCentralStandIn();
        JSONObject file = dataFile("sdp.standin.snmp.data");
        if (file != null) {
            standIn.serve(file);
        }
        standIn.listen(port);
        return standIn;
    }

    /** Takes the central knowledge to answer from (as posted to /standin/central). */
    public SnmpCentralStandIn serve(JSONObject central) {
        long now = System.currentTimeMillis();
        central.put("CENTRAL_SNMP_MODEL", central.optLong("CENTRAL_SNMP_MODEL", now));
        central.put("CENTRAL_SNMP_FIELD", central.optLong("CENTRAL_SNMP_FIELD", now));
        data = central;
        return this;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/standin/central")) {
                serve(new JSONObject(read(exchange.getRequestBody())));
                send(exchange, 200, new JSONObject().put("status", "stored"));
            } else if (path.equals("/snmp/sync_data")) {
                send(exchange, 200, new JSONObject().put("CENTRAL_SNMP_MODEL", data.opt("CENTRAL_SNMP_MODEL")).put("CENTRAL_SNMP_FIELD", data.opt("CENTRAL_SNMP_FIELD")));
            } else if (path.matches("/snmp/(models|fields|oids)")) {
                JSONArray list = data.optJSONArray(path.substring("/snmp/".length()));
                send(exchange, 200, "application/json", (list == null ? new JSONArray() : list).toString());
            } else {
                send(exchange, 404, new JSONObject().put("error", "not found: " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
        }
    }

    public static void main(String[] args) throws Exception {
        SnmpCentralStandIn standIn = start(Integer.parseInt(args.length > 0 ? args[0] : "8090"));
        System.out.println("SNMP central server stand-in on port " + standIn.getPort());
    }
}
