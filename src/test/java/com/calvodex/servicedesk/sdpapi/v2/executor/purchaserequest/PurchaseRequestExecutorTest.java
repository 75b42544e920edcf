package com.calvodex.servicedesk.sdpapi.v2.executor.purchaserequest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** POST /api/v2/purchaserequests adds a purchase request. */
class PurchaseRequestExecutorTest {

    @Test
    void addsAPurchaseRequest() throws Exception {
        String[] answer = Http.call("POST", "/api/v2/purchaserequests", "input_data", "{\"purchaserequests\":{\"title\":\"Monitors 97030\"}}");
        JSONObject result = new JSONObject(answer[1]).getJSONObject("operation").getJSONArray("result").getJSONObject(0);
        assertEquals("success", result.getJSONObject("status").getString("status"), answer[1]);
        assertEquals("Monitors 97030", Http.sql("SELECT \"TITLE\" FROM \"PurchaseRequest\" WHERE \"REQUESTID\" = ?", Long.valueOf(result.getString("id"))));
    }
}
