package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * Adds and updates over /api/v3 as the first-commit handlers, validators and listeners take them: each write is one
 * transaction (one that fails part-way leaves no row), defaults and stored fields come before the checks, new records
 * of references are written on update too, history rows go with the write, keys are known before the handlers copy
 * them, and days are stored as days.
 */
class WriteJobsTest {

    private static JSONObject call(String method, String path, String input, int expected) throws Exception {
        return Http.v3(method, path, input == null ? null : new JSONObject(input), expected);
    }

    @Test
    void syncRuleWithNumericIdsAndOneWithoutItsMandatoryMappingLeavesNoRule() throws Exception {
        String rule = "{\"integration_sync_rule\": {\"source_module\": {\"id\": 1}, \"destination_module\": {\"id\": 20}, \"description\": \"%s\","
                + " \"field_mapping\": [{\"source_field\": {\"name\": \"device_name\"}, \"destination_field\": {\"name\": \"%s\"}}]}}";
        call("POST", "integration_sync_rules", String.format(rule, "Switches 1414", "name"), 200);
        call("POST", "integration_sync_rules", String.format(rule, "Barcodes 1414", "barcode"), 400);
        assertEquals(1L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"IntegrationSyncRule\" WHERE \"DESCRIPTION\" LIKE '% 1414'")).longValue());
        assertNull(TestDb.value("SELECT \"ID\" FROM \"IntegrationSyncRule\" WHERE \"DESCRIPTION\" = 'Barcodes 1414'"));
    }

    @Test
    void productTypeChangesOnUpdate() throws Exception {
        String id = call("POST", "products", "{\"product\": {\"name\": \"Pad 1414\", \"product_type\": {\"id\": \"3\"}}}", 200).getJSONObject("product").getString("id");
        JSONObject updated = call("PUT", "products/" + id, "{\"product\": {\"product_type\": {\"id\": \"2\"}}}", 200).getJSONObject("product");
        assertEquals("2", updated.getJSONObject("all_product_type").getString("id"));
        call("PUT", "products/" + id, "{\"product\": {\"product_type\": {\"id\": \"991414\"}}}", 400);
    }

    @Test
    void productImagesListedWithThePrimaryOneMarked() throws Exception {
        String first = call("POST", "media", "{\"media\": {}}", 200).getJSONObject("media").getString("id");
        String second = call("POST", "media", "{\"media\": {}}", 200).getJSONObject("media").getString("id");
        String images = "{\"product\": {\"name\": \"Pad 25\", \"product_type\": {\"id\": \"3\"}, \"images\": [{\"id\": %s}, {\"id\": %s, \"primary\": true}]}}";
        String id = call("POST", "products", String.format(images, first, second), 200).getJSONObject("product").getString("id");
        JSONArray listed = call("GET", "products/" + id, null, 200).getJSONObject("product").getJSONArray("images");
        assertEquals(second, listed.getJSONObject(1).getString("id"));
        assertTrue(listed.getJSONObject(1).getBoolean("primary") && !listed.getJSONObject(0).has("primary"));
    }

    @Test
    void productImagesReachedOnlyUnderTheirProduct() throws Exception {
        String mine = call("POST", "media", "{\"media\": {}}", 200).getJSONObject("media").getString("id");
        String other = call("POST", "media", "{\"media\": {}}", 200).getJSONObject("media").getString("id");
        String product = "{\"product\": {\"name\": \"Pad %s\", \"product_type\": {\"id\": \"3\"}, \"images\": [{\"id\": %s}]}}";
        String id = call("POST", "products", String.format(product, "A 32", mine), 200).getJSONObject("product").getString("id");
        call("POST", "products", String.format(product, "B 32", other), 200);
        JSONArray listed = call("GET", "products/" + id + "/images", null, 200).getJSONArray("media");
        assertEquals(1, listed.length());
        assertEquals(mine, listed.getJSONObject(0).getString("id"));
        call("GET", "products/" + id + "/images/" + other, null, 404);
    }

    /** An operational hour of a new site that works Mondays and Tuesdays from 9 to 5; its id. */
    private static String operationalHour(String name) throws Exception {
        String site = call("POST", "sites", "{\"site\": {\"name\": \"" + name + "\"}}", 200).getJSONObject("site").getString("id");
        String standard = "\"is_working\": true, \"hours\": {\"is_standard\": true, \"start_hours\": 9, \"start_minutes\": 0, \"end_hours\": 17, \"end_minutes\": 0}";
        StringBuilder days = new StringBuilder("{\"week_day\": \"MONDAY\", " + standard + "}, {\"week_day\": \"TUESDAY\", " + standard + "}");
        for (String day : new String[]{"WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"}) {
            days.append(", {\"week_day\": \"").append(day).append("\", \"is_working\": false}");
        }
        return call("POST", "operational_hours", "{\"operational_hour\": {\"name\": \"" + name + "\", \"associated_sites\": [{\"id\": " + site + "}], \"days\": [" + days + "]}}", 200)
                .getJSONObject("operational_hour").getString("id");
    }

    @Test
    void dayChangedToCustomHoursKeepsThem() throws Exception {
        String hour = operationalHour("Desk 1414");
        String day = String.valueOf(TestDb.value("SELECT \"DAYSOFOPERATIONID\" FROM \"DaysOfOperation\" WHERE \"OPERATIONALHOURSDEFID\" = ? AND \"WEEKDAY\" = 'TUESDAY'", Long.valueOf(hour)));
        JSONObject hours = call("PUT", "operational_hours/" + hour + "/days/" + day, "{\"operational_day\": {\"is_working\": true, \"hours\": {\"is_standard\": false,"
                + " \"start_hours\": 10, \"start_minutes\": 0, \"end_hours\": 14, \"end_minutes\": 30}}}", 200).getJSONObject("operational_day").getJSONObject("hours");
        assertEquals("10:00", call("GET", "operational_hours/" + hour + "/days/" + day, null, 200).getJSONObject("operational_day").getJSONObject("hours").getString("start_time"));
        assertEquals(Boolean.FALSE, TestDb.value("SELECT \"ISSTANDARD\" FROM \"HoursOfOperation\" WHERE \"HOURSOFOPERATIONID\" = ?", hours.getLong("id")));
        call("PUT", "operational_hours/" + hour + "/days/" + day, "{\"operational_day\": {\"is_working\": true, \"hours\": {\"is_standard\": true}}}", 400);
    }

    @Test
    void workingDaysShareTheirStandardHoursWhichADaysEditLeaves() throws Exception {
        String hour = operationalHour("Shared 1414");
        String days = "SELECT LISTAGG(\"HOURSOFOPERATIONID\", ',') WITHIN GROUP (ORDER BY \"WEEKDAY\") FROM \"DaysOfOperation\" WHERE \"OPERATIONALHOURSDEFID\" = ? AND \"ISWORKING\"";
        String[] shared = String.valueOf(TestDb.value(days, Long.valueOf(hour))).split(",");
        assertEquals(shared[0], shared[1]);
        String monday = String.valueOf(TestDb.value("SELECT \"DAYSOFOPERATIONID\" FROM \"DaysOfOperation\" WHERE \"OPERATIONALHOURSDEFID\" = ? AND \"WEEKDAY\" = 'MONDAY'", Long.valueOf(hour)));
        call("PUT", "operational_hours/" + hour + "/days/" + monday, "{\"operational_day\": {\"is_working\": true, \"hours\": {\"is_standard\": true,"
                + " \"start_hours\": 9, \"start_minutes\": 0, \"end_hours\": 17, \"end_minutes\": 0}}}", 200);
        assertEquals(Boolean.TRUE, TestDb.value("SELECT \"ISSTANDARD\" FROM \"HoursOfOperation\" WHERE \"HOURSOFOPERATIONID\" = ?", Long.valueOf(shared[0]))); // Tuesday's, left
    }

    @Test
    void oauthProviderWithAdditionalFieldsAndOneMissingItsMappingLeavesNoProvider() throws Exception {
        String provider = "{\"oauth_provider\": {\"provider_name\": \"%s\", \"client_id\": \"c\", \"endpoint_url\": \"http://localhost/a\", \"token_url\": \"http://localhost/t\","
                + " \"additional_fields\": [{\"oauth_field_name\": \"email\", \"sd_field_name\": \"email_id\", \"import\": true}, {\"oauth_field_name\": \"name\"%s}]}}";
        JSONObject added = call("POST", "oauth_providers", String.format(provider, "Okta 1414", ", \"sd_field_name\": \"name\""), 200).getJSONObject("oauth_provider");
        assertEquals(2, added.getJSONArray("additional_fields").length());
        call("POST", "oauth_providers", String.format(provider, "Auth0 1414", ""), 400);
        assertNull(TestDb.value("SELECT \"ID\" FROM \"OAuthProviders\" WHERE \"NAME\" = 'Auth0 1414'"));
    }

    @Test
    void oauthProviderOfALoginFeatureKeptAndNotOfferedForAnother() throws Exception {
        String provider = "{\"oauth_provider\": {\"provider_name\": \"%s\", \"client_id\": \"c\", \"endpoint_url\": \"http://localhost/a\", \"token_url\": \"http://localhost/t\","
                + " \"additional_fields\": [{\"oauth_field_name\": \"email\", \"sd_field_name\": \"email_id\"}]}}";
        String used = call("POST", "oauth_providers", String.format(provider, "Ping 1414"), 200).getJSONObject("oauth_provider").getString("id");
        call("POST", "oauth_providers", String.format(provider, "Duo 1414"), 200);
        JSONObject added = call("POST", "oauth_features", "{\"oauth_feature\": {\"feature_name\": \"AUTHENTICATION\", \"provider\": {\"id\": " + used + "}}}", 200)
                .getJSONObject("oauth_feature"); // shown with its provider's fields
        assertEquals("email", added.getJSONObject("provider").getJSONArray("additional_fields").getJSONObject(0).getString("oauth_field_name"));
        String feature = added.getString("id");
        String offered = call("GET", "oauth_providers", "{\"list_info\": {\"row_count\": 100}, \"context\": \"AUTHENTICATION\"}", 200).getJSONArray("oauth_providers").toString();
        assertTrue(offered.contains("Duo 1414") && !offered.contains("Ping 1414"), offered);
        call("DELETE", "oauth_providers/" + used, null, 404); // its feature refers to it
        call("DELETE", "oauth_features/" + feature, null, 200);
        call("GET", "oauth_providers/" + used, null, 404); // gone with its feature
    }

    @Test
    void roleAssociationHistoryOfAddAndUpdate() throws Exception {
        String history = "SELECT COUNT(*) FROM \"AdminAuditHistory\" h JOIN \"AdminAuditHistoryDiff\" d ON d.\"HISTORYID\" = h.\"HISTORYID\" WHERE h.\"OPERATION\" = ? AND d.\"CURRENT_VALUE\" = ?";
        long adds = ((Number) TestDb.value(history, "region_role_association_add_2", "2")).longValue();
        String id = call("POST", "region_role_associations", "{\"region_role_association\": {\"region\": {\"id\": \"1\"}, \"org_role\": {\"id\": \"2\"}, \"user\": {\"id\": \"2\"}}}", 200)
                .getJSONObject("region_role_association").getString("id");
        call("PUT", "region_role_associations/" + id, "{\"region_role_association\": {\"user\": {\"id\": \"1\"}}}", 200);
        call("PUT", "region_role_associations/" + id, "{\"region_role_association\": {\"user\": {\"id\": \"991414\"}}}", 400);
        assertEquals(adds + 1, ((Number) TestDb.value(history, "region_role_association_add_2", "2")).longValue());
        assertEquals("2", TestDb.value("SELECT d.\"PREV_VALUE\" FROM \"AdminAuditHistory\" h JOIN \"AdminAuditHistoryDiff\" d ON d.\"HISTORYID\" = h.\"HISTORYID\""
                + " WHERE h.\"OPERATION\" = 'region_role_association_edit_2' ORDER BY h.\"HISTORYID\" DESC LIMIT 1"));
        call("DELETE", "region_role_associations/" + id, null, 200);
    }

    @Test
    void userAccountOfAnAssetGoesInTheAssetsHistory() throws Exception {
        Http.behind("POST", "assets/1/user_accounts", new JSONObject("{\"asset_sub_user_account\": {\"name\": \"u1414\", \"sid\": \"S-1-5-1414\"}}"), 200);
        assertEquals("user_accounts", TestDb.value("SELECT d.\"COLUMNNAME\" FROM \"AssetHistoryDiff\" d JOIN \"AssetHistory\" h ON h.\"HISTORYID\" = d.\"HISTORYID\""
                + " WHERE h.\"RESOURCEID\" = 1 AND d.\"CURRENT_VALUE\" = 'S-1-5-1414'"));
    }

    @Test
    void servicePackAddWrittenInTheSubFormsHistory() throws Exception {
        JSONObject pack = new JSONObject("{\"asset_sub_service_pack\": {\"service_pack\": \"SP 1414\", \"workstation\": {\"id\": \"1\"}, \"version\": \"\"}}");
        JSONObject added = Http.behind("POST", "service_packs", pack, 200).getJSONObject("asset_sub_service_pack");
        assertEquals("-", added.getString("version")); // ServicePackEntityValidator fills the empty version
        String id = added.getString("id");
        assertEquals(Long.valueOf(id), ((Number) TestDb.value("SELECT \"SUBRESOURCEID\" FROM \"AssetSubHistory\" WHERE \"DESCRIPTION\" = 'Service Pack add' ORDER BY \"HISTORYID\" DESC LIMIT 1")).longValue());
        Http.behind("POST", "service_packs", new JSONObject("{\"asset_sub_service_pack\": {\"workstation\": {\"id\": \"1\"}}}"), 400);
    }

    @Test
    void networkWithoutARange() throws Exception {
        String id = call("POST", "networks", "{\"network\": {\"network_address\": \"10.14.14.0\"}}", 200).getJSONObject("network").getString("id");
        assertEquals(0, call("GET", "networks/" + id, null, 200).getJSONObject("network").getInt("last_scan_total_count"));
        assertEquals(9, call("PUT", "networks/" + id, "{\"network\": {\"start_ip\": \"10.14.14.1\", \"end_ip\": \"10.14.14.9\"}}", 200).getJSONObject("network").getInt("last_scan_total_count"));
    }

    @Test
    void suspendedMaintenanceEditedOnlyWithItsSchedulerAndThenEnabled() throws Exception {
        String id = call("POST", "maintenances", "{\"maintenance\": {\"name\": \"UPS check 1414\", \"scheduler\": {\"id\": 4}}}", 200).getJSONObject("maintenance").getString("id");
        call("POST", "maintenances", "{\"maintenance\": {\"name\": \"Fan check 1414\"}}", 200);
        call("PUT", "maintenances/" + id + "/suspend", null, 200);
        call("PUT", "maintenances/" + id, "{\"maintenance\": {\"description\": \"Monthly\"}}", 400); // its stored scheduler is not given
        JSONObject edited = call("PUT", "maintenances/" + id, "{\"maintenance\": {\"description\": \"Monthly\", \"scheduler\": {\"id\": 5}}}", 200).getJSONObject("maintenance");
        assertEquals("1 5", edited.getString("maintenance_state") + " " + edited.getJSONObject("scheduler").getString("id"));
    }

    @Test
    void noteEditedWithItsEditorOnlyWhenItsTextChanges() throws Exception {
        String id = Http.behind("POST", "assets/1/notes", new JSONObject("{\"note\": {\"description\": \"Fan 1414 replaced\"}}"), 200).getJSONObject("note").getString("id");
        assertTrue(Http.behind("PUT", "assets/1/notes/" + id, new JSONObject("{\"note\": {\"asset\": {\"id\": 1}}}"), 200).getJSONObject("note").isNull("last_updated_by"));
        JSONObject note = Http.behind("PUT", "assets/1/notes/" + id, new JSONObject("{\"note\": {\"description\": \"Fan 1414 and PSU replaced\"}}"), 200).getJSONObject("note");
        assertEquals("administrator", note.getJSONObject("last_updated_by").getString("name"));
    }

    @Test
    void o365AccountReachesItsTenantOnceAdded() throws Exception {
        TestDb.o365("t1414", new JSONObject("{\"clients\": {\"app-1414\": \"s1414\"}, \"organization\": {\"id\": \"o1414\"}, \"subscribedSkus\": [{\"skuPartNumber\": \"E3\"}]}"));
        String account = "{\"o365_account\": {\"tenant_id\": \"%s\", \"client_id\": \"app-1414\", \"client_secret\": \"s1414\", \"tenant_name\": \"%s\"}}";
        String id = call("POST", "o365_accounts", String.format(account, "t1414", "t1414"), 200).getJSONObject("o365_account").getString("id");
        JSONObject data = call("GET", "o365_accounts/" + id + "/fetch_graphdata", null, 200).getJSONObject("fetch_graphdata");
        assertEquals("o1414 E3", data.getJSONArray("organization").getJSONObject(0).get("id") + " " + data.getJSONArray("licenses").getJSONObject(0).get("skuPartNumber"));
        String other = call("POST", "o365_accounts", String.format(account, "u1414", "u1414"), 200).getJSONObject("o365_account").getString("id");
        call("GET", "o365_accounts/" + other + "/fetch_graphdata", null, 404); // a tenant its host does not know
    }

    @Test
    void alternateWeekRuleKeepsItsStartDay() throws Exception {
        String hour = operationalHour("Rota 1414");
        call("POST", "operational_hours/" + hour + "/exception_rules", "{\"oh_exception_rule\": {\"week_day\": 3, \"week_number\": \"7\", \"is_working\": false}}", 400);
        long day = java.time.LocalDate.of(2027, 1, 4).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        JSONObject rule = call("POST", "operational_hours/" + hour + "/exception_rules", "{\"oh_exception_rule\": {\"week_day\": 2, \"week_number\": \"7\", \"is_working\": false,"
                + " \"start_date\": {\"value\": \"" + day + "\"}}}", 200).getJSONObject("oh_exception_rule");
        assertEquals(day, rule.getJSONObject("start_date").getLong("value"));
        assertEquals(java.sql.Date.valueOf("2027-01-04"), TestDb.value("SELECT \"STARTDATE\" FROM \"OHExceptionRule\" WHERE \"EXCEPTIONRULEID\" = ?", rule.getLong("id")));
    }

    @Test
    void defaultMeteringKeepsItsName() throws Exception {
        assertEquals("api.validation.noneditable", Http.message(Http.behind("PUT", "software_meterings/1", new JSONObject("{\"software_metering\": {\"name\": \"Not default\"}}"), 400)));
        Http.behind("PUT", "software_meterings/1", new JSONObject("{\"software_metering\": {\"max_run_count\": 30}}"), 200);
    }

    @Test
    void softwareSuiteOfTwoOrMoreComponentsOfNoOtherSuite() throws Exception {
        String[] software = new String[3];
        for (int i = 0; i < 3; i++) {
            software[i] = call("POST", "softwares", "{\"software\": {\"name\": \"Part 44 " + i + "\", \"manufacturer\": {\"id\": 1}, \"type\": {\"id\": 1}}}", 200).getJSONObject("software").getString("id");
        }
        String suite = "{\"software_suite\": {\"name\": \"%s\", \"manufacturer\": {\"id\": 1}, \"type\": {\"id\": 1}, \"rule_value\": 1, \"suite_components\": [%s]}}";
        assertEquals("sdp.sw.add.group.error", Http.message(call("POST", "software_suites", String.format(suite, "Suite 44 A", "{\"id\": " + software[0] + "}"), 400)));
        call("POST", "software_suites", String.format(suite, "Suite 44 B", "{\"id\": " + software[0] + "}, {\"id\": " + software[1] + "}"), 200);
        assertEquals("sdp.sw.manufacturer.license.metric.map.add.error.suite.component",
                Http.message(call("POST", "software_suites", String.format(suite, "Suite 44 C", "{\"id\": " + software[1] + "}, {\"id\": " + software[2] + "}"), 400)));
    }

    @Test
    void suiteComponentRemovedBecomesTheSuiteWhereTheSuiteIsInstalled() throws Exception {
        String[] software = new String[3];
        for (int i = 0; i < 3; i++) {
            software[i] = call("POST", "softwares", "{\"software\": {\"name\": \"Part 26 " + i + "\", \"manufacturer\": {\"id\": 1}, \"type\": {\"id\": 1}}}", 200).getJSONObject("software").getString("id");
        }
        String other = Http.behind("POST", "assets", "asset", new JSONObject().put("name", "A26-S").put("product", Http.ref(1)).put("state", Http.ref(2)), 200).getJSONObject("asset").getString("id");
        for (String installed : new String[]{"1:0", "1:1", other + ":0"}) { // the suite's two components on workstation 1, one on the other
            String[] at = installed.split(":");
            Http.behind("POST", "assets/" + at[0] + "/installations", "software_installation", new JSONObject().put("software", Http.ref(Long.parseLong(software[Integer.parseInt(at[1])]))), 200);
        }
        String suite = "{\"software_suite\": {\"name\": \"Suite 26\", \"manufacturer\": {\"id\": 1}, \"type\": {\"id\": 1}, \"rule_value\": %s, \"suite_components\": [{\"id\": %s}, {\"id\": %s}]}}";
        String id = call("POST", "software_suites", String.format(suite, 3, software[0], software[1]), 200).getJSONObject("software_suite").getString("id");
        call("PUT", "software_suites/" + id, String.format(suite, 2, software[0], software[1]), 200); // workstation 1 holds the suite
        call("PUT", "software_suites/" + id, String.format(suite, 2, software[1], software[2]), 200);
        String installation = "SELECT \"SOFTWAREID\" FROM \"SoftwareInfo\" WHERE \"WORKSTATIONID\" = ? AND \"SOFTWAREID\" IN (?, ?)";
        assertEquals(id + " " + software[0], TestDb.value(installation, 1, id, software[0]) + " " + TestDb.value(installation, Long.parseLong(other), id, software[0]));
    }

    @Test
    void suiteAddedMarksTheWorkstationsHoldingItsComponents() throws Exception {
        String[] software = new String[2];
        for (int i = 0; i < 2; i++) {
            software[i] = call("POST", "softwares", "{\"software\": {\"name\": \"Part 31 " + i + "\", \"manufacturer\": {\"id\": 1}, \"type\": {\"id\": 1}}}", 200).getJSONObject("software").getString("id");
        }
        for (String component : software) { // both components on workstation 1
            Http.behind("POST", "assets/1/installations", "software_installation", new JSONObject().put("software", Http.ref(Long.parseLong(component))), 200);
        }
        String suite = "{\"software_suite\": {\"name\": \"Suite 31\", \"manufacturer\": {\"id\": 1}, \"type\": {\"id\": 1}, \"rule_value\": 2, \"suite_components\": [{\"id\": %s}, {\"id\": %s}]}}";
        String id = call("POST", "software_suites", String.format(suite, software[0], software[1]), 200).getJSONObject("software_suite").getString("id");
        assertEquals(id, String.valueOf(TestDb.value("SELECT \"SUITEID\" FROM \"SoftwareInfo\" WHERE \"WORKSTATIONID\" = 1 AND \"SOFTWAREID\" = ?", software[0])));
    }

    @Test
    void slideIsADraftUnlessSaidOtherwise() throws Exception {
        assertTrue(call("POST", "tour_details/1/slide_details", "{\"slide_detail\": {\"title\": \"Draft 1414\"}}", 200).getJSONObject("slide_detail").getBoolean("is_draft"));
        call("POST", "tour_details/1/slide_details", "{\"slide_detail\": {\"title\": \"Live 1414\", \"is_draft\": false}}", 400);
    }

    @Test
    void embeddedSlideKeepsItsFramesSourceAndIsDisabled() throws Exception {
        String embed = "{\"slide_detail\": {\"title\": \"Embed 44\", \"type\": \"embed\", \"link\": \"%s\"}}";
        JSONObject slide = call("POST", "tour_details/1/slide_details", String.format(embed, "<div><iframe width=\\\"5\\\" src=\\\"https://video.example/44\\\"></iframe></div>"), 200).getJSONObject("slide_detail");
        assertEquals("<iframe src=\"https://video.example/44\"> </iframe>", slide.getString("link"));
        call("POST", "tour_details/1/slide_details", String.format(embed, "javascript:alert(44)"), 400);
        assertEquals(false, call("PUT", "tour_details/1/slide_details/" + slide.getString("id") + "/disable", null, 200).getJSONObject("slide_detail").getBoolean("is_enabled"));
    }

    @Test
    void embeddedSlideWithoutItsLinkRefusedOnTheLink() throws Exception {
        JSONObject answer = call("POST", "tour_details/1/slide_details", "{\"slide_detail\": {\"title\": \"Embed 47\", \"type\": \"embed\"}}", 400);
        assertEquals("4001 link", Http.code(answer) + " " + answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("field"));
    }

    @Test
    void embeddedSlidesNewLinkCheckedWithoutItsType() throws Exception {
        String id = call("POST", "tour_details/1/slide_details", "{\"slide_detail\": {\"title\": \"Embed 43\", \"type\": \"embed\", \"link\": \"https://video.example/43\"}}", 200)
                .getJSONObject("slide_detail").getString("id");
        call("PUT", "tour_details/1/slide_details/" + id, "{\"slide_detail\": {\"link\": \"javascript:alert(43)\"}}", 400);
    }

    @Test
    void oneSelfServiceTourALanguage() throws Exception {
        String tour = "{\"tour_detail\": {\"name\": \"%s\", \"language\": \"en_US\", \"module\": \"SSP\"}}";
        String id = call("POST", "tour_details", String.format(tour, "SSP 44"), 200).getJSONObject("tour_detail").getString("id");
        call("POST", "tour_details", String.format(tour, "SSP 44 again"), 400);
        call("DELETE", "tour_details/" + id, null, 200);
    }

    @Test
    void earlierAssetListAnswersTheLicenceRefusalAsAList() throws Exception {
        JSONObject refused = call("GET", "assets_bc", null, 403);
        assertEquals(0, refused.getJSONArray("assets_bc").length());
        assertEquals(0, refused.getJSONObject("list_info").getInt("row_count"));
        assertEquals(0, call("GET", "assets_bc/product/allowed_values", null, 403).getJSONArray("asset_bc").length()); // and its allowed values as none
    }
}
