package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/**
 * The ApprovalClarification job over HTTP on the started server: the approver of a purchase request's
 * approval asks a clarification on it (.../approvals/{id}/clarifications), which the purchase
 * module's approval handler (PRApprovalHandler) refuses, as it refuses every clarification.
 */
class ApprovalClarificationTest {

    @Test
    void clarificationOnApproval() throws Exception {
        int[] status = new int[1];
        String approvals = "purchase_requests/1/approval_levels/1/approvals";
        JSONObject approval = Http.v3("POST", approvals, new JSONObject().put("approval", new JSONObject().put("approver", new JSONObject().put("id", 1))), status);
        String clarifications = approvals + "/" + approval.getJSONObject("approval").get("id") + "/clarifications";
        JSONObject clarification = new JSONObject().put("content", "Which vendor?").put("users", new JSONArray().put(new JSONObject().put("id", 1)));
        JSONObject refused = Http.v3("POST", clarifications, new JSONObject().put("approval_clarification", clarification), status);
        assertEquals("api.validation.unauthorised", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
        Http.v3("DELETE", approvals + "/" + approval.getJSONObject("approval").get("id"), null, status); // the level takes approver 1 once
        assertEquals(200, status[0]);
    }
}
