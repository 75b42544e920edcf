/*
 * Adds a purchase request titled "Scanners 97031" over POST and confirms the TITLE column holds
 * it. It then posts one approval level for the new id and checks that a sent mail carries the
 * approval link. Finally it reads the request back over GET and checks its title and status name.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.purchaserequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/** POST /api/v2/purchaserequests adds a purchase request; its approval_details are sent for approval; GET answers the request. */
class PurchaseRequestExecutorTest {

    @Test
    void addsSendsAndAnswersThePurchaseRequest() throws Exception {
        // Only a title is given; the new request's id is taken from the answer.
        String[] answer = Http.call("POST", "/api/v2/purchaserequests", "input_data", "{\"purchaserequests\":{\"title\":\"Scanners 97031\"}}");
        JSONObject result = new JSONObject(answer[1]).getJSONObject("operation").getJSONArray("result").getJSONObject(0);
        // The raw body is the failure message, so a refused request shows the server's own error.
        assertEquals("success", result.getJSONObject("status").getString("status"), answer[1]);
        String id = result.getString("id");
        // The id comes back as a string and is turned into a Long to bind against REQUESTID.
        assertEquals("Scanners 97031", TestDb.value("SELECT \"TITLE\" FROM \"PurchaseRequest\" WHERE \"REQUESTID\" = ?", Long.valueOf(id)));
        answer = Http.call("POST", "/api/v2/purchaserequests/" + id + "/approval_details", "input_data",
                "{\"purchaserequests\":{\"approval_details\":[{\"level\":1,\"approver\":{\"id\":1}}]}}");
        assertTrue(answer[1].contains("\"success\""), answer[1]);
        // The '&' after the id keeps, say, id 12 from matching a link for id 123.
        assertTrue(TestDb.mails().stream().anyMatch(mail -> mail.contains("/PRApproval?id=" + id + "&")));
        answer = Http.call("GET", "/api/v2/purchaserequests/" + id);
        JSONObject request = new JSONObject(answer[1]).getJSONObject("operation").getJSONObject("details").getJSONObject("purchaserequests");
        // Once approval details are sent, the request's status name reads "Pending Approval".
        assertEquals("Scanners 97031 Pending Approval", request.getString("title") + " " + request.getJSONObject("request_status").getString("name"));
    }
}
