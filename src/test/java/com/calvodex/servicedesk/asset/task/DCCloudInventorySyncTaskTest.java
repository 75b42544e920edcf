package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

import standin.DcCloudStandIn;

/**
 * The cloud Endpoint Central integration's inventory sync, scheduled by the integration added from just behind the licence check
 * and run as its schedule runs it against the cloud stand-in (https, its certificate trusted through the JDK's trust store
 * settings): a computer's scan becomes an asset; a scan that names no computer has a full scan asked for; a download that
 * fails is logged as a problem, not as done.
 */
class DCCloudInventorySyncTaskTest {

    private static JSONObject variable(String name, String value) {
        return new JSONObject().put("name", name).put("value", value);
    }

    @Test
    void inventoryFilesBecomeAssets() throws Exception {
        DcCloudStandIn cloud = DcCloudStandIn.start(0).serve(new JSONObject().put("access_tokens", new JSONArray().put("tok-1")).put("x_service", "svc-9")
                .put("inventory", new JSONArray().put("<Inventory><WORKSTATIONNAME>CLOUD-WS-1</WORKSTATIONNAME><MACHINE_ID>7001</MACHINE_ID></Inventory>")
                        .put("<Inventory><MACHINE_ID>7002</MACHINE_ID></Inventory>"))
                .put("resources", new JSONArray().put(7002)));
        System.setProperty("javax.net.ssl.trustStore", DcCloudStandIn.keyStore());
        System.setProperty("javax.net.ssl.trustStorePassword", DcCloudStandIn.keyStorePassword());
        try {
            int[] status = new int[1];
            JSONArray services = Http.behind("GET", "integrations", null, status).getJSONArray("integrations");
            for (int i = 0; i < services.length(); i++) { // the cloud integration is one
                if ("Cloud UEM Products".equals(services.getJSONObject(i).getString("name"))) {
                    Http.behind("DELETE", "integrations/" + services.getJSONObject(i).getString("id"), null, status);
                }
            }
            JSONObject integration = new JSONObject().put("name", "Cloud UEM Products").put("is_enabled", true).put("variables", new JSONArray()
                    .put(variable("url", "https://localhost:" + cloud.getPort())).put(variable("access_token", "tok-1")).put(variable("data_center", "US")));
            Http.behind("POST", "integrations", new JSONObject().put("integration", integration), status);
            assertEquals(200, status[0]);

            Scheduler.getInstance().runNow("DCCloudInventorySyncTask");

            assertEquals(7001L, ((Number) TestDb.value("SELECT m.\"OTHERAPPID\" FROM \"Resources\" r JOIN \"Resources_OtherAppsMap\" m ON m.\"RESOURCEID\" = r.\"RESOURCEID\" WHERE r.\"RESOURCENAME\" = ? AND m.\"APPNAME\" = ?", "CLOUD-WS-1", "UEM Agent")).longValue());
            assertEquals(7002L, cloud.received().getJSONObject(0).getLong("resourceId"));

            cloud.stop();
            Scheduler.getInstance().runNow("DCCloudInventorySyncTask");
            assertNotNull(TestDb.value("SELECT \"ERRORLOGID\" FROM \"ErrorLog\" WHERE \"MESSAGE\" = 'Problem while perform UEM Cloud Inventory Sync Task'"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            cloud.stop();
        }
    }
}
