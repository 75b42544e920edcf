package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * The servlets that OpManager's probes post their devices to. /servlet/IntegrationRuleServlet keeps the caller's
 * address, then needs the CMDB module, which the licence refuses; input it cannot read is an unknown error, recorded as
 * such. From just behind the check, the first request makes the product's sync settings (to the CMDB, as no device type
 * of it says otherwise), and /servlet/IntegrationRelationshipServlet links the assets of two synced devices.
 */
class IntegrationServletsTest {

    /** POSTs the query to the servlet as a probe of OpManager; gives the answer's response_status. */
    private static JSONObject post(String servlet, String query) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Http.base() + "/servlet/" + servlet + "?" + query).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Referer", "http://localhost:8060");
        conn.setRequestProperty("Prob-Name", "probe1");
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("response_status");
    }

    @Test
    void deviceSyncKeepsTheAddressAndIsRefusedByTheLicence() throws Exception {
        JSONObject status = post("IntegrationRuleServlet", "datafrom=OpManager&url=http%3A%2F%2Flocalhost%3A8060&input_data=%7B%7D");
        assertEquals("apicodes.7001", status.getJSONArray("message").getJSONObject(0).getString("message"));
        assertEquals("http://localhost:8060", TestDb.value("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"CATEGORY\" = 'OPM' AND \"PARAMETER\" = 'url'"));

        long before = ((Number) TestDb.value("SELECT COUNT(*) FROM \"IntegrationUnknownDeviceType\"")).longValue();
        status = post("IntegrationRuleServlet", "datafrom=OpManager&input_data=%7B");
        assertEquals("Unknown error", status.getJSONArray("message").getJSONObject(0).getString("message"));
        assertEquals(before + 1, ((Number) TestDb.value("SELECT COUNT(*) FROM \"IntegrationUnknownDeviceType\"")).longValue());
    }

    @Test
    void aSyncRuleClearsTheFailuresOfItsDeviceTypeOnly() throws Exception {
        Long service = IntegrationUtil.getInstance().getServiceID("OpManager");
        IntegrationDataSyncUtil.getInstance().addUnknowFailureInfo(new JSONObject().put("type", "Router").put("id", "r26"), service); // as the servlet records a failure
        IntegrationDataSyncUtil.getInstance().addUnknowFailureInfo(new JSONObject().put("type", "Switch").put("id", "sw26"), service);
        Http.v3("POST", "integration_sync_rules", new JSONObject("{\"integration_sync_rule\": {\"source_module\": {\"id\": 1}, \"destination_module\": {\"id\": 20},"
                + " \"description\": \"Switches 26\", \"field_mapping\": [{\"source_field\": {\"name\": \"device_name\"}, \"destination_field\": {\"name\": \"name\"}}]}}"), 200);
        String count = "SELECT COUNT(*) FROM \"IntegrationUnknownDeviceType\" WHERE \"DATA\" LIKE ?";
        assertEquals("0 1", TestDb.value(count, "%sw26%") + " " + TestDb.value(count, "%r26%")); // the rule of Switch clears the Switch failure only
    }

    @Test
    void syncSettingsAndDeviceLinksFromBehindTheLicence() throws Exception {
        Long service = IntegrationUtil.getInstance().getServiceID("OpManager");
        ((AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").getDeclaredConstructor().newInstance()).addOPMIntegrationConf(null);
        assertEquals("cmdb false", IntegrationDataSyncUtil.getInstance().getServiceConf(service).get("sync_to") + " "
                + IntegrationDataSyncUtil.getInstance().getServiceConf(service).get("enable_debug_prints"));

        TestDb.exec("INSERT INTO \"IntegrationDeviceLink\" (\"SERVICEID\", \"DEVICEID\", \"RESOURCEID\") VALUES (?, 501, 97011), (?, 502, 97012)", service, service);
        String input = "{\"relationships\":[{\"source_device_id\":\"501\",\"destination_device_id\":\"502\"}]}";
        JSONObject status = post("IntegrationRelationshipServlet", "datafrom=OpManager&input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8));
        assertEquals("success 97011 97012", status.get("status") + " " + status.get("source_instance_id") + " " + status.get("destination_instance_id"));
        assertEquals(97012L, ((Number) TestDb.value("SELECT \"ASSOCIATED_INSTANCE_ID\" FROM \"EntityInstanceAssociation\" WHERE \"INSTANCE_ID\" = 97011")).longValue());
    }
}
