package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

import standin.DcServerStandIn;

/** POST /servlet/SDPAERequestHandler syncServerInfo keeps the Endpoint Central server and sends it this server's configuration. */
class SDPAERequestHandlerTest {

    @Test
    void syncsTheServerInfo() throws Exception {
        DcServerStandIn dc = DcServerStandIn.start(0).serve(new JSONObject().put("api_key", "key-97008")
                .put("serverproperties", new JSONObject().put("build_number", 114254001)));
        try {
            String[] answer = Http.call("POST", "/servlet/SDPAERequestHandler", "action", "syncServerInfo", "serverName", "localhost",
                    "serverPort", String.valueOf(dc.getPort()), "serverProtocol", "http", "apiKey", "key-97008");
            assertEquals("200", answer[0]);
            assertEquals(String.valueOf(dc.getPort()), Http.sql("SELECT \"PARAM_VALUE\" FROM \"DCParams\" WHERE \"PARAM_NAME\" = 'SERVER_PORT'"));
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + dc.getPort() + "/standin/received").openConnection();
            String received = new String(conn.getInputStream().readAllBytes());
            assertTrue(received.contains("/sdp/serverconfig"), received);
        } finally {
            dc.stop();
        }
    }
}
