package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.server.Http;

/**
 * Custom modules from just behind the licence check (/api/v3 refuses them): the records of the web-tab module
 * cm_visitor and their notifications; a module added through the API is checked by CustomModuleValidator, and its
 * operations, which the add writes through the API, meet the licence check again.
 */
class CustomModuleJobsTest {

    @Test
    void visitorsAndTheirNotifications() throws Exception {
        Http.v3("POST", "cm_visitors", new JSONObject().put("cm_visitor", new JSONObject().put("name", "Vera")), 403);
        String vera = Http.behind("POST", "cm_visitors", "cm_visitor", new JSONObject().put("name", "Vera"), 200).getJSONObject("cm_visitor").getString("id");
        Http.behind("POST", "cm_visitors", "cm_visitor", new JSONObject().put("name", "Otto"), 200);
        assertEquals("Vince", Http.behind("PUT", "cm_visitors/" + vera, "cm_visitor", new JSONObject().put("name", "Vince"), 200).getJSONObject("cm_visitor").getString("name"));
        String notifications = "cm_visitors/" + vera + "/notifications";
        JSONObject mail = new JSONObject().put("subject", "Your badge").put("description", "At the desk").put("to", "vince@localhost").put("type", "outgoing");
        assertEquals(true, Http.behind("POST", notifications, "cm_notification", mail, 200).getJSONObject("cm_notification").getBoolean("is_public"));
        Http.behind("POST", notifications, "cm_notification", mail.put("subject", "Welcome").put("type", "incoming"), 200);
        Http.behind("POST", notifications, "cm_notification", mail.put("type", "memo"), 400); // not a type of notification
        assertEquals(2, Http.behind("GET", notifications, null, null, 200).getJSONArray("cm_notifications").length());
        assertEquals("Visitors ID :####-" + vera + "##: Vince", Http.behind("GET", "cm_visitors/" + vera + "/get_default_notification_content", null, null, 200)
                .getJSONObject("notification_templates").getString("subject"));
    }

    @Test
    void anApproversMailIsAddedAsTheSendWritesItAndMailed() throws Exception {
        String vera = Http.behind("POST", "cm_visitors", "cm_visitor", new JSONObject().put("name", "Vera 32"), 200).getJSONObject("cm_visitor").getString("id");
        int since = TestDb.mails().size();
        // the notification that ApprovalListener.sendV3Notification adds under the record for an approver
        JSONObject mail = new JSONObject().put("subject", "Approval 32").put("description", "Please approve 32").put("content_type", "text/html")
                .put("to", new JSONArray().put(new JSONObject().put("email_id", "host32@localhost")))
                .put("type", MultiLevelApprovalUtil.getInstance().getMlaModuleListener("cm_visitor").getNotificationType("cm_visitor"));
        String messageId = Http.behind("POST", "cm_visitors/" + vera + "/notifications", "cm_notification", mail, 200).getJSONObject("cm_notification").getString("message_id");
        assertTrue(TestDb.awaitMail(since, "host32@localhost", "Message-ID: " + messageId, "Please approve 32"));
    }

    @Test
    void visitorsTakeApprovalLevels() throws Exception {
        String[] levels = new String[2];
        for (int i = 0; i < 2; i++) {
            levels[i] = "cm_visitors/" + Http.behind("POST", "cm_visitors", "cm_visitor", new JSONObject().put("name", "Ida " + i), 200).getJSONObject("cm_visitor").getString("id") + "/approval_levels";
            Http.behind("POST", levels[i], "approval_level", new JSONObject().put("name", "Host"), 200);
        }
        JSONArray own = Http.behind("GET", levels[0], null, null, 200).getJSONArray("approval_levels");
        assertEquals(1, own.length());
        String approvals = levels[0] + "/" + own.getJSONObject(0).getString("id") + "/approvals";
        String approval = Http.behind("POST", approvals, "approval", new JSONObject().put("approver", Http.ref(1)), 200).getJSONObject("approval").getString("id");
        assertEquals("api.mla.mail.not.sent", Http.message(Http.behind("PUT", approvals + "/" + approval + "/approve", "approval", new JSONObject().put("comments", "Early"), 400)));
    }

    @Test
    void moduleAddedThroughTheApi() throws Exception {
        JSONObject layouts = new JSONObject().put("sections", new JSONArray().put(new JSONObject().put("fields", new JSONArray().put(new JSONObject().put("name", "name")))));
        JSONObject module = new JSONObject().put("name", "cm_guest").put("api_plural_name", "cm_guests").put("display_name", "Guest")
                .put("display_plural_name", "Guests").put("entity_type", "web_tab").put("layouts", new JSONArray().put(layouts));
        Http.v3("POST", "custom_modules", new JSONObject().put("custom_module", module), 403);
        assertEquals("custom.primaryField.alert", Http.message(Http.behind("POST", "custom_modules", "custom_module", module, 400)));
        layouts.getJSONArray("sections").getJSONObject(0).getJSONArray("fields").getJSONObject(0).put("primary", true);
        // its operations are written through the API, whose licence check refuses them: the whole add is rolled back
        assertEquals("api.license.restricted", Http.message(Http.behind("POST", "custom_modules", "custom_module", module, 400)));
        assertEquals(0L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"EntityDefinition\" WHERE \"API_NAME\" = ?", "cm_guest")).longValue());
    }
}
