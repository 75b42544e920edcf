package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/**
 * The Site job over HTTP on the started server: add (with the default settings), update and delete; a deleted site
 * is only marked deleted, so its GET still answers.
 */
class SiteJobTest {

    static JSONObject site(String method, String path, String input) throws Exception {
        String[] answer = input == null ? Http.call(method, "/api/v3/" + path) : Http.call(method, "/api/v3/" + path, "input_data", input);
        assertEquals("200", answer[0], answer[1]);
        return new JSONObject(answer[1]);
    }

    @Test
    void addUpdateDelete() throws Exception {
        JSONObject added = site("POST", "sites", "{\"site\": {\"name\": \"Chennai\"}}").getJSONObject("site");
        assertEquals("refer", added.getJSONObject("settings").getJSONObject("groups").getString("mode"));
        String id = added.getString("id");
        assertEquals("Madurai", site("PUT", "sites/" + id, "{\"site\": {\"name\": \"Madurai\"}}").getJSONObject("site").getString("name"));
        site("DELETE", "sites/" + id, null);
        assertTrue(site("GET", "sites/" + id, null).getJSONObject("site").getBoolean("deleted"));
    }
}
