package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * /servlet/IntegrationRuleServlet: an OpManager device sync keeps the caller's address, then needs the CMDB module,
 * which the licence refuses; input it cannot read is an unknown error, recorded as such. From just behind the check,
 * the first request of a product makes its sync settings (to the CMDB, as no device type of it says otherwise).
 */
class IntegrationRuleServletTest {

    private static JSONObject sync(String query) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Http.base() + "/servlet/IntegrationRuleServlet?" + query).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Referer", "http://localhost:8060");
        conn.setRequestProperty("Prob-Name", "probe1");
        return new JSONObject(new String(conn.getInputStream().readAllBytes())).getJSONObject("response_status");
    }

    @Test
    void keepsTheAddressAndIsRefusedByTheLicence() throws Exception {
        JSONObject status = sync("datafrom=OpManager&url=http%3A%2F%2Flocalhost%3A8060&input_data=%7B%7D");
        assertEquals("apicodes.7001", status.getJSONArray("message").getJSONObject(0).getString("message"));
        assertEquals("http://localhost:8060", TestDb.value("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"CATEGORY\" = 'OPM' AND \"PARAMETER\" = 'url'"));
    }

    @Test
    void unreadableInputIsAnUnknownError() throws Exception {
        long before = ((Number) TestDb.value("SELECT COUNT(*) FROM \"IntegrationUnknownDeviceType\"")).longValue();
        JSONObject status = sync("datafrom=OpManager&input_data=%7B");
        assertEquals("Unknown error", status.getJSONArray("message").getJSONObject(0).getString("message"));
        assertEquals(before + 1, ((Number) TestDb.value("SELECT COUNT(*) FROM \"IntegrationUnknownDeviceType\"")).longValue());
    }

    @Test
    void firstRequestMakesTheSyncSettingsFromBehindTheLicence() throws Exception {
        Http.base();
        Long service = IntegrationUtil.getInstance().getServiceID("Applications Manager");
        AeSdpBridgeInterface bridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").getDeclaredConstructor().newInstance();
        bridge.addAPMIntegrationConf(null);
        assertEquals("cmdb false", IntegrationDataSyncUtil.getInstance().getServiceConf(service).get("sync_to") + " " + IntegrationDataSyncUtil.getInstance().getServiceConf(service).get("enable_debug_prints"));
    }
}
