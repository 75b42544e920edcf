package com.calvodex.sdpod.v3api.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.asset.dc.DCCloudAPIChannel;
import com.calvodex.servicedesk.server.Http;

import standin.DcCloudStandIn;

/**
 * Integrations with their variables: an app integration of the product family gets its default variables stored; the
 * Endpoint Central one (UEM Products) has its token tested at its server (the cloud stand-in) before it is stored; an
 * integration's boolean variable takes only a boolean (from just behind the licence check); an encrypted one is kept
 * and never shows its value.
 */
class IntegrationVariablesTest {

    static JSONObject variable(String name, String value) {
        return new JSONObject().put("name", name).put("value", value);
    }

    @Test
    void appIntegrationGetsDefaultVariables() throws Exception {
        JSONObject input = new JSONObject().put("app_integration", new JSONObject().put("name", "PAM360").put("variables", new JSONArray().put(variable("url", "https://pam.localhost"))));
        long id = Http.v3("POST", "app_integrations", input, 200).getJSONObject("app_integration").getLong("id");
        assertNotNull(TestDb.value("SELECT \"VALUE\" FROM \"GlobalVariable\" WHERE \"GROUPID\" = ? AND \"VARIABLEKEY\" = 'appKey'", id));
        assertEquals("https://pam.localhost", TestDb.value("SELECT \"VALUE\" FROM \"GlobalVariable\" WHERE \"GROUPID\" = ? AND \"VARIABLEKEY\" = 'url'", id));
        assertNotNull(TestDb.value("SELECT \"VALUE\" FROM \"GlobalVariable\" WHERE \"GROUPID\" = ? AND \"VARIABLEKEY\" = 'hostedDomain'", id));
    }

    @Test
    void uemAppIntegrationTestsItsToken() throws Exception {
        DcCloudStandIn cloud = TestDb.dcCloud(new JSONObject().put("access_tokens", new JSONArray().put("tok-1414")));
        try {
            String integration = "{\"app_integration\": {\"name\": \"UEM Products\", \"variables\": [{\"name\": \"access_token\", \"value\": \"%s\"},"
                    + " {\"name\": \"url\", \"value\": \"https://localhost:" + cloud.getPort() + "\"}]}}";
            Http.v3("POST", "app_integrations", new JSONObject(String.format(integration, "forged")), 400);
            String id = Http.v3("POST", "app_integrations", new JSONObject(String.format(integration, "tok-1414")), 200).getJSONObject("app_integration").getString("id");
            Http.v3("DELETE", "app_integrations/" + id, null, 200);
        } finally {
            cloud.stop();
        }
    }

    @Test
    void integrationVariableUpdatedByIdAndItsHistoryListed() throws Exception {
        JSONObject input = new JSONObject().put("integration", new JSONObject().put("name", "JIRA").put("variables", new JSONArray().put(variable("url", "https://jira.localhost"))));
        Http.v3("POST", "integrations", input, 403);
        JSONObject added = Http.behind("POST", "integrations", input, 200).getJSONObject("integration");
        String id = added.getString("id");
        JSONObject url = variable("url", "https://jira2.localhost").put("id", added.getJSONArray("variables").getJSONObject(0).getString("id"));
        JSONObject updated = Http.behind("PUT", "integrations/" + id, "integration", new JSONObject().put("variables", new JSONArray().put(url)), 200).getJSONObject("integration");
        assertEquals("https://jira2.localhost", updated.getJSONArray("variables").getJSONObject(0).getString("value"));
        assertEquals("add", Http.behind("GET", "integrations/" + id + "/history", null, 200).getJSONArray("history").getJSONObject(0).getString("operation"));
    }

    @Test
    void integrationVariableListedByItsName() throws Exception {
        JSONObject input = new JSONObject().put("integration", new JSONObject().put("name", "Telephony").put("variables", new JSONArray().put(variable("url", "https://tel.localhost"))));
        String id = Http.behind("POST", "integrations", input, 200).getJSONObject("integration").getJSONArray("variables").getJSONObject(0).getString("id");
        assertEquals("url", Http.v3("GET", "global_variables/" + id, null, 200).getJSONObject("global_variable").getString("name"));
    }

    @Test
    void cloudConfigurationLoadsAfterAnAppIntegrationEdit() throws Exception {
        DcCloudStandIn cloud = TestDb.dcCloud(new JSONObject().put("access_tokens", new JSONArray().put("tok-25")));
        try {
            for (Object service : Http.behind("GET", "integrations", null, 200).getJSONArray("integrations")) { // the cloud integration is one
                if ("Cloud UEM Products".equals(((JSONObject) service).getString("name"))) {
                    Http.behind("DELETE", "integrations/" + ((JSONObject) service).getString("id"), null, 200);
                }
            }
            String url = "https://localhost:" + cloud.getPort();
            JSONObject input = new JSONObject().put("name", "Cloud UEM Products").put("variables", new JSONArray().put(variable("access_token", "tok-25")).put(variable("url", url)).put(variable("data_center", "US")));
            JSONObject added = Http.behind("POST", "integrations", "integration", input, 200).getJSONObject("integration");
            JSONArray edited = new JSONArray();
            for (Object v : added.getJSONArray("variables")) {
                JSONObject old = (JSONObject) v;
                edited.put(variable(old.getString("name"), "data_center".equals(old.getString("name")) ? "EU" : old.getString("value")).put("id", old.get("id")));
            }
            Http.v3("PUT", "app_integrations/" + added.get("id"), new JSONObject().put("app_integration", input.put("variables", edited)), 200);
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId()); // the channel of the portal
            DCCloudAPIChannel.getInstance().loadDCCloudConfiguration();
            assertEquals(url, DCCloudAPIChannel.getAppUrl());
            Http.behind("DELETE", "integrations/deletevariables?service_id=" + added.get("id"), null, 200); // the service's variables, by their ids
            assertEquals(0L, TestDb.value("SELECT COUNT(*) FROM \"GlobalVariable\" WHERE \"GROUPID\" = ?", added.get("id")));
        } finally {
            cloud.stop();
        }
    }

    @Test
    void booleanVariableTakesABoolean() throws Exception {
        JSONObject input = new JSONObject().put("integration", new JSONObject().put("name", "msCalendar").put("variables", new JSONArray().put(variable("flag", "maybe").put("type", "boolean"))));
        Http.behind("POST", "integrations", input, 400);
    }

    @Test
    void encryptedBooleanVariableKeptWithItsValueHidden() throws Exception {
        JSONObject input = new JSONObject().put("app_integration", new JSONObject().put("name", "Key Manager Plus")
                .put("variables", new JSONArray().put(variable("secure", "true").put("type", "boolean").put("is_encrypted", true))));
        for (Object v : Http.v3("POST", "app_integrations", input, 200).getJSONObject("app_integration").getJSONArray("variables")) {
            if ("secure".equals(((JSONObject) v).getString("name"))) {
                assertFalse(Http.v3("GET", "variables/" + ((JSONObject) v).getString("id"), null, 200).getJSONObject("variable").has("value"));
            }
        }
    }
}
