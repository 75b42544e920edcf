package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

import standin.DcCloudStandIn;

/**
 * The cloud Endpoint Central integration (the cloud stand-in, over https), added from just behind the licence check
 * with its variables, schedules its inventory sync, run then as its schedule runs it: its expired access token is
 * refreshed at the accounts host (setting sdp.dccloud.accounts.url, the stand-in); a computer's scan becomes an asset;
 * a scan that names no computer has a full scan asked for; a pass whose download fails is logged and passed over.
 */
class DCCloudInventorySyncTaskTest {

    private static JSONObject variable(String name, String value) {
        return new JSONObject().put("name", name).put("value", value);
    }

    @Test
    void inventoryFilesBecomeAssets() throws Exception {
        JSONObject account = new JSONObject().put("access_tokens", new JSONArray().put("tok-9")).put("refresh_tokens", new JSONArray().put("ref-9")).put("x_service", "svc-9");
        DcCloudStandIn cloud = TestDb.dcCloud(account);
        String accounts = System.setProperty("sdp.dccloud.accounts.url", "https://localhost:" + cloud.getPort());
        try {
            JSONArray services = Http.behind("GET", "integrations", null, 200).getJSONArray("integrations");
            for (int i = 0; i < services.length(); i++) { // the cloud integration is one: another's goes first
                if ("Cloud UEM Products".equals(services.getJSONObject(i).getString("name"))) {
                    Http.behind("DELETE", "integrations/" + services.getJSONObject(i).getString("id"), null, 200);
                }
            }
            JSONObject integration = new JSONObject().put("name", "Cloud UEM Products").put("is_enabled", true).put("variables", new JSONArray().put(variable("url", "https://localhost:" + cloud.getPort())).put(variable("access_token", "tok-9"))
                    .put(variable("refresh_token", "ref-9")).put(variable("client_id", "client-9")).put(variable("client_secret", "secret-9")).put(variable("data_center", "EU")));
            assertEquals(6, Http.behind("POST", "integrations", "integration", integration, 200).getJSONObject("integration").getJSONArray("variables").length());
            // loaded as integrated, the inventory sync is scheduled
            assertEquals(3, ((Number) TestDb.value("SELECT \"ADMIN_STATUS\" FROM \"Task_Input\" WHERE \"SCHEDULE_NAME\" = ?", "DCCloudInventorySyncTask")).intValue());
            // the access token expires (the sync then refreshes it at the accounts host) and the inventory waits
            cloud.serve(account.put("access_tokens", new JSONArray()).put("resources", new JSONArray().put(7002))
                    .put("inventory", new JSONArray().put("<Inventory><WORKSTATIONNAME>CLOUD-WS-1</WORKSTATIONNAME><MACHINE_ID>7001</MACHINE_ID></Inventory>")
                            .put("<Inventory><MACHINE_ID>7002</MACHINE_ID></Inventory>")));

            Scheduler.getInstance().runNow("DCCloudInventorySyncTask");

            assertEquals(7001L, ((Number) TestDb.value("SELECT m.\"OTHERAPPID\" FROM \"Resources\" r JOIN \"Resources_OtherAppsMap\" m ON m.\"RESOURCEID\" = r.\"RESOURCEID\" WHERE r.\"RESOURCENAME\" = ? AND m.\"APPNAME\" = ?", "CLOUD-WS-1", "UEM Agent")).longValue());
            assertEquals(7002L, cloud.received().getJSONObject(0).getLong("resourceId"));

            String done = "SELECT COUNT(*) FROM \"ErrorLog\" WHERE \"MESSAGE\" = 'UEM Cloud Inventory Sync Task performed Successfully'";
            long before = ((Number) TestDb.value(done)).longValue();
            cloud.stop();
            Scheduler.getInstance().runNow("DCCloudInventorySyncTask");
            assertEquals(before + 1, ((Number) TestDb.value(done)).longValue());
        } finally {
            System.setProperty("sdp.dccloud.accounts.url", accounts);
            cloud.stop();
        }
    }
}
