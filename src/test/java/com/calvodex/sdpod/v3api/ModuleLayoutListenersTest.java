package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * The listeners of the module entities over HTTP: an update of a module with its layouts takes the layout's fields
 * out of the child modules' field mappings (asset modules: BaseModuleListener; CI types, from behind the CMDB's licence
 * check: TempHierarchicalModuleListener, which also deletes the child CI types through the API after their parent).
 */
class ModuleLayoutListenersTest {

    static String call(String api, String method, String path, String input) throws Exception {
        String[] answer = input == null ? Http.call(method, api + path) : Http.call(method, api + path, "input_data", input);
        assertEquals("200", answer[0], answer[1]);
        return answer[1];
    }

    /** Adds a module under the parent, maps a new user-defined field to it and updates the parent with that field in its layout (and the update fields): gives the child's id. */
    static long childLosesParentLayoutField(String api, String plural, String entity, long parent, String child, String update) throws Exception {
        long id = new JSONObject(call(api, "POST", plural, "{\"" + entity + "\": " + child + "}")).getJSONObject(entity).getLong("id");
        TestDb.exec("INSERT INTO \"ColumnAliases\" (\"API_NAME\", \"IS_UDF\") VALUES ('udf_r13_" + entity + "', TRUE)");
        Object field = TestDb.value("SELECT \"COLUMNALIASESID\" FROM \"ColumnAliases\" WHERE \"API_NAME\" = ?", "udf_r13_" + entity);
        TestDb.exec("INSERT INTO \"EntityFieldMapping\" (\"ENTITY_ID\", \"FIELD_ID\", \"IS_REMOVABLE\") VALUES (?, ?, TRUE)", id, field);
        call(api, "PUT", plural + "/" + parent, "{\"" + entity + "\": {" + update + "\"layouts\": [{\"sections\": [{\"fields\": [{\"id\": " + field + ", \"name\": \"udf_r13_" + entity + "\"}]}]}]}}");
        assertEquals(0L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"EntityFieldMapping\" WHERE \"ENTITY_ID\" = ?", id)).longValue());
        return id;
    }

    @Test
    void assetModuleUpdateWithLayouts() throws Exception {
        childLosesParentLayoutField("/api/v3/", "asset_modules", "asset_module", 2,
                "{\"name\": \"asset_r13_pad\", \"display_name\": \"R13 Pad\", \"api_plural_name\": \"asset_r13_pads\", \"parent\": {\"id\": 2}, \"asset_category\": {\"id\": 2},"
                + " \"child_product_visibility\": true, \"parent_product_visibility\": false, \"sibling_product_visibility\": false}",
                "\"parent_product_visibility\": false, \"sibling_product_visibility\": false, ");
    }

    @Test
    void ciTypeUpdateWithLayoutsAndDelete() throws Exception {
        String rack = "{\"ci_type\": {\"name\": \"cmdb_r13_rack\", \"display_name\": \"R13 Rack\", \"parent\": {\"id\": 30}}}";
        long parent = new JSONObject(call("/behind/v3/", "POST", "ci_types", rack)).getJSONObject("ci_type").getLong("id");
        long child = childLosesParentLayoutField("/behind/v3/", "ci_types", "ci_type", parent,
                "{\"name\": \"cmdb_r13_blade\", \"display_name\": \"R13 Blade\", \"parent\": {\"id\": " + parent + "}}", "");
        // the child's delete is an API call of its own, which the licence refuses: the child stays
        assertEquals("404", Http.call("DELETE", "/behind/v3/ci_types/" + parent)[0]);
        assertEquals(1L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"EntityDefinition\" WHERE \"ENTITY_ID\" = ?", child)).longValue());
    }
}
