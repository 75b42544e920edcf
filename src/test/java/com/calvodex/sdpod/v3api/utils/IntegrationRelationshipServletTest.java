package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * POST /servlet/IntegrationRelationshipServlet links the assets of two synced OpManager devices (the sync settings
 * made by OpManager's first device sync, from just behind its licence check).
 */
class IntegrationRelationshipServletTest {

    @Test
    void linksTheDevicesAssets() throws Exception {
        Object service = TestDb.value("SELECT \"SERVICEID\" FROM \"ServiceDefinition\" WHERE \"NAME\" = 'OpManager'");
        ((AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").getDeclaredConstructor().newInstance()).addOPMIntegrationConf(null);
        TestDb.exec("INSERT INTO \"IntegrationDeviceLink\" (\"SERVICEID\", \"DEVICEID\", \"RESOURCEID\") VALUES (?, 501, 97011), (?, 502, 97012)", service, service);
        String input = "{\"relationships\":[{\"source_device_id\":\"501\",\"destination_device_id\":\"502\"}]}";
        HttpURLConnection conn = (HttpURLConnection) new URL(Http.base() + "/servlet/IntegrationRelationshipServlet?datafrom=OpManager&input_data="
                + URLEncoder.encode(input, StandardCharsets.UTF_8)).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Referer", "http://localhost:8060");
        conn.setRequestProperty("Prob-Name", "probe1");
        JSONObject status = new JSONObject(new String(conn.getInputStream().readAllBytes())).getJSONObject("response_status");
        assertEquals("success 97011 97012", status.get("status") + " " + status.get("source_instance_id") + " " + status.get("destination_instance_id"));
        assertEquals(97012L, ((Number) TestDb.value("SELECT \"ASSOCIATED_INSTANCE_ID\" FROM \"EntityInstanceAssociation\" WHERE \"INSTANCE_ID\" = 97011")).longValue());
    }
}
