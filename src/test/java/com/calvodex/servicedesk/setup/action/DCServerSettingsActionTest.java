package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

import standin.DcServerStandIn;

/** Saves the Endpoint Central server settings through the action; the server and its key are checked at its stand-in. */
class DCServerSettingsActionTest {

    @Test
    void savedServerIsCheckedAtTheServerAndKept() throws Exception {
        DcServerStandIn dc = DcServerStandIn.start(0).serve(new JSONObject().put("api_key", "KEY-1").put("serverproperties", new JSONObject().put("build_number", 114254001)));
        try {
            String port = String.valueOf(dc.getPort());
            String[] wrongKey = Http.call("POST", "/DCServerSettingsAction.do", "save", "true", "serverProtocol", "http", "serverName", "localhost", "serverPort", port, "apiKey", "WRONG");
            assertTrue(wrongKey[1].contains("isAIKeyValid:'false'"), wrongKey[1]);
            String[] saved = Http.call("POST", "/DCServerSettingsAction.do", "save", "true", "serverProtocol", "http", "serverName", "localhost", "serverPort", port, "apiKey", "KEY-1");
            assertTrue(saved[1].contains("isServerRunning:'true'"), saved[1]);
            assertEquals(port, Http.sql("SELECT \"PARAM_VALUE\" FROM \"DCParams\" WHERE \"PARAM_NAME\" = ?", "SERVER_PORT"));
            assertEquals("KEY-1", Http.sql("SELECT \"PARAM_VALUE\" FROM \"DCParams\" WHERE \"PARAM_NAME\" = ?", "API_KEY"));
        } finally {
            dc.stop();
        }
    }
}
