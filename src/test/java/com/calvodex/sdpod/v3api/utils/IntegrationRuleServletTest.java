package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/**
 * /servlet/IntegrationRuleServlet: an OpManager device sync keeps the caller's address, then needs the CMDB module,
 * which the licence refuses.
 */
class IntegrationRuleServletTest {

    @Test
    void keepsTheAddressAndIsRefusedByTheLicence() throws Exception {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(Http.base()
                + "/servlet/IntegrationRuleServlet?datafrom=OpManager&url=http%3A%2F%2Flocalhost%3A8060&input_data=%7B%7D").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Referer", "http://localhost:8060");
        conn.setRequestProperty("Prob-Name", "probe1");
        JSONObject status = new JSONObject(new String(conn.getInputStream().readAllBytes())).getJSONObject("response_status");
        assertEquals("apicodes.7001", status.getJSONArray("message").getJSONObject(0).getString("message"));
        assertEquals("http://localhost:8060", Http.sql("SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"CATEGORY\" = 'OPM' AND \"PARAMETER\" = 'url'"));
    }
}
