package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.dc.DCCloudAPIChannel;
import com.calvodex.servicedesk.server.Http;

import standin.DcCloudStandIn;

/**
 * The cloud Endpoint Central integration's inventory sync, run by the task engine against the cloud stand-in (https,
 * its certificate trusted through the JDK's trust store settings): a computer's scan becomes an asset; a scan that
 * names no computer has a full scan asked for.
 */
class DCCloudInventorySyncTaskTest {

    @Test
    void inventoryFilesBecomeAssets() throws Exception {
        DcCloudStandIn cloud = DcCloudStandIn.start(0).serve(new JSONObject().put("access_tokens", new JSONArray().put("tok-1")).put("x_service", "svc-9")
                .put("inventory", new JSONArray().put("<Inventory><WORKSTATIONNAME>CLOUD-WS-1</WORKSTATIONNAME><MACHINE_ID>7001</MACHINE_ID></Inventory>")
                        .put("<Inventory><MACHINE_ID>7002</MACHINE_ID></Inventory>"))
                .put("resources", new JSONArray().put(7002)));
        System.setProperty("javax.net.ssl.trustStore", DcCloudStandIn.keyStore());
        System.setProperty("javax.net.ssl.trustStorePassword", DcCloudStandIn.keyStorePassword());
        try {
            Http.sql("INSERT INTO \"ServiceDefinition\" (\"SERVICEID\", \"NAME\") VALUES (?, ?)", 9301L, "Cloud UEM Products");
            String[][] variables = {{"url", "https://localhost:" + cloud.getPort()}, {"access_token", "tok-1"}, {"data_center", "US"}};
            for (String[] variable : variables) {
                Http.sql("INSERT INTO \"GlobalVariable\" (\"MODULE\", \"GROUPID\", \"NAME\", \"VALUE\", \"TYPE\", \"IS_ENCRYPTED\") VALUES ('integration', ?, ?, ?, 'string', FALSE)", 9301L, variable[0], variable[1]);
            }
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            DCCloudAPIChannel.getInstance().loadDCCloudConfiguration();
            MDHThreadLocal.removeHelpdesk();

            Scheduler.getInstance().runNow("DCCloudInventorySyncTask");

            assertEquals(7001L, ((Number) Http.sql("SELECT m.\"OTHERAPPID\" FROM \"Resources\" r JOIN \"Resources_OtherAppsMap\" m ON m.\"RESOURCEID\" = r.\"RESOURCEID\" WHERE r.\"RESOURCENAME\" = ? AND m.\"APPNAME\" = ?", "CLOUD-WS-1", "UEM Agent")).longValue());
            assertEquals(7002L, cloud.received().getJSONObject(0).getLong("resourceId"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            cloud.stop();
        }
    }
}
