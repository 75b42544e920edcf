package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/**
 * The Site job over HTTP on the started server: add (with the default settings), update and delete; a deleted site
 * is only marked deleted, so its GET still answers. A site's settings refer to another site's, never to a referring
 * one; the sites that refer to a site follow it when it comes to refer to another.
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
    void noInactiveSiteInThePortalUserCriteriaOutsideAnMDHSetup() throws Exception {
        JSONObject answer = Http.v3("GET", "sites/associated_with_portal_user_criteria", null, 200);
        assertEquals(0, answer.getJSONObject("associated_with_portal_user_criteria").length(), answer.toString());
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

    private static String site(String name, String referred) throws Exception {
        String settings = "{\"holidays\": {\"mode\": \"custom\"}, \"departments\": {\"mode\": \"custom\"}" + refer(referred) + "}";
        return Http.v3("POST", "sites", new JSONObject("{\"site\": {\"name\": \"" + name + "\", \"settings\": " + settings + "}}"), 200).getJSONObject("site").getString("id");
    }

    /** Technicians, groups and SLA referring to that site, or custom. */
    private static String refer(String site) {
        String mode = site == null ? "{\"mode\": \"custom\"}" : "{\"mode\": \"refer\", \"site\": {\"id\": " + site + "}}";
        return ", \"technicians\": " + mode + ", \"groups\": " + mode + ", \"sla\": " + mode;
    }

    @Test
    void referringSitesFollowTheSiteTheyReferTo() throws Exception {
        String first = site("Refer 44 X", null);
        String parent = site("Refer 44 P", null);
        String child = site("Refer 44 C", parent);
        Http.v3("POST", "sites", new JSONObject("{\"site\": {\"name\": \"Refer 44 D\", \"settings\": {\"holidays\": {\"mode\": \"custom\"},"
                + " \"departments\": {\"mode\": \"custom\"}" + refer(child) + "}}}"), 400); // C refers to P: no chain
        Http.v3("PUT", "sites/" + parent, new JSONObject("{\"site\": {\"settings\": {" + refer(first).substring(2) + "}}}"), 200);
        assertEquals(first, Http.v3("GET", "sites/" + child, null, 200).getJSONObject("site").getJSONObject("settings").getJSONObject("groups").getJSONObject("site").get("id").toString());
    }
}
