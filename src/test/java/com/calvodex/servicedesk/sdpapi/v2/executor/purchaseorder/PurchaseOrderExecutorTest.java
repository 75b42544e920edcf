/*
 * Inserts purchase order 97005 with request 97006 and vendor 97007, then reads it back through GET
 * /api/v2/purchaseorders/97005. It checks the success status and that all three ids come back in
 * the details.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.purchaseorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/** GET /api/v2/purchaseorders/{id} with list_info gives the purchase order. */
class PurchaseOrderExecutorTest {

    @Test
    void getsThePurchaseOrder() throws Exception {
        TestDb.exec("INSERT INTO \"PurchaseOrder\" (\"PURCHASEORDERID\", \"REQUESTID\", \"VENDORID\") VALUES (97005, 97006, 97007)");
        // An empty list_info object is sent as input_data; Http.call URL-encodes it into the
        // query.
        String[] answer = Http.call("GET", "/api/v2/purchaseorders/97005", "input_data", "{\"list_info\":{}}");
        JSONObject operation = new JSONObject(answer[1]).getJSONObject("operation");
        assertEquals("success", operation.getJSONArray("result").getJSONObject(0).getJSONObject("status").getString("status"));
        JSONObject order = operation.getJSONObject("details").getJSONObject("purchaseorders");
        // Reading each field with get prints its digits whether it is a number or a string, so one
        // assertion checks all three ids.
        assertEquals("97005 97006 97007", order.get("id") + " " + order.get("purchase_request") + " " + order.get("vendor"));
    }
}
