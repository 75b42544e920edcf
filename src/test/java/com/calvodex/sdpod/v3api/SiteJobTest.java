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

    @Test
    void addUpdateDelete() throws Exception {
        JSONObject added = Http.v3("POST", "sites", new JSONObject("{\"site\": {\"name\": \"Chennai\"}}"), 200).getJSONObject("site");
        assertEquals("refer", added.getJSONObject("settings").getJSONObject("groups").getString("mode"));
        String id = added.getString("id");
        assertEquals("Madurai", Http.v3("PUT", "sites/" + id, new JSONObject("{\"site\": {\"name\": \"Madurai\"}}"), 200).getJSONObject("site").getString("name"));
        Http.v3("DELETE", "sites/" + id, null, 200);
        assertTrue(Http.v3("GET", "sites/" + id, null, 200).getJSONObject("site").getBoolean("deleted"));
    }

    @Test
    void regionKeptWhileItHasSites() throws Exception {
        String region = Http.v3("POST", "regions", new JSONObject("{\"region\": {\"name\": \"Deccan\"}}"), 200).getJSONObject("region").getString("id");
        String other = Http.v3("POST", "regions", new JSONObject("{\"region\": {\"name\": \"Coast\"}}"), 200).getJSONObject("region").getString("id");
        JSONObject added = Http.v3("POST", "sites", new JSONObject("{\"site\": {\"name\": \"Pune\", \"description\": \"Plant\", \"region\": {\"id\": " + region + "}}}"), 200).getJSONObject("site");
        assertEquals("Deccan", added.getJSONObject("region").getString("name"));
        String[] refused = Http.call("DELETE", "/api/v3/regions/" + region);
        assertTrue(refused[1].contains("sdp.admin.region.delete.failure.siteerror"), refused[1]);
        Http.v3("PUT", "sites/" + added.getString("id"), new JSONObject("{\"site\": {\"region\": {\"id\": " + other + "}}}"), 200);
        Http.v3("DELETE", "regions/" + region, null, 200);
    }
}
