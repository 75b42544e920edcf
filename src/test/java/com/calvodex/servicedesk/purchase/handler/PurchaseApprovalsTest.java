package com.calvodex.servicedesk.purchase.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * The approvals of purchase requests and orders over /api/v3 (their module handlers PRApprovalHandler and
 * PurchaseApprovalHandler under ApprovalEntityHandler, the work done by ApprovalListener): approvers added on levels are
 * sent for approval by mail with the /PRApproval link, approved or rejected, and the record's status follows; each
 * action's check refuses a user without the right; a backup approver takes over pending approvals.
 */
class PurchaseApprovalsTest {

    private static final JSONObject SEND = new JSONObject().put("approval", new JSONObject().put("notification",
            new JSONObject().put("title", "Approval wanted").put("description", "Dear $ApproverName, please look at $Link")));

    @BeforeAll
    static void users() throws Exception {
        for (Object[] user : new Object[][]{{97181, "buyer97181"}, {97182, "approver97182"}, {97183, "backup97183"}}) {
            TestDb.exec("INSERT INTO \"AaaUser\" (\"USER_ID\", \"FIRST_NAME\") VALUES (?, ?)", user[0], user[1]);
            TestDb.exec("INSERT INTO \"AaaLogin\" (\"LOGIN_ID\", \"NAME\", \"DOMAINNAME\", \"USER_ID\") VALUES (?, ?, '-', ?)", user[0], user[1], user[0]);
            TestDb.exec("INSERT INTO \"AaaAccount\" (\"ACCOUNT_ID\", \"LOGIN_ID\", \"SERVICE_ID\") VALUES (?, ?, 1)", user[0], user[0]);
            TestDb.exec("INSERT INTO \"AaaContactInfo\" (\"CONTACTINFO_ID\", \"EMAILID\") VALUES (?, ?)", user[0], user[1] + "@localhost");
            TestDb.exec("INSERT INTO \"AaaUserContactInfo\" (\"USER_ID\", \"CONTACTINFO_ID\") VALUES (?, ?)", user[0], user[0]);
            TestDb.exec("INSERT INTO \"SDUser\" (\"USERID\", \"STATUS\") VALUES (?, 'ACTIVE')", user[0]);
        }
    }

    /** The status of the v3 call (PUT with the input) as the user of that login. */
    private static String as(String login, String path, JSONObject input) throws Exception {
        return Http.callAs(login, "PUT", "/api/v3/" + path, "input_data", input.toString())[0];
    }

    /** A level of the record with an approval of the approver; gives the path of its approvals. */
    private static String level(String record, String name, long approverId) throws Exception {
        String approvals = record + "/approval_levels/" + Http.add(record + "/approval_levels", "approval_level", new JSONObject().put("name", name)) + "/approvals";
        Http.add(approvals, "approval", new JSONObject().put("approver", new JSONObject().put("id", approverId)));
        return approvals;
    }

    private static String firstApproval(String approvals) throws Exception {
        return Http.v3("GET", approvals, null, new int[1]).getJSONArray("approvals").getJSONObject(0).getString("id");
    }

    private static String statusOf(String record, String entity) throws Exception {
        return Http.v3("GET", record, null, new int[1]).getJSONObject(entity).getJSONObject("status").getString("name");
    }

    @Test
    void requestsAreSentApprovedAndRejected() throws Exception {
        int[] status = new int[1];
        String first = "purchase_requests/" + Http.add("purchase_requests", "purchase_request", new JSONObject().put("title", "Docks 97180"));
        String level1 = level(first, "Team lead", 1);
        String level2 = level(first, "Finance", 1);
        Http.v3("PUT", level1 + "/send_notification", SEND, status);
        assertEquals("Pending Approval", statusOf(first, "purchase_request"));
        String id = first.substring(first.lastIndexOf('/') + 1);
        String mail = TestDb.mails().stream().filter(m -> m.contains("/PRApproval?id=" + id + "&")).findFirst().orElseThrow();
        String link = mail.substring(mail.indexOf("/PRApproval?"), mail.indexOf('\'', mail.indexOf("/PRApproval?")));
        String[] page = Http.call("GET", link.replace("&amp;", "&"));
        assertTrue(page[1].contains("\"title\":\"Docks 97180\""), page[0] + " " + page[1]);

        JSONObject approved = Http.v3("PUT", level1 + "/" + firstApproval(level1) + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Fine")), status);
        assertEquals("Approved", approved.getJSONObject("approval").getJSONObject("status").getString("name"));
        assertEquals("Pending Approval", statusOf(level2.substring(0, level2.length() - "/approvals".length()), "approval_level"), "the next level is sent");
        String[] ids = level2.split("/");
        JSONObject bulk = new JSONObject().put("module", "purchase").put("comments", "Fine too").put("approval", new JSONArray().put(new JSONObject()
                .put("parent_module", "purchase_request").put("module_id", ids[1]).put("approval_level_id", ids[3]).put("id", firstApproval(level2)).put("portal_id", 1)));
        Http.v3("PUT", "approvals/approve", bulk, status);
        assertEquals("Approved", statusOf(first, "purchase_request"));

        String second = "purchase_requests/" + Http.add("purchase_requests", "purchase_request", new JSONObject().put("title", "Chairs 97180"));
        String approvals = level(second, "Team lead", 1);
        Http.v3("PUT", approvals + "/send_notification", SEND, status);
        String reject = approvals + "/" + firstApproval(approvals) + "/reject";
        JSONObject refused = Http.v3("PUT", reject, new JSONObject().put("approval", new JSONObject()), status);
        assertEquals("sdp.changedetails.comments.emptyalert", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
        Http.v3("PUT", reject, new JSONObject().put("approval", new JSONObject().put("comments", "Too dear")), status);
        assertEquals("Rejected", statusOf(second, "purchase_request"));
    }

    @Test
    void aNewApprovalWaitsToBeSent() throws Exception {
        String request = "purchase_requests/" + Http.add("purchase_requests", "purchase_request", new JSONObject().put("title", "Pens 97180"));
        String approvals = level(request, "Team lead", 97182);
        String approval = approvals + "/" + firstApproval(approvals);
        assertEquals("To be sent", Http.v3("GET", approval, null, 200).getJSONObject("approval").getJSONObject("status").getString("name"));
        assertEquals("403", as("approver97182", approval + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Early"))));
    }

    @Test
    void orderIsSentAndApproved() throws Exception {
        int[] status = new int[1];
        String order = "purchase_orders/" + Http.add("purchase_orders", "purchase_order", new JSONObject().put("vendor", 1));
        String approvals = level(order, "Purchase", 1);
        Http.v3("PUT", approvals + "/send_notification", SEND, status);
        assertEquals("Pending Approval", statusOf(order, "purchase_order"));
        Http.v3("PUT", approvals + "/" + firstApproval(approvals) + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "Ok")), status);
        assertEquals("Approved", statusOf(order, "purchase_order"));
    }

    @Test
    void myPendingApprovalsCountedInTheTotal() throws Exception {
        int[] status = new int[1];
        String request = "purchase_requests/" + Http.add("purchase_requests", "purchase_request", new JSONObject().put("title", "Shelves 97180"));
        Http.v3("PUT", level(request, "Team lead", 1) + "/send_notification", SEND, status);
        JSONObject mine = Http.v3("GET", "approvals", new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("get_total_count", true)), status);
        assertEquals(mine.getJSONArray("approvals").length(), mine.getJSONObject("list_info").getInt("total_count"), mine.toString());
    }

    @Test
    void aLevelIsFoundOnlyUnderItsOwnRecord() throws Exception {
        String order = "purchase_orders/" + Http.add("purchase_orders", "purchase_order", new JSONObject().put("vendor", 1));
        String level = level("purchase_requests/" + Http.add("purchase_requests", "purchase_request", new JSONObject().put("title", "Pens 97180")), "Own", 1).replace("/approvals", "");
        assertEquals("Own", Http.v3("GET", level, null, 200).getJSONObject("approval_level").getString("name"));
        String elsewhere = order + level.substring(level.indexOf("/approval_levels/"));
        Http.v3("GET", elsewhere, null, 404);
        JSONObject refused = Http.v3("POST", elsewhere + "/approvals", new JSONObject().put("approval", new JSONObject().put("approver", Http.ref(1))), 404);
        assertEquals("api.common.invalid_url", Http.message(refused));
    }

    @Test
    void eachActionRefusesAUserWithoutTheRight() throws Exception {
        int[] status = new int[1];
        String request = "purchase_requests/" + Http.add("purchase_requests", "purchase_request", new JSONObject().put("title", "Desks 97180"));
        String approvals = level(request, "Team lead", 1);
        String approval = approvals + "/" + firstApproval(approvals);
        assertEquals("403", as("buyer97181", approvals + "/send_notification", SEND), "sending needs ViewPR");
        Http.v3("PUT", approvals + "/send_notification", SEND, status);
        assertEquals("403", as("buyer97181", approval + "/approve", new JSONObject().put("approval", new JSONObject())), "only a pending approver approves");
        Http.v3("PUT", request + "/approval_levels/reset", new JSONObject(), status);
        assertEquals(403, status[0], "a purchase request's levels are never reset");
        Http.v3("PUT", approval + "/approve", new JSONObject().put("approval", new JSONObject()), status);
        JSONObject kept = Http.v3("DELETE", approval, null, status);
        assertEquals("sdp.api.unauthorized", kept.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    @Test
    void backupApproverTakesOverPendingApprovals() throws Exception {
        int[] status = new int[1];
        String request = "purchase_requests/" + Http.add("purchase_requests", "purchase_request", new JSONObject().put("title", "Lamps 97180"));
        String approvals = level(request, "Team lead", 97182);
        Http.v3("PUT", approvals + "/send_notification", SEND, status);
        long now = System.currentTimeMillis();
        int since = TestDb.mails().size();
        String config = Http.add("backup_approvers", "backup_approver", new JSONObject().put("user", new JSONObject().put("id", 97182)).put("backup_user", new JSONObject().put("id", 97183))
                .put("from", new JSONObject().put("value", now - 3600000)).put("to", new JSONObject().put("value", now + 86400000)).put("move_pending_approvals", true));
        Http.v3("PUT", "backup_approvers/" + config, new JSONObject().put("backup_approver", new JSONObject().put("to", new JSONObject().put("value", now + 2 * 86400000))), status);
        String approval = firstApproval(approvals);
        assertTrue(TestDb.await(() -> Long.valueOf(97183).equals(TestDb.value("SELECT \"APPROVERID\" FROM \"ApprovalDetails\" WHERE \"APPROVALID\" = ?", Long.valueOf(approval)))));
        assertEquals(97182L, ((Number) TestDb.value("SELECT \"OBO_APPROVERID\" FROM \"ApprovalDetails\" WHERE \"APPROVALID\" = ?", Long.valueOf(approval))).longValue());
        assertTrue(TestDb.await(() -> Boolean.TRUE.equals(TestDb.value("SELECT \"IS_PENDING_MOVED\" FROM \"BackupApproverDetails\" WHERE \"BACKUP_CONFIG_ID\" = ?", Long.valueOf(config)))));
        assertTrue(TestDb.awaitMail(since, "backup97183@localhost")); // the backup approver is told
        as("backup97183", approvals + "/" + approval + "/approve", new JSONObject().put("approval", new JSONObject().put("comments", "For 97182")));
        assertEquals("Approved", statusOf(request, "purchase_request"));
    }
}
