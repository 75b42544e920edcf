package com.calvodex.servicedesk.purchase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** POST /PRApprovalAction.do approves the signed-in approver's approval of a purchase request: the request is approved. */
class PRApprovalActionTest {

    @Test
    void approvesThePurchaseRequest() throws Exception {
        Http.sql("INSERT INTO \"PurchaseRequest\" (\"REQUESTID\", \"TITLE\", \"STATUSID\", \"OWNERID\", \"TECHNICIANID\") VALUES (97020, 'Laptops', 2, 1, 1)");
        Http.sql("INSERT INTO \"ApprovalLevel\" (\"id\", \"level\", \"name\", \"status_id\") VALUES (97021, 1, 'Level 1', 2)");
        Http.sql("INSERT INTO \"PR_ApprovalLevel\" (\"EntityID\", \"LevelID\") VALUES (97020, 97021)");
        Http.sql("INSERT INTO \"ApprovalDetails\" (\"APPROVALID\", \"MODULE\", \"ENTITYID\", \"APPROVERID\", \"STATUSID\", \"approval_level_id\") VALUES (97022, 'purchase_request', 97020, 1, 2, 97021)");
        String[] answer = Http.call("POST", "/PRApprovalAction.do", "operation", "approve", "approval_id", "97022", "id", "97020",
                "description", "Fine", "from", "HOME", "FROM", "approvalsList");
        assertEquals("200 {\"successmessage\":\"\"}", answer[0] + " " + answer[1]);
        assertEquals(3L, ((Number) Http.sql("SELECT \"STATUSID\" FROM \"ApprovalDetails\" WHERE \"APPROVALID\" = 97022")).longValue());
        assertEquals("Approved", Http.sql("SELECT s.\"STATUSNAME\" FROM \"PurchaseRequest\" r JOIN \"POStatus\" s ON s.\"STATUSID\" = r.\"STATUSID\" WHERE r.\"REQUESTID\" = 97020"));
    }
}
