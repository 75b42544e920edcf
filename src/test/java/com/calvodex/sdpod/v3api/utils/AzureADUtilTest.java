package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.SDPServer;

import standin.O365StandIn;

/** An Azure AD domain's connection test (AzureADUtil) over /api/v3, answered by the Microsoft host stand-in: it refuses the domain's secret. */
class AzureADUtilTest {

    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        return con;
    }

    @Test
    void connectionTestReportsTheRefusedSecret() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("sdp.port", String.valueOf(socket.getLocalPort()));
        }
        Server server = SDPServer.start();
        O365StandIn host = O365StandIn.start(0);
        try {
            String login = "http://localhost:" + host.getPort();
            HttpURLConnection tenant = open(login + "/standin/tenants/tenant-test", "POST");
            tenant.setDoOutput(true);
            tenant.getOutputStream().write(new JSONObject().put("clients", new JSONObject().put("client-test", "right-secret")).toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(200, tenant.getResponseCode());
            long domain = TestDb.exec("INSERT INTO \"AzureDomain\" (\"NAME\", \"CLIENT_ID\", \"CLIENT_SECRET\", \"TOKEN_URL\", \"GRAPH_ENDPOINT\") VALUES (?, ?, ?, ?, ?)",
                    "test.example", "client-test", "wrong-secret", login + "/tenant-test/oauth2/v2.0/token", login + "/graph");

            HttpURLConnection call = open("http://localhost:" + System.getProperty("sdp.port") + "/api/v3/azure_domains/" + domain + "/test_domain_connection", "PUT");
            call.setRequestProperty("technician", "administrator");
            JSONObject answer = new JSONObject(new String((call.getResponseCode() < 400 ? call.getInputStream() : call.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8));
            JSONObject result = answer.getJSONObject("test_domain_connection");
            assertEquals("failure", result.getString("status"), answer.toString());
            assertEquals("401", result.getString("status_code"));
        } finally {
            host.stop();
            server.stop();
        }
    }
}
