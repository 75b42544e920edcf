// Stands in for the central server that a remote office server takes its SNMP device knowledge from, answering
// from the knowledge that a try gives it: the JSON file of the setting sdp.standin.snmp.data, or a JSON posted to
// /standin/central (replaces what it holds):
//   {"models": [{"MODEL_ID": ..., "MODEL_NAME": ..., ...}], "fields": [{"FIELD_ID": ..., ...}], "oids": [{"OID": ..., ...}]}
// GET /snmp/models, /snmp/fields, /snmp/oids answer those lists; GET /snmp/sync_data answers the change stamps
// {"CENTRAL_SNMP_MODEL": ..., "CENTRAL_SNMP_FIELD": ...}: the time the models (fields) were given, or the stamps
// the data names under those keys. The program reaches it through sdp.snmp.central.url (http://localhost:{port}/snmp).
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SnmpCentralStandIn {

    private volatile JSONObject data = new JSONObject();
    private HttpServer server;

    public static SnmpCentralStandIn start(int port) throws IOException {
        SnmpCentralStandIn standIn = new SnmpCentralStandIn();
        String file = System.getProperty("sdp.standin.snmp.data");
        if (file != null && !file.isEmpty()) {
            standIn.serve(new JSONObject(Files.readString(Paths.get(file))));
        }
        standIn.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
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

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/standin/central")) {
                serve(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                send(exchange, 200, new JSONObject().put("status", "stored").toString());
            } else if (path.equals("/snmp/sync_data")) {
                send(exchange, 200, new JSONObject().put("CENTRAL_SNMP_MODEL", data.opt("CENTRAL_SNMP_MODEL")).put("CENTRAL_SNMP_FIELD", data.opt("CENTRAL_SNMP_FIELD")).toString());
            } else if (path.matches("/snmp/(models|fields|oids)")) {
                JSONArray list = data.optJSONArray(path.substring("/snmp/".length()));
                send(exchange, 200, (list == null ? new JSONArray() : list).toString());
            } else {
                send(exchange, 404, new JSONObject().put("error", "not found: " + path).toString());
            }
        } catch (Exception e) {
            send(exchange, 500, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
        }
    }

    private static void send(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        SnmpCentralStandIn standIn = start(Integer.parseInt(args.length > 0 ? args[0] : "8090"));
        System.out.println("SNMP central server stand-in on port " + standIn.getPort());
    }
}
