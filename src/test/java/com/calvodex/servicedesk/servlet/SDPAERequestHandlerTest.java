/*
 * Starts DcServerStandIn, which serves an api_key and build 114254001, and calls syncServerInfo
 * with that server's address and the matching key. It checks that the port was stored and that the
 * first body the server received holds the stored SDP_API_KEY_FOR_EC in Base64. The finally block
 * removes the saved server and stops DcServerStandIn even when an assertion fails.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.server.Http;

import standin.DcServerStandIn;

/**
 * POST /servlet/SDPAERequestHandler syncServerInfo keeps the Endpoint Central server and sends it this server's
 * configuration, its key encoded as the server's build (114254001 and later) takes it.
 */
class SDPAERequestHandlerTest {

    @Test
    void syncsTheServerInfo() throws Exception {
        // Port 0 lets the socket take any free port; dc.getPort() gives the port it actually took.
        DcServerStandIn dc = DcServerStandIn.start(0).serve(new JSONObject().put("api_key", "key-97008")
                .put("serverproperties", new JSONObject().put("build_number", 114254001)));
        try {
            // The apiKey matches the served api_key "key-97008".
            String[] answer = Http.call("POST", "/servlet/SDPAERequestHandler", "action", "syncServerInfo", "serverName", "localhost",
                    "serverPort", String.valueOf(dc.getPort()), "serverProtocol", "http", "apiKey", "key-97008");
            assertEquals("200", answer[0]);
            // The stored SERVER_PORT must equal the port DcServerStandIn listens on.
            assertEquals(String.valueOf(dc.getPort()), DCBundlingUtil.getInstance().getDCParameter("SERVER_PORT"));
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + dc.getPort() + "/standin/received").openConnection();
            // /standin/received lists what the server got; entry 0's body is the configuration
            // JSON sent to it.
            JSONObject config = new JSONObject(new JSONObject(new String(conn.getInputStream().readAllBytes())).getJSONArray("received").getJSONObject(0).getString("body"));
            String key = (String) TestDb.value("SELECT \"PARAM_VALUE\" FROM \"DCParams\" WHERE \"PARAM_NAME\" = 'SDP_API_KEY_FOR_EC'");
            // The expected value is the stored key's bytes, in the platform's default charset,
            // encoded as Base64.
            assertEquals(Base64.getEncoder().encodeToString(key.getBytes()), config.getString("sdp_api_key"));
        } finally {
            Http.call("POST", "/DCServerSettingsAction.do", "remove", "true"); // the server is forgotten: later writes (sites) send it nothing
            dc.stop();
        }
    }
}
