package com.calvodex.servicedesk.additionalfields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * Additional fields over /api/v3: a field of a custom module gets its column in the module's table (its category's
 * agent names it) and loses it with the field; a field's options are indexed in order, and the default one becomes
 * the field's default value; a module's records keep their values of its fields, checked against the fields' types; a text field
 * of assets or CIs joins their search settings.
 */
class AdditionalFieldJobsTest {

    static JSONObject call(String method, String path, String entity, JSONObject record, int expected) throws Exception {
        return Http.v3(method, path, record == null ? null : new JSONObject().put(entity, record), expected);
    }

    static Object column(String name) throws Exception {
        return TestDb.value("SELECT \"DATA_TYPE\" FROM INFORMATION_SCHEMA.COLUMNS WHERE \"TABLE_NAME\" = 'CmVisitor' AND \"COLUMN_NAME\" = ?", name);
    }

    @Test
    void fieldsOfACustomModuleAndTheirOptions() throws Exception {
        JSONObject field = new JSONObject().put("name", "visitor_badge").put("display_name", "Badge").put("field_type", "Single Line")
                .put("category", new JSONObject().put("name", "custom_module")).put("module", new JSONObject().put("name", "cm_visitor"));
        String badge = call("POST", "udf_fields", "udf_field", field, 200).getJSONObject("udf_field").getString("id");
        assertEquals("CHARACTER VARYING", column("UDF_VISITOR_BADGE"));
        assertEquals("CmVisitor", TestDb.value("SELECT \"TABLENAME\" FROM \"ColumnAliases\" WHERE \"COLUMNALIASESID\" = ?", Long.valueOf(badge)));
        call("POST", "udf_fields", "udf_field", field, 400); // the name is taken
        String gate = call("POST", "udf_fields", "udf_field", field.put("name", "visitor_gate").put("field_type", "Pick List"), 200).getJSONObject("udf_field").getString("id");
        call("POST", "udf_fields/" + gate + "/options", "option", new JSONObject().put("name", "North"), 200);
        JSONObject south = call("POST", "udf_fields/" + gate + "/options", "option", new JSONObject().put("name", "South").put("default", true), 200).getJSONObject("option");
        assertEquals("2", south.getString("index"));
        JSONObject gateField = call("GET", "udf_fields/" + gate, null, null, 200).getJSONObject("udf_field");
        assertEquals(south.getString("id"), gateField.getJSONObject("default_value").getString("id"));
        assertEquals("published", gateField.getJSONObject("status").getString("internal_name"));
        call("DELETE", "udf_fields/" + badge, null, null, 200);
        assertNull(column("UDF_VISITOR_BADGE"));
    }

    @Test
    void textFieldsOfAssetsAndCIsJoinTheirSearchSettings() throws Exception {
        for (String category : new String[]{"asset", "cmdb"}) {
            call("POST", "udf_fields", "udf_field", new JSONObject().put("name", category + "_serial_26").put("display_name", "Serial 26").put("field_type", "Single Line")
                    .put("category", new JSONObject().put("name", category)), 200);
        }
        String config = "SELECT \"CONFIG\" FROM \"LuceneModule\" WHERE \"NAME\" = ?";
        assertTrue(String.valueOf(TestDb.value(config, "asset_asset")).contains("\"columnname\":\"UDF_ASSET_SERIAL_26\""));
        assertTrue(String.valueOf(TestDb.value(config, "cmdb")).contains("\"columnname\":\"UDF_CMDB_SERIAL_26\""));
    }

    @Test
    void deletedTextFieldOfAssetsLeavesTheirSearchSettings() throws Exception {
        String id = call("POST", "udf_fields", "udf_field", new JSONObject().put("name", "asset_lot_31").put("display_name", "Lot 31").put("field_type", "Single Line")
                .put("category", new JSONObject().put("name", "asset")), 200).getJSONObject("udf_field").getString("id");
        assertEquals("Resources", call("GET", "udf_fields/" + id, null, null, 200).getJSONObject("udf_field").getString("table_name"));
        System.setProperty("sdp.lucene.enabled", "true");
        try {
            Http.behind("GET", "asset_computers", "list_info", new JSONObject().put("search_string", "31"), 200); // computers searched through the asset index
        } finally {
            System.clearProperty("sdp.lucene.enabled");
        }
        call("DELETE", "udf_fields/" + id, null, null, 200);
        assertFalse(String.valueOf(TestDb.value("SELECT \"CONFIG\" FROM \"LuceneModule\" WHERE \"NAME\" = ?", "asset_asset")).contains("UDF_ASSET_LOT_31"));
    }

    @Test
    void valuesOfAModulesFieldsCheckedAndKept() throws Exception {
        call("POST", "udf_fields", "udf_field", new JSONObject().put("name", "visitor_seats").put("display_name", "Seats").put("field_type", "Numeric")
                .put("category", new JSONObject().put("name", "custom_module")).put("module", new JSONObject().put("name", "cm_visitor")), 200);
        JSONObject visitor = new JSONObject().put("name", "Seated 31").put("udf_fields", new JSONObject().put("visitor_seats", "3"));
        JSONObject added = Http.behind("POST", "cm_visitors", "cm_visitor", visitor, 200).getJSONObject("cm_visitor");
        assertEquals(3L, TestDb.value("SELECT \"UDF_VISITOR_SEATS\" FROM \"CmVisitor\" WHERE \"ID\" = ?", added.getLong("id")));
        assertEquals("3", Http.behind("GET", "cm_visitors/" + added.getString("id"), null, 200).getJSONObject("cm_visitor").getJSONObject("udf_fields").getString("visitor_seats"));
        visitor.put("name", "Seated 31 B").getJSONObject("udf_fields").put("visitor_seats", "three");
        Http.behind("POST", "cm_visitors", "cm_visitor", visitor, 400); // not a number
    }
}
