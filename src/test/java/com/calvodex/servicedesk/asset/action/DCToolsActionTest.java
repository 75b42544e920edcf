package com.calvodex.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.server.Http;

import standin.DcServerStandIn;

/** /DCToolsAction.do runs a tool (a chat) on the Endpoint Central server's stand-in and hands on the address it answers. */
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
            assertEquals("http://localhost/chat?session=41&integrationMode=true", new JSONObject(answer[1]).getString("chat_uri"));
        } finally {
            dc.stop();
        }
    }
}
