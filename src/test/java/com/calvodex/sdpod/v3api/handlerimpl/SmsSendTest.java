package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.SDPServer;

import standin.SmsStandIn;

/** POST /api/v3/sms/send_sms sends a text through the configured gateway (the SMS stand-in) and answers with what the gateway said. */
class SmsSendTest {

    @Test
    void textGoesThroughTheGateway() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("sdp.port", String.valueOf(socket.getLocalPort()));
        }
        System.setProperty("sdp.standin.sms.dir", Files.createTempDirectory("sms").toString());
        Server server = SDPServer.start();
        SmsStandIn gateway = SmsStandIn.start(0);
        String previousUrl = System.setProperty("sdp.sms.url", "http://localhost:" + gateway.getPort() + "/sms");
        try {
            TestDb.exec("INSERT INTO \"ServiceDefinition\" (\"SERVICEID\", \"NAME\") VALUES (?, ?)", 9401L, "Stand-in SMS gateway");
            TestDb.exec("INSERT INTO \"ServiceAction\" (\"ACTIONID\", \"NAME\", \"SERVICEID\") VALUES (?, ?, ?)", 9402L, "send_sms", 9401L);
            TestDb.exec("INSERT INTO \"SmsConfig\" (\"SMSMAIL\", \"SERVICEID\") VALUES (?, ?)", false, 9401L);

            JSONObject input = new JSONObject().put("send_sms", new JSONObject().put("message", "Server room too hot").put("recipients", "+15551230001,not-a-number"));
            HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + System.getProperty("sdp.port") + "/api/v3/sms/send_sms?input_data="
                    + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8)).openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("technician", "administrator");
            String body = new String((con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            JSONObject sent = new JSONObject(body).getJSONObject("send_sms");
            assertEquals("Stand-in SMS gateway", sent.getString("provider"), body);
            assertEquals("1 of 2 sent", sent.getString("description"));
            assertEquals(99, sent.getInt("credits"));
            assertTrue(Files.list(SmsStandIn.folder()).anyMatch(f -> f.toString().endsWith(".json")));
        } finally {
            if (previousUrl == null) {
                System.clearProperty("sdp.sms.url");
            } else {
                System.setProperty("sdp.sms.url", previousUrl);
            }
            gateway.stop();
            server.stop();
        }
    }
}
