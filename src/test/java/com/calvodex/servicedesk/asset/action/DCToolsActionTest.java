package com.calvodex.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.server.Http;

import standin.DcServerStandIn;

/**
 * /DCToolsAction.do runs a tool (a chat) on the Endpoint Central server's stand-in, handing it a short-lived key that
 * this server accepts once, and hands on the address it answers, with the signed-in user's ticket.
 */
class DCToolsActionTest {

    @Test
    void toolAddressComesFromTheServer() throws Exception {
        DcServerStandIn dc = DcServerStandIn.start(0).serve(new JSONObject().put("api_key", "KEY-2")
                .put("asset_actions", new JSONObject().put("chat", new JSONObject().put("chat_uri", "http://localhost/chat?session=41"))));
        try {
            Http.base();
            DCBundlingUtil.getInstance().setDCParameter("SERVER_PORT", String.valueOf(dc.getPort()));
            DCBundlingUtil.getInstance().setDCParameter("API_KEY", "KEY-2");
            String[] answer = Http.call("POST", "/DCToolsAction.do", "operation", "AssetAction_Post", "data", new JSONObject().put("action", "chat").toString());
            String uri = new JSONObject(answer[1]).getString("chat_uri");
            assertTrue(uri.startsWith("http://localhost/chat?session=41&integrationMode=true&ticket="), uri);
            // the server asks back whose the ticket is: the signed-in user's; an unknown one is not valid
            String valid = Http.call("POST", "/servlet/DCIntegrationServlet", "operation", "validateticket", "ticket", uri.substring(uri.indexOf("ticket=") + 7))[1];
            assertTrue(valid.contains("valid=true") && valid.contains("username=administrator"), valid);
            assertTrue(Http.call("POST", "/servlet/DCIntegrationServlet", "operation", "validateticket", "ticket", "no-such-ticket")[1].contains("valid=false"));
            JSONObject received = new JSONObject(new String(new URL("http://localhost:" + dc.getPort() + "/standin/received").openStream().readAllBytes()));
            String key = received.getJSONArray("received").getJSONObject(0).getString("hskey");
            assertEquals("true false", HSKeyGenerator.validateKey(key) + " " + HSKeyGenerator.validateKey(key));
        } finally {
            Http.call("POST", "/DCServerSettingsAction.do", "remove", "true"); // the server is forgotten: later writes (sites) send it nothing
            dc.stop();
        }
    }
}
