package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * The v3 API jobs of administration and integration settings, over HTTP on the started server, each with two or more
 * records and one mistake that its code checks.
 */
class AdministrationJobsTest {

    private final int[] status = new int[1];

    private JSONObject v3(String method, String path, String input) throws Exception {
        return Http.v3(method, path, input == null ? null : new JSONObject(input), status);
    }

    @Test
    void businessViewsOfTheirCreatorOnly() throws Exception {
        String mine = Http.behind("POST", "business_views", new JSONObject("{\"business_view\": {\"name\": \"My printers\"}}"), status).getJSONObject("business_view").getString("id");
        Http.behind("POST", "business_views", new JSONObject("{\"business_view\": {\"name\": \"My mail\"}}"), status);
        TestDb.exec("INSERT INTO \"RelationshipView\" (\"NAME\", \"VISIBILITY\", \"CREATEDBY\") VALUES ('Their racks', 'private', 2)");
        String names = Http.behind("GET", "business_views", null, status).getJSONArray("business_views").toString();
        assertTrue(names.contains("My printers") && names.contains("My mail") && !names.contains("Their racks"), names);
        assertEquals(2000, Http.code(Http.behind("DELETE", "business_views/" + mine, null, status)));
    }

    @Test
    void aModulesLayoutProcessedForItsCreator() throws Exception {
        String design = "{\"ui\": {\"width\": 900}, \"children\": [{\"type\": \"field\", \"name\": \"name\"}]}";
        String layout = v3("POST", "canvases", "{\"canvas\": {\"name\": \"WS page 42\", \"module\": {\"id\": 1, \"api_plural_name\": \"asset_workstations\"}, \"design\": "
                + design + "}}").getJSONObject("canvas").getString("id");
        JSONObject processed = v3("PUT", "canvases/process_layout", "{\"canvas_id\": " + layout + "}").getJSONObject("canvas"); // the layout's id
        assertEquals("WS page 42 pagecomponent", processed.getString("name") + " " + processed.getJSONObject("parsed_json").getString("type"));
        assertEquals(4001, Http.code(v3("POST", "canvases", "{\"canvas\": {\"name\": \"WS#page\", \"design\": " + design + "}}")));
        JSONObject esm = v3("GET", "canvases/_esm", null).getJSONObject("canvas"); // the organisation's page, made when first asked for
        assertEquals("ESMCanvas 0 pagecomponent", esm.getString("name") + " " + esm.getString("view_type") + " "
                + v3("GET", "canvases/_esm_view", null).getJSONObject("canvas").getJSONObject("parsed_json").getString("type"));
    }

    @Test
    void organisationsPageNotFoundForAUserWhoMayNotMakeIt() throws Exception {
        TestDb.exec("DELETE FROM \"CanvasSdpMap\" WHERE \"NAME\" = 'ESMCanvas'"); // as before an administrator first asks for it
        assertEquals("404", Http.callAs("system", "GET", "/api/v3/canvases/_esm")[0]);
    }

    @Test
    void customScheduleEnabledWithItsScheduler() throws Exception {
        String scheduler = v3("POST", "schedulers", "{\"scheduler\": {\"name\": \"Nightly 42\", \"is_enabled\": false}}").getJSONObject("scheduler").getString("id");
        String schedule = v3("POST", "custom_schedules", "{\"custom_schedule\": {\"name\": \"Nightly 42\", \"execution_type\": \"script\", \"scheduler\": {\"id\": "
                + scheduler + "}}}").getJSONObject("custom_schedule").getString("id");
        v3("PUT", "custom_schedules/" + schedule + "/enable", null);
        assertEquals(true, TestDb.value("SELECT \"IS_ENABLED\" FROM \"Schedule\" WHERE \"SCHEDULE_ID\" = ?", Long.valueOf(scheduler)));
        assertTrue(v3("GET", "custom_schedules/" + schedule, null).getJSONObject("custom_schedule").getBoolean("is_enabled"));
        String unscheduled = v3("POST", "custom_schedules", "{\"custom_schedule\": {\"name\": \"Weekly 42\", \"execution_type\": \"script\"}}").getJSONObject("custom_schedule").getString("id");
        assertEquals(4001, Http.code(v3("PUT", "custom_schedules/" + unscheduled + "/enable", null)));
    }

    @Test
    void delimitersOfCustomModulesUppercaseAndUnique() throws Exception {
        assertEquals("VQ", v3("POST", "delimiters", "{\"delimiter\": {\"module\": \"cm_visitor\", \"delimiter\": \"vq\"}}").getJSONObject("delimiter").getString("delimiter"));
        assertEquals("api.not.unique [Delimiter]", Http.message(v3("POST", "delimiters", "{\"delimiter\": {\"module\": \"cm_guest42\", \"delimiter\": \"VQ\"}}")));
    }

    @Test
    void timerStageRulesInOrderAndItsOwnActionsDeleted() throws Exception {
        String own = v3("POST", "wfactions", "{\"wfaction\": {\"name\": \"Mail the owner\", \"type\": \"notification\"}}").getJSONObject("wfaction").getString("id");
        String shared = v3("POST", "wfactions", "{\"wfaction\": {\"name\": \"Raise priority\", \"type\": \"field_update\", \"is_reusable\": true}}").getJSONObject("wfaction").getString("id");
        JSONObject stage = v3("POST", "timers/1/timer_stages", "{\"timer_stage\": {\"name\": \"Remind\", \"during_rules\": [{\"rule\": {\"id\": 1}}],"
                + " \"after_rules\": [{\"rule\": {\"id\": 1}}], \"actions\": [{\"id\": " + own + "}, {\"id\": " + shared + "}]}}").getJSONObject("timer_stage");
        assertEquals("1", stage.getJSONArray("during_rules").getJSONObject(0).getString("stage_rule_order"));
        String path = "timers/1/timer_stages/" + stage.getString("id");
        String association = stage.getJSONArray("during_rules").getJSONObject(0).getString("id");
        JSONObject updated = v3("PUT", path, "{\"timer_stage\": {\"during_rules\": [{\"rule\": {\"id\": 1}}]}}").getJSONObject("timer_stage");
        assertEquals(association, updated.getJSONArray("during_rules").getJSONObject(0).getString("id"));
        assertEquals(4001, Http.code(v3("PUT", path, "{\"timer_stage\": {\"during_rules\": [{\"rule\": {\"id\": 99999}}]}}")));
        v3("DELETE", path, null);
        assertEquals(4007, Http.code(v3("GET", "wfactions/" + own, null)));
        assertEquals(2000, Http.code(v3("GET", "wfactions/" + shared, null)));
    }

    @Test
    void uploadedFontsCopiedAndEnabledOnesInTheStyleSheet() throws Exception {
        Path dir = Files.createTempDirectory("fonts");
        String[] ids = new String[2];
        String[] names = {"Lato Test", "Inter Test"};
        for (int i = 0; i < 2; i++) {
            String file = names[i].replace(' ', '_') + ".ttf";
            Files.writeString(dir.resolve(file), "font " + i);
            String fileId = v3("POST", "files", new JSONObject().put("file", new JSONObject().put("name", file).put("path", dir.resolve(file).toString())
                    .put("module", "fonts")).toString()).getJSONObject("file").getString("id");
            ids[i] = v3("POST", "fonts", new JSONObject().put("fonts", new JSONObject().put("name", names[i]).put("style", names[i]).put("type", "newfontfile")
                    .put("filename", file).put("font_file", new JSONObject().put("id", fileId))).toString()).getJSONObject("fonts").getString("id");
            assertTrue(Files.isRegularFile(Paths.get(SDDataManager.getInstance().getRootDir(), "custom", "font", ids[i], file)));
        }
        assertEquals(4008, Http.code(v3("POST", "fonts", "{\"fonts\": {\"name\": \"Lato Test\", \"style\": \"Lato\", \"type\": \"osfonts\"}}")));
        v3("PUT", "fonts/" + ids[1], "{\"fonts\": {\"is_enabled\": false}}");
        String css = Files.readString(Paths.get(SDDataManager.getInstance().getRootDir(), "custom", "style", "custom_font.css"));
        assertTrue(css.contains("'Lato Test'") && !css.contains("'Inter Test'"), css);
    }

    @Test
    void themeFontFollowsItsFontsStyleAndFallsBackWhenItGoes() throws Exception {
        String id = v3("POST", "fonts", "{\"fonts\": {\"name\": \"Serif Theme\", \"style\": \"Georgia\", \"type\": \"osfonts\"}}").getJSONObject("fonts").getString("id");
        v3("POST", "global_personalizations", "{\"global_personalization\": {\"key\": \"theme_settings\", \"data\": \"{\\\"font_family\\\": \\\"Georgia\\\"}\"}}");
        TestDb.exec("INSERT INTO \"GlobalConfig\" (\"PARAMETER\", \"CATEGORY\", \"PARAMVALUE\") VALUES ('font-family', 'rta', 'Georgia')");
        String font = "SELECT \"PARAMVALUE\" FROM \"GlobalConfig\" WHERE \"PARAMETER\" = 'font-family'";
        v3("PUT", "fonts/" + id, "{\"fonts\": {\"name\": \"Serif Theme 2\", \"style\": \"Georgia, serif\"}}");
        assertEquals("Georgia, serif", TestDb.value(font));
        v3("PUT", "fonts/" + id, "{\"fonts\": {\"style\": \"Georgia, Times\"}}"); // its style alone
        assertEquals("Georgia, Times", TestDb.value(font));
        v3("DELETE", "fonts/" + id, null);
        assertEquals("Roboto, Arial", TestDb.value(font));
        assertTrue(TestDb.value("SELECT \"DATA\" FROM \"GlobalPersonalize\" WHERE \"KEY\" = 'theme_settings'").toString().contains("Roboto, Arial"));
    }

    @Test
    void impactDeletedWithItsPriorityMatrixRows() throws Exception {
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = v3("POST", "impacts", "{\"impact\": {\"name\": \"Affects floor " + i + "\"}}").getJSONObject("impact").getString("id");
            TestDb.exec("INSERT INTO \"PriorityMatrix\" (\"IMPACTID\") VALUES (?)", Long.valueOf(ids[i]));
        }
        v3("DELETE", "impacts/" + ids[0], null);
        assertEquals(ids[1], String.valueOf(TestDb.value("SELECT LISTAGG(\"IMPACTID\", ',') FROM \"PriorityMatrix\" WHERE \"IMPACTID\" IN (?, ?)", Long.valueOf(ids[0]), Long.valueOf(ids[1]))));
        assertEquals(Boolean.TRUE, TestDb.value("SELECT \"ISDELETED\" FROM \"ImpactDefinition\" WHERE \"IMPACTID\" = ?", Long.valueOf(ids[0]))); // kept, marked deleted
    }

    @Test
    void incomingMailAccountHistoryOfThePortal() throws Exception {
        String id = v3("POST", "incoming_mail_accounts", "{\"incoming_mail_account\": {\"name\": \"Desk mail\", \"email_id\": \"desk-mail@localhost\", \"port\": 993}}")
                .getJSONObject("incoming_mail_account").getString("id");
        v3("PUT", "incoming_mail_accounts/" + id, "{\"incoming_mail_account\": {\"port\": 995}}");
        JSONArray history = v3("GET", "incoming_mail_accounts/" + id + "/history", null).getJSONArray("history");
        assertEquals("edit add", history.getJSONObject(0).getString("operation") + " " + history.getJSONObject(1).getString("operation"), history.toString());
    }

    @Test
    void hoursOfOperationWithBreaks() throws Exception {
        String hours = "{\"hours_of_operation\": {\"start_hours\": 9, \"start_minutes\": 0, \"end_hours\": 18, \"end_minutes\": 0, \"break_hours\": [%s]}}";
        String lunch = "{\"name\": \"Lunch\", \"break_start_hours\": 13, \"break_start_minutes\": 0, \"break_end_hours\": 14, \"break_end_minutes\": 0, \"order\": 1}";
        String tea = "{\"name\": \"Tea\", \"break_start_hours\": %d, \"break_start_minutes\": 0, \"break_end_hours\": %d, \"break_end_minutes\": 15, \"order\": 2}";
        JSONObject added = v3("POST", "hours_of_operations", String.format(hours, lunch + "," + String.format(tea, 16, 16)));
        assertEquals(2, added.getJSONObject("hours_of_operation").getJSONArray("break_hours").length(), added.toString());
        assertEquals(4001, Http.code(v3("POST", "hours_of_operations", String.format(hours, lunch + "," + String.format(tea, 17, 18)))));
        // an update's breaks replace the stored ones: a stored one given by id takes the fields given, the others go
        JSONObject hop = added.getJSONObject("hours_of_operation");
        String longer = "{\"hours_of_operation\": {\"break_hours\": [{\"id\": " + hop.getJSONArray("break_hours").getJSONObject(0).getString("id") + ", \"break_end_minutes\": 30}]}}";
        JSONArray breaks = v3("PUT", "hours_of_operations/" + hop.getString("id"), longer).getJSONObject("hours_of_operation").getJSONArray("break_hours");
        assertEquals(1, breaks.length(), breaks.toString());
        assertEquals(30, breaks.getJSONObject(0).getInt("break_end_minutes"));
    }

    @Test
    void globalVariablesListedByGroupAndEncryptedOnesForWebhooks() throws Exception {
        String id = v3("POST", "global_variable_groups", "{\"global_variable_group\": {\"name\": \"Directory\", \"variables\": [{\"name\": \"ldapHost\", \"value\": \"ldap.local\"},"
                + " {\"name\": \"ldapPassword\", \"value\": \"secret\", \"is_encrypted\": true}]}}").getJSONObject("global_variable_group").getString("id");
        assertEquals(4001, Http.code(v3("POST", "global_variable_groups", "{\"global_variable_group\": {\"name\": \"Bad\", \"variables\": [{\"name\": \"2nd host\"}]}}")));
        String plain = v3("GET", "global_variable_groups/get_variables_list", null).getJSONArray("global_variables_list").toString();
        assertTrue(plain.contains("ldapHost") && !plain.contains("ldapPassword"), plain);
        assertTrue(v3("GET", "global_variable_groups/get_variables_list", "{\"for\": \"webhooks\"}").getJSONArray("global_variables_list").toString().contains("ldapPassword"));
        // a renamed group: its variables name it so at once (the group's cached name is dropped by the write)
        JSONArray variables = v3("PUT", "global_variable_groups/" + id, "{\"global_variable_group\": {\"name\": \"Directories\"}}").getJSONObject("global_variable_group").getJSONArray("variables");
        assertEquals("Directories", variables.getJSONObject(0).getJSONObject("group").getString("name"));
    }

    @Test
    void aSecretGlobalVariableMadePlainKeepsItsOldValueOutOfTheHistory() throws Exception {
        String id = v3("POST", "global_variable_groups", "{\"global_variable_group\": {\"name\": \"Vault 43\", \"variables\": [{\"name\": \"apiKey\", \"value\": \"old-secret-43\", \"is_encrypted\": true}]}}")
                .getJSONObject("global_variable_group").getJSONArray("variables").getJSONObject(0).getString("id");
        HttpURLConnection conn = (HttpURLConnection) new URL(Http.base() + "/api/v3/global_variables/" + id + "?input_data="
                + URLEncoder.encode("{\"global_variable\": {\"value\": \"plain-43\", \"is_encrypted\": false}}", StandardCharsets.UTF_8)).openConnection();
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("technician", "administrator");
        conn.setRequestProperty("Referer", Http.base()); // the web client, whose edits the history keeps
        assertEquals(200, conn.getResponseCode());
        String history = v3("GET", "global_variables/" + id + "/history", null).getJSONArray("history").toString();
        assertTrue(history.contains("xxxx") && !history.contains("old-secret-43"), history);
    }

    @Test
    void implementationPlanAnswersOfGeneralAndThePlansModules() throws Exception {
        String answer = "{\"impl_plan_answer\": {\"module\": \"%s\", \"question\": \"Size?\", \"answer\": \"Large\"}}";
        assertEquals(2000, Http.code(v3("POST", "impl_plans/1/impl_plan_answers", String.format(answer, "General"))));
        assertEquals(2000, Http.code(v3("POST", "impl_plans/1/impl_plan_answers", String.format(answer, "asset_asset"))));
        assertEquals("impl.api.module.choose", v3("POST", "impl_plans/1/impl_plan_answers", String.format(answer, "consumable_consumable"))
                .getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    @Test
    void azureDomainWithASecretEncryptedByTheServersKeyAndItsConnectionTest() throws Exception {
        String login = "http://localhost:" + TestDb.o365("tenant-enc", new JSONObject("{\"clients\": {\"client-enc\": \"enc-secret\"}}")).getPort();
        JSONObject domain = new JSONObject().put("name", "enc.example").put("client_id", "client-enc").put("client_secret", Http.encrypted("enc-secret"))
                .put("token_url", login + "/tenant-enc/oauth2/v2.0/token").put("graph_endpoint", login + "/graph");
        String id = v3("POST", "azure_domains", new JSONObject().put("azure_domain", domain).toString()).getJSONObject("azure_domain").getString("id");
        domain.put("name", "plain.example").put("client_secret", "enc-secret");
        assertEquals(4000, Http.code(v3("POST", "azure_domains", new JSONObject().put("azure_domain", domain).toString())));
        assertEquals("success", v3("PUT", "azure_domains/" + id + "/test_domain_connection", null).getJSONObject("test_domain_connection").getString("status"));
        assertFalse(v3("GET", "azure_domains/" + id, null).getJSONObject("azure_domain").isNull("azure_credential"));
        // a secret that the host refuses: the connection test (AzureADUtil) tells its answer
        domain.put("name", "wrong.example").put("client_secret", Http.encrypted("wrong-secret"));
        String wrong = v3("POST", "azure_domains", new JSONObject().put("azure_domain", domain).toString()).getJSONObject("azure_domain").getString("id");
        JSONObject result = v3("PUT", "azure_domains/" + wrong + "/test_domain_connection", null).getJSONObject("test_domain_connection");
        assertEquals("failure 401", result.getString("status") + " " + result.getString("status_code"));
    }

    @Test
    void oauthSsoSwitchSavedAgainWhileOff() throws Exception {
        String id = v3("POST", "login_configs", "{\"login_config\": {\"category\": \"OAUTH_SSO\", \"parameter\": \"ENABLED\", \"param_value\": \"false\"}}")
                .getJSONObject("login_config").getString("id");
        assertEquals(2000, Http.code(v3("PUT", "login_configs/" + id, "{\"login_config\": {\"param_value\": \"false\"}}")));
    }

    @Test
    void o365ScanScheduledForTheAccount() throws Exception {
        Http.base(); // started: the start date stays ahead of the add's check
        long start = System.currentTimeMillis() + 1000;
        String input = "{\"o365_account\": {\"tenant_id\": \"sched.onmicrosoft.com\", \"client_id\": \"app-s\", \"client_secret\": \"s\", \"tenant_name\": \"sched\","
                + " \"start_date\": {\"value\": \"" + start + "\"}, \"frequency\": 7}}";
        JSONObject account = v3("POST", "o365_accounts", input).getJSONObject("o365_account");
        assertFalse(account.isNull("schedule_id"), account.toString());
        // the scan's run moves the account's next sync a week on
        assertTrue(TestDb.await(() -> ((Number) TestDb.value("SELECT \"NEXTSYNCTIME\" FROM \"O365Account\" WHERE \"ID\" = ?", account.getLong("id"))).longValue() > start + 6 * 86400000L));
        String schedules = "SELECT COUNT(*) FROM \"Task_Input\" WHERE \"SCHEDULE_NAME\" = 'O365_Tenant_sched_Schedule'";
        assertEquals(1L, ((Number) TestDb.value(schedules)).longValue());
        v3("DELETE", "o365_accounts/" + account.getLong("id"), null); // its scan is no longer scheduled
        assertEquals(0L, ((Number) TestDb.value(schedules)).longValue());
    }

    @Test
    void o365AccountEditedOnceItsScanHasStarted() throws Exception {
        Http.base(); // started: the start date stays ahead of the add's check
        long start = System.currentTimeMillis() + 3000;
        String input = "{\"o365_account\": {\"tenant_id\": \"started.onmicrosoft.com\", \"client_id\": \"app-t\", \"client_secret\": \"s\", \"tenant_name\": \"started\","
                + " \"start_date\": {\"value\": \"" + start + "\"}, \"frequency\": 7}}";
        long id = v3("POST", "o365_accounts", input).getJSONObject("o365_account").getLong("id");
        String next = "SELECT \"NEXTSYNCTIME\" FROM \"O365Account\" WHERE \"ID\" = ?";
        assertTrue(TestDb.await(() -> ((Number) TestDb.value(next, id)).longValue() > start + 6 * 86400000L)); // its scan has run
        assertEquals(2000, Http.code(v3("PUT", "o365_accounts/" + id, "{\"o365_account\": {\"client_id\": \"app-u\"}}")));
        assertTrue(((Number) TestDb.value(next, id)).longValue() > start + 6 * 86400000L); // the next scan stays a week on
        assertEquals("ae.admin.o365.schedule.startdate.currentdate.validation", Http.message(v3("PUT", "o365_accounts/" + id,
                "{\"o365_account\": {\"start_date\": {\"value\": \"" + (start - 1000) + "\"}}}"))); // a start moved into the past
        v3("DELETE", "o365_accounts/" + id, null);
    }

    @Test
    void notificationTemplateEditAuditedForImageTypes() throws Exception {
        String template = "{\"notification_template\": {\"notification_type\": \"%s\", \"module\": \"request\", \"subject\": \"Hello\", \"content\": \"Hi\"}}";
        String image = v3("POST", "notification_templates", String.format(template, "ResolveRequest")).getJSONObject("notification_template").getString("id");
        String other = v3("POST", "notification_templates", String.format(template, "CloseRequest")).getJSONObject("notification_template").getString("id");
        for (String id : new String[]{image, other}) {
            v3("PUT", "notification_templates/" + id, "{\"notification_template\": {\"subject\": \"Resolved\"}}");
        }
        String audit = "SELECT COUNT(*) FROM \"AdminAuditHistory\" WHERE \"MODULE\" = 'request_notification_rule' AND \"ENTITYID\" = ?";
        assertEquals(1L, ((Number) TestDb.value(audit, Long.valueOf(image))).longValue());
        assertEquals(0L, ((Number) TestDb.value(audit, Long.valueOf(other))).longValue());
    }

    @Test
    void requestPlaceholdersOfRequestNotes() throws Exception {
        for (String name : new String[]{"ticket_owner", "subject"}) {
            JSONObject added = v3("POST", "placeholders", "{\"placeholder\": {\"name\": \"" + name + "\", \"module\": \"request\"}}");
            assertEquals("Request", added.getJSONObject("placeholder").getJSONObject("module").getString("display_name"));
        }
        JSONArray listed = v3("GET", "placeholders", "{\"list_info\": {\"row_count\": 50}, \"context\": \"request_notes\"}").getJSONArray("placeholders");
        assertEquals(1, listed.length()); // a technician's four names, of which ticket_owner is added
        assertEquals("ticket_owner", listed.getJSONObject(0).getString("name"));
    }

    @Test
    void dollarVariablesOfRequestsAndTasks() throws Exception {
        JSONObject variables = v3("GET", "app_service_actions/dollar_variables", null).getJSONObject("dollar_variables");
        assertEquals("${{request.approval_status}}", variables.getJSONArray("request").getJSONObject(1).getString("name"));
        assertEquals("${{task.title}}", variables.getJSONArray("task").getJSONObject(1).getString("name"));
    }

    @Test
    void serviceActionDeleteUnlinksItsWorkflowActions() throws Exception {
        String add = "{\"app_service_action\": {\"name\": \"%s\", \"module\": \"request\", \"service\": {\"id\": 1}}}";
        String gone = Http.behind("POST", "app_service_actions", new JSONObject(String.format(add, "Page on-call")), status).getJSONObject("app_service_action").getString("id");
        String kept = Http.behind("POST", "app_service_actions", new JSONObject(String.format(add, "Open ticket")), status).getJSONObject("app_service_action").getString("id");
        TestDb.exec("INSERT INTO \"WFActionServiceAction\" (\"WFACTIONID\", \"ACTIONID\") VALUES (71, ?), (72, ?)", Long.valueOf(gone), Long.valueOf(kept));
        Http.behind("DELETE", "app_service_actions/" + gone, null, 200);
        assertEquals("72", String.valueOf(TestDb.value("SELECT LISTAGG(\"WFACTIONID\", ',') FROM \"WFActionServiceAction\" WHERE \"WFACTIONID\" IN (71, 72)")));
    }

    @Test
    void aServiceActionWithoutItsURLAnswersThatItFailed() throws Exception {
        String action = Http.behind("POST", "app_service_actions", new JSONObject("{\"app_service_action\": {\"name\": \"No URL 43\", \"module\": \"request\", \"service\": {\"id\": 1}}}"), 200)
                .getJSONObject("app_service_action").getString("id");
        JSONObject answer = Http.behind("PUT", "app_service_actions/" + action + "/execute", new JSONObject("{\"custom_function\": {\"param_details\": {\"payload\": \"{}\"}}}"), 400);
        assertEquals("failed", answer.getJSONObject("response_status").getString("status"));
    }

    @Test
    void flowConnectorDropsTheTransitionItLeaves() throws Exception {
        String first = v3("POST", "flow_transitions", "{\"flow_transition\": {\"name\": \"Check out\"}}").getJSONObject("flow_transition").getString("id");
        String second = v3("POST", "flow_transitions", "{\"flow_transition\": {\"name\": \"Check in\"}}").getJSONObject("flow_transition").getString("id");
        JSONObject connector = v3("POST", "flow_builders/1/connectors", "{\"flow_connector\": {\"name\": \"Out\", \"source_statement\": {\"id\": 1}, \"target_statement\": {\"id\": 2},"
                + " \"transition\": {\"id\": " + first + "}, \"attributes\": [{\"name\": \"label\", \"value\": \"Out\"}]}}").getJSONObject("flow_connector");
        String path = "flow_builders/1/connectors/" + connector.getString("id");
        String label = connector.getJSONArray("attributes").getJSONObject(0).getString("id");
        JSONArray attributes = v3("PUT", path, "{\"flow_connector\": {\"transition\": {\"id\": " + second + "}, \"attributes\": [{\"name\": \"label\", \"value\": \"Away\"},"
                + " {\"name\": \"style\", \"value\": \"dashed\"}]}}").getJSONObject("flow_connector").getJSONArray("attributes");
        assertEquals(2, attributes.length());
        assertEquals(label + " Away", attributes.getJSONObject(0).getString("id") + " " + attributes.getJSONObject(0).getString("value")); // the stored label rewritten
        assertEquals(4007, Http.code(v3("GET", "flow_transitions/" + first, null)));
        assertEquals(4001, Http.code(v3("PUT", path, "{\"flow_connector\": {\"transition\": {\"id\": 99999}}}")));
        v3("DELETE", path, null);
        assertEquals(4007, Http.code(v3("GET", "flow_transitions/" + second, null)));
    }

    @Test
    void flowStatementDeletesItsOwnAction() throws Exception {
        String[] actions = new String[2];
        String[] statements = new String[2];
        for (int i = 0; i < 2; i++) {
            actions[i] = v3("POST", "wfactions", new JSONObject().put("wfaction", new JSONObject().put("name", "Step " + i).put("type", "notification").put("is_reusable", i == 1))
                    .toString()).getJSONObject("wfaction").getString("id");
            statements[i] = v3("POST", "flow_builders/1/statements", "{\"flow_statement\": {\"name\": \"Notify " + i + "\", \"type\": \"action\", \"action\": {\"id\": " + actions[i] + "}}}")
                    .getJSONObject("flow_statement").getString("id");
        }
        for (String statement : statements) {
            v3("DELETE", "flow_builders/1/statements/" + statement, null);
        }
        assertEquals(4007, Http.code(v3("GET", "wfactions/" + actions[0], null)));
        assertEquals(2000, Http.code(v3("GET", "wfactions/" + actions[1], null)));
    }

    @Test
    void downgradeLicencesOfTheUsersSitesOnly() throws Exception {
        v3("POST", "downgrade_licenses", "{\"downgrade_license\": {\"base_license\": {\"id\": 1}, \"license\": {\"id\": 1}}}");
        assertTrue(v3("GET", "downgrade_licenses", null).getJSONArray("downgrade_licenses").length() > 0);
        String[] system = Http.callAs("system", "GET", "/api/v3/downgrade_licenses");
        assertEquals("200", system[0]);
        assertEquals(0, new JSONObject(system[1]).getJSONArray("downgrade_licenses").length());
    }

    @Test
    void auNotificationsAddedAfterTheSeededOneWhichTakesItsUsers() throws Exception {
        for (int user = 1; user <= 2; user++) {
            JSONObject added = v3("POST", "au_notifications", "{\"au_notification\": {\"notify_to_users\": [{\"id\": " + user + "}]}}");
            assertTrue(added.getJSONObject("au_notification").getLong("id") > 1, added.toString());
        }
        assertEquals(4001, Http.code(v3("POST", "au_notifications", "{\"au_notification\": {\"notify_to_users\": [{\"id\": 99999}]}}")));
        Http.v3("PUT", "au_notifications/1", new JSONObject("{\"au_notification\": {\"notify_to_users\": [{\"id\": 1}]}}"), 200);
        assertEquals("administrator", v3("GET", "au_notifications/1", null).getJSONObject("au_notification").getJSONArray("notify_to_users").getJSONObject(0).getString("name"));
    }

    @Test
    void timerDeactivatedLosesItsSchedules() throws Exception {
        String timer = v3("POST", "timers", "{\"timer\": {\"name\": \"Timer 44\", \"module\": \"request\"}}").getJSONObject("timer").getString("id");
        TestDb.exec("INSERT INTO \"TimerSchedule\" (\"TIMER_ID\") VALUES (?)", Long.valueOf(timer));
        v3("PUT", "timers/" + timer, "{\"timer\": {\"name\": \"Timer 44 renamed\"}}");
        assertEquals(1L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"TimerSchedule\" WHERE \"TIMER_ID\" = ?", Long.valueOf(timer))).longValue());
        v3("PUT", "timers/" + timer, "{\"timer\": {\"is_active\": false}}");
        assertEquals(0L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"TimerSchedule\" WHERE \"TIMER_ID\" = ?", Long.valueOf(timer))).longValue());
    }

    @Test
    void siteIpRangesOfOneSiteOnly() throws Exception {
        String north = Http.add("sites", "site", new JSONObject().put("name", "IP 44 north"));
        String south = Http.add("sites", "site", new JSONObject().put("name", "IP 44 south"));
        JSONObject mapped = v3("POST", "site_ip_mappings", "{\"site_ip_mapping\": {\"ipaddress\": \"10.44.0.1-10\", \"site\": {\"id\": " + north + "}}}").getJSONObject("site_ip_mapping");
        assertEquals("10.44.0.1-10.44.0.10", mapped.getString("ipaddress")); // the range's end written in full
        assertEquals(4008, Http.code(v3("POST", "site_ip_mappings", "{\"site_ip_mapping\": {\"ipaddress\": \"10.44.0.5\", \"site\": {\"id\": " + south + "}}}")));
        assertEquals(2000, Http.code(v3("POST", "site_ip_mappings", "{\"site_ip_mapping\": {\"ipaddress\": \"10.44.1.5\", \"site\": {\"id\": " + south + "}}}")));
    }
}
