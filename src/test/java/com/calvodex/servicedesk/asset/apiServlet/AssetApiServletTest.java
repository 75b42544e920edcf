package com.calvodex.servicedesk.asset.apiServlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** /servlet/AssetApiServlet answers only for a licensed asset module; the licence refuses (7001). */
class AssetApiServletTest {

    @Test
    void refusedByTheLicence() throws Exception {
        String[] answer = Http.call("GET", "/servlet/AssetApiServlet", "module", "asset_left_nav");
        assertEquals(7001, new JSONObject(answer[1]).getJSONObject("response_status").getInt("status_code"));
    }
}
