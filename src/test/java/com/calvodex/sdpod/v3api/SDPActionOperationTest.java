package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;
import com.calvodex.servicedesk.server.SDPServer;

/**
 * The operations that a module's workflow actions can run, listed over HTTP on the started server for the module and
 * portal the input names: the seeded operations of the consumables module without the dependent one, with their
 * workflow configuration.
 */
class SDPActionOperationTest {

    @Test
    void operationsOfModuleAreListed() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("sdp.port", String.valueOf(socket.getLocalPort()));
        }
        Server server = SDPServer.start();
        try {
            JSONObject input = new JSONObject().put("list_info", new JSONObject().put("row_count", 10))
                    .put("module", new JSONObject().put("name", "consumable_consumable")).put("target_portal", 1);
            HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + System.getProperty("sdp.port")
                    + "/api/v3/sdpaction_operations?input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8)).openConnection();
            conn.setRequestProperty("technician", "administrator");
            assertEquals(200, conn.getResponseCode());
            JSONArray operations;
            try (InputStream in = conn.getInputStream()) {
                operations = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("sdpaction_operations");
            }
            assertEquals(1, operations.length());
            assertEquals("update_consumable_consumable", operations.getJSONObject(0).getString("name"));
            assertEquals("consumable_consumable", operations.getJSONObject(0).getJSONObject("configurations").getString("workflow_module"));
        } finally {
            server.stop();
        }
    }

    @Test
    void operationsOfModuleWithoutListInfo() throws Exception {
        int[] status = new int[1];
        JSONObject input = new JSONObject().put("module", new JSONObject().put("name", "consumable_consumable")).put("target_portal", 1);
        JSONArray operations = Http.v3("GET", "sdpaction_operations", input, status).getJSONArray("sdpaction_operations");
        assertEquals("update_consumable_consumable", operations.getJSONObject(0).getString("name"));
        input.getJSONObject("module").put("name", "nosuch_module");
        assertEquals(4002, Http.v3("GET", "sdpaction_operations", input, status).getJSONObject("response_status").getInt("status_code"));
    }
}
