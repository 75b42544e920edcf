/*
 * sentRequest builds a purchase request through /api/v3 with one level, one approval by user 1 and
 * a sent notification, and returns the request id and approval id. The test builds two such
 * requests and decides them through form posts: it approves one at /PRApprovalAction.do and
 * rejects the other at /PRApproval, with the same parameters. Each answer must be an empty
 * successmessage, and status reads the request's STATUSNAME through a join with POStatus to
 * confirm the decision.
 */
package com.calvodex.servicedesk.purchase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * POST /PRApprovalAction.do (and the approval mail's /PRApproval link) records the signed-in approver's decision on his
 * approval of a purchase request sent for approval: approved, the request is approved; rejected, it is rejected.
 */
class PRApprovalActionTest {

    /** A purchase request with one approval of the administrator, sent for approval; gives {request id, approval id}. */
    private static String[] sentRequest(String title) throws Exception {
        // Collects each call's HTTP status, which is not checked; each step reads the id of what
        // it created from the response.
        int[] status = new int[1];
        String id = Http.v3("POST", "purchase_requests", new JSONObject().put("purchase_request", new JSONObject().put("title", title)), status)
                .getJSONObject("purchase_request").getString("id");
        String level = Http.v3("POST", "purchase_requests/" + id + "/approval_levels", new JSONObject().put("approval_level", new JSONObject().put("name", "Level 1")), status)
                .getJSONObject("approval_level").getString("id");
        String approvals = "purchase_requests/" + id + "/approval_levels/" + level + "/approvals";
        String approval = Http.v3("POST", approvals, new JSONObject().put("approval", new JSONObject().put("approver", new JSONObject().put("id", 1))), status)
                .getJSONObject("approval").getString("id");
        // The description is just $Link, so the mail carries the approval link.
        Http.v3("PUT", approvals + "/send_notification", new JSONObject().put("approval", new JSONObject().put("notification",
                new JSONObject().put("title", title).put("description", "$Link"))), status);
        return new String[]{id, approval};
    }

    private static String status(String id) throws Exception {
        return (String) TestDb.value("SELECT s.\"STATUSNAME\" FROM \"PurchaseRequest\" r JOIN \"POStatus\" s ON s.\"STATUSID\" = r.\"STATUSID\" WHERE r.\"REQUESTID\" = ?", Long.valueOf(id));
    }

    @Test
    void approvesAndRejectsThePurchaseRequest() throws Exception {
        String[] approved = sentRequest("Laptops 97020");
        // A lower-case from and an upper-case FROM are sent as two separate parameters with
        // different values.
        String[] answer = Http.call("POST", "/PRApprovalAction.do", "operation", "approve", "approval_id", approved[1], "id", approved[0],
                "description", "Fine", "from", "HOME", "FROM", "approvalsList");
        assertEquals("200 {\"successmessage\":\"\"}", answer[0] + " " + answer[1]);
        // The approval row's STATUSID must become 3 after approving; the rejection is checked only
        // through the request's status.
        assertEquals(3L, ((Number) TestDb.value("SELECT \"STATUSID\" FROM \"ApprovalDetails\" WHERE \"APPROVALID\" = ?", Long.valueOf(approved[1]))).longValue());
        assertEquals("Approved", status(approved[0]));
        String[] rejected = sentRequest("Phones 97020");
        answer = Http.call("POST", "/PRApproval", "operation", "reject", "approval_id", rejected[1], "id", rejected[0],
                "description", "Not now", "from", "HOME", "FROM", "approvalsList");
        assertEquals("200 {\"successmessage\":\"\"}", answer[0] + " " + answer[1]);
        assertEquals("Rejected", status(rejected[0]));
    }
}
