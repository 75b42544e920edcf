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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.SDPServer;

/**
 * The ApprovalClarification job over HTTP on the started server: the approver of a purchase request's
 * approval asks a clarification on it (.../approvals/{id}/clarifications), which the purchase
 * module's approval handler (PRApprovalHandler) refuses, as it refuses every clarification.
 */
class ApprovalClarificationTest {

    private static Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("sdp.port", String.valueOf(socket.getLocalPort()));
        }
        server = SDPServer.start();
        base = "http://localhost:" + System.getProperty("sdp.port") + "/api/v3/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static JSONObject call(String method, String path, JSONObject input, int[] status) throws Exception {
        String query = input == null ? "" : "?input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path + query).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("technician", "administrator");
        status[0] = conn.getResponseCode();
        try (InputStream in = status[0] < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void clarificationOnApproval() throws Exception {
        int[] status = new int[1];
        String approvals = "purchase_requests/1/approval_levels/1/approvals";
        JSONObject approval = call("POST", approvals, new JSONObject().put("approval", new JSONObject().put("approver", new JSONObject().put("id", 1))), status);
        String clarifications = approvals + "/" + approval.getJSONObject("approval").get("id") + "/clarifications";
        JSONObject clarification = new JSONObject().put("content", "Which vendor?").put("users", new JSONArray().put(new JSONObject().put("id", 1)));
        JSONObject refused = call("POST", clarifications, new JSONObject().put("approval_clarification", clarification), status);
        assertEquals("api.validation.unauthorised", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
        call("DELETE", approvals + "/" + approval.getJSONObject("approval").get("id"), null, status); // the level takes approver 1 once
        assertEquals(200, status[0]);
    }
}
