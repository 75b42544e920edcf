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

    @Test
    void regionKeptWhileItHasSites() throws Exception {
        String region = site("POST", "regions", "{\"region\": {\"name\": \"Deccan\"}}").getJSONObject("region").getString("id");
        String other = site("POST", "regions", "{\"region\": {\"name\": \"Coast\"}}").getJSONObject("region").getString("id");
        JSONObject added = site("POST", "sites", "{\"site\": {\"name\": \"Pune\", \"description\": \"Plant\", \"region\": {\"id\": " + region + "}}}").getJSONObject("site");
        assertEquals("Deccan", added.getJSONObject("region").getString("name"));
        String[] refused = Http.call("DELETE", "/api/v3/regions/" + region);
        assertTrue(refused[1].contains("sdp.admin.region.delete.failure.siteerror"), refused[1]);
        site("PUT", "sites/" + added.getString("id"), "{\"site\": {\"region\": {\"id\": " + other + "}}}");
        site("DELETE", "regions/" + region, null);
    }
}
