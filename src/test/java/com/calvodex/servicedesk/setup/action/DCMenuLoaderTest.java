/*
 * Points the program at DcServerStandIn, which serves a key, a per-user key for administrator and
 * one menu item. It checks that filterMenuJSONFromDC returns that item. After removing the server,
 * it resets the menu map and checks the menus this server ships for both the regular and the MDM
 * tree.
 */
package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.server.Http;

import standin.DcServerStandIn;

/**
 * /DCMenuLoader.do fetches the signed-in user's key and the menus from the Endpoint Central server's stand-in, or
 * gives the menus this server ships (conf/dc-menus.xml, conf/dc-mdm-menus.xml) with their items.
 */
class DCMenuLoaderTest {

    @Test
    void menusFromTheServerOrShipped() throws Exception {
        JSONObject menu = new JSONObject().put("name", "Inventory").put("url", "inventory.do").put("displayname", "Inventory");
        // The menu sits under moduleurl.DCMenuItems, and "USER-KEY" is keyed by the login that
        // Http.call uses.
        DcServerStandIn dc = DcServerStandIn.start(0).serve(new JSONObject().put("api_key", "KEY-3")
                .put("user_api_keys", new JSONObject().put("administrator", "USER-KEY")).put("moduleurl", new JSONObject().put("DCMenuItems", new JSONArray().put(menu))));
        try {
            // Starts the shared server if it is not yet running, before DCBundlingUtil is used
            // directly below.
            Http.base();
            // Sets the port and key directly, without saving a server through the settings action.
            DCBundlingUtil.getInstance().setDCParameter("SERVER_PORT", String.valueOf(dc.getPort()));
            DCBundlingUtil.getInstance().setDCParameter("API_KEY", "KEY-3");
            String[] answer = Http.call("POST", "/DCMenuLoader.do", "method", "filterMenuJSONFromDC");
            // optQuery gives null instead of throwing when the path is absent, so a wrong shape
            // fails here with the body as the message.
            assertEquals("Inventory", new JSONObject(answer[1]).optQuery("/items/0/displayname"), answer[1]);
        } finally {
            Http.call("POST", "/DCServerSettingsAction.do", "remove", "true"); // the server is forgotten: later writes (sites) send it nothing
            dc.stop();
        }
        // The shipped-menu calls run after the menu map is reset.
        DCMenuLoader.getInstance().resetDCMenuMap();
        JSONObject menus = new JSONObject(Http.call("GET", "/DCMenuLoader.do", "method", "getDCMenuJsonfromSDP")[1]);
        // Path: the fifth top-level menu, then its first child, then that child's first child.
        assertEquals("Agent Settings", menus.optQuery("/items/4/items/0/items/0/displayname"), menus.toString());
        JSONObject mdmMenus = new JSONObject(Http.call("GET", "/DCMenuLoader.do", "method", "getDCMDMMenuJson")[1]);
        assertEquals("MDM_DEVICES", mdmMenus.optQuery("/items/0/id"), mdmMenus.toString());
    }
}
