package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * The read path of the v3 API's handlers over HTTP on the started server: the operations every entity has, filters
 * of the handler, string keys, NOT_EQUAL on NULLs, history and its scope, a transformer's error of a failed scan, and
 * the delete that marks a record.
 */
class DefaultEntityHandlerTest {

    private static List<String> names(JSONArray records) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            names.add(records.getJSONObject(i).optString("name"));
        }
        return names;
    }

    private static JSONObject listInfo(JSONObject listInfo) {
        return new JSONObject().put("list_info", listInfo);
    }

    @Test
    void totalCountOfTheListMetaInfoAndLinks() throws Exception {
        Http.add("asset_states", "asset_state", new JSONObject().put("name", "Counted 15 A"));
        Http.add("asset_states", "asset_state", new JSONObject().put("name", "Counted 15 B"));
        JSONObject criteria = new JSONObject().put("field", "name").put("condition", "starts with").put("value", "Counted 15");
        assertEquals(2, Http.v3("GET", "asset_states/_total_count", listInfo(new JSONObject().put("search_criteria", criteria)), 200)
                .getJSONObject("_total_count").getInt("asset_states"));
        // ProductTypeBCHandler hands "metainfo" on to the base
        assertTrue(Http.v3("GET", "product_types_bc/metainfo", null, 200).getJSONObject("metainfo").getJSONObject("fields").has("name"));
        // VendorServiceAssociationHandler's service periods are not searchable
        assertFalse(Http.v3("GET", "vendor_service_associations/metainfo", null, 200).getJSONObject("metainfo").getJSONObject("fields").getJSONObject("service_period_years").getBoolean("searchable"));
        // AssetLoanEntityHandler's links
        assertTrue(Http.v3("GET", "asset_loans/_links", null, 200).getJSONArray("_links").toString().contains("new_loan"));
        Http.v3("GET", "asset_states/_no_such_operation", null, 404);
    }

    @Test
    void aRecordKeepsTheFieldsItsHandlerLocks() throws Exception {
        JSONObject renamed = new JSONObject().put("asset_state", new JSONObject().put("name", "Stored 41"));
        assertEquals("api.validation.noneditable", Http.message(Http.v3("PUT", "asset_states/2", renamed, 400))); // In Store keeps its name
        Http.v3("PUT", "asset_states/2", new JSONObject().put("asset_state", new JSONObject().put("name", "In Store")), 200); // unchanged
    }

    @Test
    void allowedValuesOfAReferringField() throws Exception {
        Http.add("sites", "site", new JSONObject().put("name", "Allowed 31 North"));
        Http.add("sites", "site", new JSONObject().put("name", "Allowed 31 South"));
        JSONObject criteria = new JSONObject().put("field", "name").put("condition", "starts with").put("value", "Allowed 31");
        JSONArray sites = Http.v3("GET", "departments/site/allowed_values", listInfo(new JSONObject().put("search_criteria", criteria)), 200).getJSONArray("site");
        assertEquals(List.of("Allowed 31 North", "Allowed 31 South"), names(sites));
        Http.v3("GET", "departments/name/allowed_values", null, 404); // not a reference
        // ProductHandler's own values come after those read
        assertEquals("Latitude 5440", Http.behind("GET", "assets/product/allowed_values", null, 200).getJSONArray("product").getJSONObject(0).getString("name"));
    }

    @Test
    void allowedValuesNarrowedByTheReferredHandler() throws Exception {
        Http.add("sites", "site", new JSONObject().put("name", "Allowed 36 Open"));
        String closed = Http.add("sites", "site", new JSONObject().put("name", "Allowed 36 Closed"));
        Http.v3("PUT", "sites/" + closed, new JSONObject().put("site", new JSONObject().put("deleted", true)), 200);
        JSONArray deleted = new JSONArray().put(new JSONObject().put("field", "name").put("condition", "starts with").put("value", "Allowed 36"))
                .put(new JSONObject().put("field", "deleted").put("condition", "is").put("value", true).put("logical_operator", "and"));
        JSONObject input = listInfo(new JSONObject().put("search_criteria", deleted));
        assertEquals(List.of("Allowed 36 Closed"), names(Http.v3("GET", "departments/site/allowed_values", input, 200).getJSONArray("site")));
        // SiteEntityHandler keeps the deleted sites from an operational hour, unless the inactive ones are asked for
        assertEquals(List.of(), names(Http.v3("GET", "operational_hours/associated_sites/allowed_values", input, 200).getJSONArray("associated_sites")));
        input.getJSONObject("list_info").put("include_inactive", true);
        assertEquals(List.of("Allowed 36 Closed"), names(Http.v3("GET", "operational_hours/associated_sites/allowed_values", input, 200).getJSONArray("associated_sites")));
    }

    @Test
    void allowedValuesNarrowedByTheReferringHandler() throws Exception {
        JSONObject metering = new JSONObject().put("name", "Metered 44").put("softwares", new JSONArray().put(Http.ref(1)));
        Http.v3("POST", "software_meterings", new JSONObject().put("software_metering", metering), 403);
        Http.behind("POST", "software_meterings", "software_metering", metering, 200);
        // SoftwareMeteringEntityHandler offers the software that no metering holds yet
        String offered = Http.behind("GET", "software_meterings/softwares/allowed_values", listInfo(new JSONObject().put("row_count", 100)), 200).getJSONArray("softwares").toString();
        assertFalse(offered.contains("\"id\":\"1\""), offered);
        assertTrue(offered.contains("\"id\":\"2\""), offered);
    }

    @Test
    void newFormOfACIType() throws Exception {
        for (String operation : new String[]{"new_form", "_new_form"}) { // CITypeHandler adds the layout's limits to the base's form
            JSONObject form = Http.behind("GET", "ci_types/" + operation, null, 200).getJSONObject("new_form");
            assertEquals(50, form.getInt("field_limit"));
            assertTrue(form.getJSONObject("fields").has("parent"));
        }
    }

    @Test
    void bookingPurposesMovedToTrashAndBack() throws Exception {
        String training = Http.add("booking_purposes", "booking_purpose", new JSONObject().put("name", "Trash 15 training"));
        String demo = Http.add("booking_purposes", "booking_purpose", new JSONObject().put("name", "Trash 15 demo"));
        JSONArray statuses = Http.v3("PUT", "booking_purposes/move_to_trash?ids=" + training + ",99915", null, 404).getJSONArray("response_status");
        assertEquals("success", statuses.getJSONObject(0).getString("status"));
        assertEquals(4007, statuses.getJSONObject(1).getInt("status_code")); // no such record
        List<String> listed = names(Http.v3("GET", "booking_purposes", null, 200).getJSONArray("booking_purposes"));
        assertFalse(listed.contains("Trash 15 training"));
        assertTrue(listed.contains("Trash 15 demo"));
        Http.v3("PUT", "booking_purposes/" + training + "/restore_from_trash", null, 200);
        assertFalse(Http.v3("GET", "booking_purposes/" + training, null, 200).getJSONObject("booking_purpose").getBoolean("deleted"));
        Http.v3("PUT", "booking_purposes/" + demo + "/move_to_trash", null, 200);
        Http.v3("PUT", "asset_states/1/move_to_trash", null, 404); // asset states have no trash
    }

    @Test
    void orgRolesFilteredByTheHandler() throws Exception {
        Http.add("org_roles", "org_role", new JSONObject().put("name", "Filter 15 department").put("associated_entity", "DEPARTMENT"));
        Http.add("org_roles", "org_role", new JSONObject().put("name", "Filter 15 user").put("associated_entity", "USER"));
        Http.add("org_roles", "org_role", new JSONObject().put("name", "Filter 15 group").put("associated_entity", "GROUP"));
        JSONArray change = Http.v3("GET", "org_roles", listInfo(new JSONObject().put("filter_by", new JSONObject().put("name", "change"))), 200).getJSONArray("org_roles");
        JSONArray release = Http.v3("GET", "org_roles", listInfo(new JSONObject().put("filter_by", new JSONObject().put("name", "release"))), 200).getJSONArray("org_roles");
        assertFalse(names(change).toString().contains("Filter 15 department"));
        assertTrue(names(release).toString().contains("Filter 15 group"));
        assertFalse(names(release).toString().contains("Filter 15 user"));
        assertTrue(change.toString().contains("associatedentity")); // OrgRoleTransformer's branch
        Http.v3("GET", "org_roles", listInfo(new JSONObject().put("filter_by", new JSONObject().put("name", "no_such_filter"))), 400);
    }

    @Test
    void notInAndNotLikeLeaveOutTheirValuesAndKeepNulls() throws Exception {
        Http.add("regions", "region", new JSONObject().put("name", "Not 26 north").put("description", "North"));
        Http.add("regions", "region", new JSONObject().put("name", "Not 26 blank"));
        for (JSONObject condition : new JSONObject[]{new JSONObject().put("condition", "not in").put("values", new JSONArray().put("North")),
                new JSONObject().put("condition", "not like").put("value", "orth")}) {
            JSONObject criteria = condition.put("field", "description");
            List<String> listed = names(Http.v3("GET", "regions", listInfo(new JSONObject().put("search_criteria", criteria).put("row_count", 100)), 200).getJSONArray("regions"));
            assertTrue(listed.contains("Not 26 blank") && !listed.contains("Not 26 north"), listed.toString());
        }
    }

    @Test
    void recordsWithAStringKeyListed() throws Exception {
        JSONArray entries = Http.v3("GET", "sample_entries", listInfo(new JSONObject().put("row_count", 100)), 200).getJSONArray("sample_entries");
        assertTrue(entries.toString().contains("\"id\":\"AttachmentSize\""), entries.toString());
    }

    @Test
    void o365UsersWithoutAUserListedAndResignedOnesNot() throws Exception {
        Long resigned = Long.valueOf(Http.add("users", "user", new JSONObject().put("name", "O365 15 leaver")));
        TestDb.exec("DELETE FROM \"PortalUsers\" WHERE \"USERID\" = ?", resigned);
        TestDb.exec("INSERT INTO \"PortalUsers\" (\"USERID\", \"HELPDESKID\", \"STATUS\") VALUES (?, 1, 'RESIGNED')", resigned);
        TestDb.exec("INSERT INTO \"O365Users\" (\"DISPLAY_NAME\", \"USERID\") VALUES ('O365 15 unlinked', NULL), ('O365 15 admin', 1), ('O365 15 resigned', ?)", resigned);
        List<String> listed = names(Http.v3("GET", "o365_users", listInfo(new JSONObject().put("row_count", 100)), 200).getJSONArray("o365_users"));
        assertTrue(listed.contains("O365 15 unlinked"), listed.toString());
        assertTrue(listed.contains("O365 15 admin"), listed.toString());
        assertFalse(listed.contains("O365 15 resigned"), listed.toString());
    }

    @Test
    void regionHistoryWithItsRoleAssociations() throws Exception {
        String region = Http.add("regions", "region", new JSONObject().put("name", "History 15 region"));
        // a row of another entity with the same id in the shared history table
        TestDb.exec("INSERT INTO \"AdminAuditHistory\" (\"ENTITY\", \"ENTITYID\", \"OPERATION\", \"OPERATIONTIME\") VALUES ('org_role', ?, 'add', 1)", Long.valueOf(region));
        Http.v3("PUT", "regions/" + region, new JSONObject().put("region", new JSONObject().put("description", "North")), 200);
        Http.v3("PUT", "regions/" + region, new JSONObject().put("region", new JSONObject().put("description", "North")), 200); // no change, no history
        Http.add("region_role_associations", "region_role_association", new JSONObject().put("region", new JSONObject().put("id", region))
                .put("org_role", new JSONObject().put("id", 1)).put("user", new JSONObject().put("id", 1)));
        JSONArray history = Http.v3("GET", "regions/" + region + "/history", null, 200).getJSONArray("history");
        assertEquals(3, history.length(), history.toString()); // the association, the edit and the add; no org role's
        JSONObject association = history.getJSONObject(0).getJSONArray("diff").getJSONObject(0);
        assertEquals("administrator", association.getString("current_value")); // RegionEntityHandler names the user
        assertEquals("$DEPT_HEAD$", association.getJSONObject("field").getString("name"));
        JSONObject edit = history.getJSONObject(1).getJSONArray("diff").getJSONObject(0);
        assertEquals("description", edit.getJSONObject("field").getString("name"));
        assertEquals("North", edit.getString("current_value"));
        assertEquals("add", history.getJSONObject(2).getString("operation"));
    }

    @Test
    void integrationHistoryWithTheServicesTitle() throws Exception {
        String integration = Http.add("sdp_integrations", "sdp_integration", new JSONObject().put("name", "whatsapp"));
        JSONObject add = Http.v3("GET", "sdp_integrations/" + integration + "/history", null, 200).getJSONArray("history").getJSONObject(0).getJSONArray("diff").getJSONObject(0);
        assertEquals("admin.integration whatsapp.title", add.getJSONObject("field").getString("name") + " " + add.getString("current_value")); // SDPIntegrationHandler's titles
    }

    @Test
    void failedScanWithTheErrorOfItsAudit() throws Exception {
        TestDb.exec("INSERT INTO \"OperationCode\" (\"OPERATION_CODE_ID\", \"CODE_ID\") VALUES (4401, 2)");
        Long group = TestDb.exec("INSERT INTO \"AssetHistoryGroup\" (\"OPERATION_CODE\") VALUES ('4401')");
        Long audit = TestDb.exec("INSERT INTO \"AssetHistory\" (\"GROUP_ID\") VALUES (?)", group);
        String scan = Http.add("scan_jobs", "scan_job", new JSONObject().put("name", "WS-44").put("status", Http.ref(3)).put("audit_id", audit));
        JSONObject failed = Http.v3("GET", "scan_jobs/" + scan, null, 200).getJSONObject("scan_job"); // ScanJobsEntityTransformer's error of the code
        assertEquals("Discovery failed /asset/Inventory_TroubleShooting.jsp#ER_DISCOVERY_FAILURE", failed.getString("error_message") + " " + failed.getString("error_link"));
    }

    @Test
    void deletedApprovalMarkedForTheApprovalListener() throws Exception {
        String approvals = "purchase_requests/1/approval_levels/1/approvals";
        String approver = Http.add("users", "user", new JSONObject().put("name", "Approver 15"));
        String approval = Http.add(approvals, "approval", new JSONObject().put("approver", new JSONObject().put("id", approver)));
        Http.v3("DELETE", approvals + "/" + approval, null, 200);
        assertEquals(true, TestDb.value("SELECT \"ISDELETED\" FROM \"ApprovalDetails\" WHERE \"APPROVALID\" = ?", Long.valueOf(approval)));
        Http.v3("GET", approvals + "/" + approval, null, 404); // the record stays, marked, out of the API's sight
        assertFalse(Http.v3("GET", approvals, null, 200).getJSONArray("approvals").toString().contains("\"id\":\"" + approval + "\""));
    }
}
