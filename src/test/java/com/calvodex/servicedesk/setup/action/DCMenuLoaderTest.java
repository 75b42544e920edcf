package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.server.Http;

import standin.DcServerStandIn;

/** /DCMenuLoader.do fetches the signed-in user's key and the menus from the Endpoint Central server's stand-in. */
class DCMenuLoaderTest {

    @Test
    void menusComeFromTheServer() throws Exception {
        JSONObject menu = new JSONObject().put("name", "Inventory").put("url", "inventory.do").put("displayname", "Inventory");
        DcServerStandIn dc = DcServerStandIn.start(0).serve(new JSONObject().put("api_key", "KEY-3")
                .put("user_api_keys", new JSONObject().put("administrator", "USER-KEY")).put("moduleurl", new JSONObject().put("DCMenuItems", new JSONArray().put(menu))));
        try {
            Http.base();
            DCBundlingUtil.getInstance().setDCParameter("SERVER_PORT", String.valueOf(dc.getPort()));
            DCBundlingUtil.getInstance().setDCParameter("API_KEY", "KEY-3");
            String[] answer = Http.call("POST", "/DCMenuLoader.do", "method", "filterMenuJSONFromDC");
            assertEquals("Inventory", new JSONObject(answer[1]).optQuery("/items/0/displayname"), answer[1]);
        } finally {
            dc.stop();
        }
    }
}
