package com.calvodex.sdpod.v3api.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

import standin.DcCloudStandIn;

/**
 * Integrations with their variables: the cloud Endpoint Central integration, added from just behind the licence check
 * with its variables, loads its configuration from them (the cloud stand-in accepts the token) and schedules its
 * inventory sync; an app integration of the product family gets its default variables stored.
 */
class IntegrationVariablesTest {

    static JSONObject variable(String name, String value) {
        return new JSONObject().put("name", name).put("value", value);
    }

    @Test
    void cloudIntegrationLoadsItsVariables() throws Exception {
        DcCloudStandIn cloud = DcCloudStandIn.start(0).serve(new JSONObject().put("access_tokens", new JSONArray().put("tok-7")).put("x_service", "svc-7"));
        System.setProperty("javax.net.ssl.trustStore", DcCloudStandIn.keyStore());
        System.setProperty("javax.net.ssl.trustStorePassword", DcCloudStandIn.keyStorePassword());
        try {
            int[] status = new int[1];
            JSONArray services = Http.behind("GET", "integrations", null, status).getJSONArray("integrations");
            for (int i = 0; i < services.length(); i++) { // the cloud integration is one: another's goes first
                if ("Cloud UEM Products".equals(services.getJSONObject(i).getString("name"))) {
                    Http.behind("DELETE", "integrations/" + services.getJSONObject(i).getString("id"), null, status);
                }
            }
            JSONObject input = new JSONObject().put("integration", new JSONObject().put("name", "Cloud UEM Products").put("is_enabled", true));
            Http.v3("POST", "integrations", input, status);
            assertEquals(403, status[0]);
            input.getJSONObject("integration").put("variables", new JSONArray().put(variable("url", "https://localhost:" + cloud.getPort()))
                    .put(variable("access_token", "tok-7")).put(variable("data_center", "US")));
            JSONObject added = Http.behind("POST", "integrations", input, status).getJSONObject("integration");
            assertEquals(200, status[0], added.toString());
            assertEquals(3, added.getJSONArray("variables").length());
            // loaded as integrated (the stand-in took the token), the inventory sync is scheduled
            assertEquals(3, ((Number) TestDb.value("SELECT \"ADMIN_STATUS\" FROM \"Task_Input\" WHERE \"SCHEDULE_NAME\" = ?", "DCCloudInventorySyncTask")).intValue());
            Http.behind("DELETE", "integrations/" + added.getString("id"), null, status);
            input = new JSONObject().put("integration", new JSONObject().put("name", "msCalendar").put("variables", new JSONArray().put(variable("flag", "maybe").put("type", "boolean"))));
            Http.behind("POST", "integrations", input, status);
            assertEquals(400, status[0]); // a boolean variable of another value
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            cloud.stop();
        }
    }

    @Test
    void appIntegrationGetsDefaultVariables() throws Exception {
        int[] status = new int[1];
        JSONObject input = new JSONObject().put("app_integration", new JSONObject().put("name", "PAM360").put("variables", new JSONArray().put(variable("url", "https://pam.localhost"))));
        JSONObject added = Http.v3("POST", "app_integrations", input, status).getJSONObject("app_integration");
        assertEquals(200, status[0], added.toString());
        assertNotNull(TestDb.value("SELECT \"VALUE\" FROM \"GlobalVariable\" WHERE \"GROUPID\" = ? AND \"NAME\" = 'appKey'", added.getLong("id")));
        assertEquals("https://pam.localhost", TestDb.value("SELECT \"VALUE\" FROM \"GlobalVariable\" WHERE \"GROUPID\" = ? AND \"NAME\" = 'url'", added.getLong("id")));
        assertNotNull(TestDb.value("SELECT \"VALUE\" FROM \"GlobalVariable\" WHERE \"GROUPID\" = ? AND \"NAME\" = 'hostedDomain'", added.getLong("id")));
    }
}
