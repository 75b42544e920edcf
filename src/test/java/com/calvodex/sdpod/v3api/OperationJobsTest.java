package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.SDPServer;

/**
 * The v3 API jobs that are operations rather than records by id, over HTTP on the started server:
 * a user's personalization by key (UserPersonalize), the personalization entries (Personalization)
 * and the sample entries' load, which the licence refuses (SampleEntries).
 */
class OperationJobsTest {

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
        conn.setRequestProperty("Referer", base);
        status[0] = conn.getResponseCode();
        try (InputStream in = status[0] < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void userPersonalizeByKey() throws Exception {
        int[] status = new int[1];
        JSONObject input = new JSONObject().put("user_personalize", new JSONObject().put("key", "theme").put("data", "dark"));
        assertEquals("dark", call("POST", "user_personalizes/theme", input, status).getJSONObject("user_personalize").getString("data"));
        assertEquals("dark", call("GET", "user_personalizes/theme", null, status).getJSONObject("user_personalize").getString("data"));
        assertEquals(true, call("DELETE", "user_personalizes/theme", null, status).getJSONObject("user_personalize").getBoolean("success"));
        assertEquals(0, call("GET", "user_personalizes/theme", null, status).getJSONObject("user_personalize").getJSONObject("data").length());
    }

    @Test
    void personalizationAddAndGet() throws Exception {
        int[] status = new int[1];
        call("POST", "personalizations", new JSONObject().put("personalization", new JSONObject().put("key", "layout").put("data", "wide")), status);
        assertEquals(200, status[0]);
        JSONObject got = call("GET", "personalizations", new JSONObject().put("personalization", new JSONObject().put("key", "layout")), status);
        assertEquals("wide", got.getJSONObject("personalization").getString("data"));
    }

    @Test
    void sampleEntriesLoadRefusedByLicence() throws Exception {
        int[] status = new int[1];
        JSONObject result = call("POST", "sample_entries/load", null, status);
        assertEquals(400, status[0]);
        assertEquals("sdp.common.operation.autherror", result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
    }
}
