/*
 * Exercises the CI relationship endpoints over HTTP through Http.behind, and each test builds the
 * records it reads. The first test creates a relationship type, a CI type relationship that uses
 * it, and two CI relationships: one out of a new CI and one into it. It then reads
 * _get_all_relationships and expects the outgoing links under the type id and the incoming ones
 * under that id negated. The other tests cover a CI linked to an asset instance, and a CI type
 * made at run time that is served under its own plural at once.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * A CI's relationships both ways (_get_all_relationships, which the earlier ci_relationships API reads): by type,
 * the inverse under the type's id negated, then by the related CIs' type.
 */
class CIRelationshipsTest {

    private final int[] status = new int[1];

    /**
     * Parses the request body from JSON text and keeps null as null for GETs without a body; every
     * call is handed the same one-element status array.
     */
    private JSONObject behind(String method, String path, String input) throws Exception {
        return Http.behind(method, path, input == null ? null : new JSONObject(input), status);
    }

    @Test
    void aCIsRelationshipsBothWays() throws Exception {
        // The new type's id comes back as a string and is spliced unquoted into later JSON, where
        // its digits read as a number.
        String type = behind("POST", "relationship_types", "{\"relationship_type\": {\"name\": \"Hosts 42\", \"inverse_name\": \"Hosted On 42\"}}").getJSONObject("relationship_type").getString("id");
        // Asks for up to 100 rows so that the listing reaches both the new type and its inverse.
        JSONArray types = behind("GET", "relationship_types", "{\"list_info\": {\"row_count\": 100}}").getJSONArray("relationship_types");
        boolean inverse = false; // RelationshipTypeHandler lists each type and its inverse
        // With a created id of 17, for example, the loop looks for an entry whose id is "-17" and
        // whose name is the inverse name "Hosted On 42".
        for (int i = 0; i < types.length(); i++) {
            inverse |= ("-" + type).equals(types.getJSONObject(i).getString("id")) && "Hosted On 42".equals(types.getJSONObject(i).getString("name"));
        }
        // The whole listing is the failure message, so a miss shows which ids came back.
        assertTrue(inverse, types.toString());
        // Both ends are module 32, so this one relationship can join the new CI to CIs 1 and 2
        // below.
        String between = behind("POST", "relationships", "{\"ci_type_relationship\": {\"name\": \"dept_hosts_42\", \"source_module\": {\"id\": 32},"
                + " \"destination_module\": {\"id\": 32}, \"association_type\": " + type + "}}").getJSONObject("ci_type_relationship").getString("id");
        String ci = behind("POST", "cmdb_departmentcis", "{\"cmdb_departmentci\": {\"name\": \"vm-host-42\"}}").getJSONObject("cmdb_departmentci").getString("id");
        TestDb.exec("INSERT INTO \"BusinessViewCI\" (\"VIEWID\", \"CIID\") VALUES (9942, ?)", Long.valueOf(ci)); // a business view that shows the CI
        // Outgoing link with the new CI as source and CI 1 as destination; its id is kept to match
        // instance_relationship_id later.
        String hosts = behind("POST", "cis/" + ci + "/assoc_ci_relationships", "{\"association_ci_relationship\": {\"source\": {\"id\": " + ci + "}, \"destination\": {\"id\": 1},"
                + " \"relationship\": {\"id\": " + between + "}}}").getJSONObject("association_ci_relationship").getString("id");
        assertNotNull(TestDb.value("SELECT \"LASTUPDATEDTIME\" FROM \"BusinessViewCI\" WHERE \"VIEWID\" = 9942")); // touched by the new relationship
        // Incoming link with CI 2 as source, which must surface under the negated type id.
        behind("POST", "cis/2/assoc_ci_relationships", "{\"association_ci_relationship\": {\"source\": {\"id\": 2}, \"destination\": {\"id\": " + ci + "}, \"relationship\": {\"id\": " + between + "}}}");
        JSONObject all = behind("GET", "cmdb_departmentcis/" + ci + "/_get_all_relationships", null).getJSONObject("get_all_relationships");
        // Outgoing links are keyed by type id, then by the related CI's type id "32", with the CIs
        // in ci_name; name, CI name and relationship id are joined into one string, so a single
        // assertion reports all three on failure.
        assertEquals("Hosts 42 mail-server " + hosts, all.getJSONObject(type).getString("name") + " "
                + all.getJSONObject(type).getJSONObject("32").getJSONArray("ci_name").getJSONObject(0).getString("name") + " "
                + all.getJSONObject(type).getJSONObject("32").getJSONArray("ci_name").getJSONObject(0).get("instance_relationship_id"));
        // The incoming side sits under "-" + type and is named by the inverse name; its group for
        // type 32 carries that type's display name.
        assertEquals("Hosted On 42 mail-database Department", all.getJSONObject("-" + type).getString("name") + " "
                + all.getJSONObject("-" + type).getJSONObject("32").getJSONArray("ci_name").getJSONObject(0).getString("name") + " "
                + all.getJSONObject("-" + type).getJSONObject("32").getString("display_name"));
        assertEquals(4007, Http.code(behind("GET", "cis/99942/_get_all_relationships", null))); // no such CI
    }

    @Test
    void aCILinkedToAnAssetOfItsOwnModule() throws Exception {
        // Links the new CI to instance 1 of linked entity 2; the response names the entity and
        // gives the module's display name.
        JSONObject ci = behind("POST", "cmdb_departmentcis", "{\"cmdb_departmentci\": {\"name\": \"ws-ci-42\", \"linked_entity\": {\"id\": 2}, \"linked_instance\": {\"id\": 1}}}")
                .getJSONObject("cmdb_departmentci");
        assertEquals("asset_workstation 1 Department", ci.getJSONObject("linked_entity").getString("name") + " " + ci.getJSONObject("linked_instance").getString("id")
                + " " + ci.getJSONObject("module").getString("display_name"));
        // Read back through the generic cis path, the CI's type reports product 1 as
        // mapped_to_product.
        assertEquals(1, behind("GET", "cis/" + ci.getString("id"), null).getJSONObject("ci").getJSONObject("ci_type").getJSONObject("mapped_to_product").getInt("id"));
        // Through the generic cis path with module 32 given explicitly, linked instance 99943 is
        // answered with error code 4001.
        assertEquals(4001, Http.code(behind("POST", "cis", "{\"ci\": {\"name\": \"ws-ci-43\", \"module\": {\"id\": 32}, \"linked_entity\": {\"id\": 2}, \"linked_instance\": {\"id\": 99943}}}")));
    }

    @Test
    void aCITypeListsTheCIsOfItsOwn() throws Exception {
        // A CI type made under parent 30 names its own plural, cmdb_blade42s, and the next call
        // already posts to that path.
        String type = behind("POST", "ci_types", "{\"ci_type\": {\"name\": \"cmdb_blade42\", \"display_name\": \"Blade 42\", \"api_plural_name\": \"cmdb_blade42s\", \"parent\": {\"id\": 30}}}")
                .getJSONObject("ci_type").getString("id");
        behind("POST", "cmdb_blade42s", "{\"cmdb_blade42\": {\"name\": \"blade-42\"}}");
        JSONArray blades = behind("GET", "cmdb_blade42s", null).getJSONArray("cmdb_blade42s");
        // Count and name are asserted as one string: the listing must hold exactly the one blade
        // made here.
        assertEquals("1 blade-42", blades.length() + " " + blades.getJSONObject(0).getString("name"));
        assertEquals(4012, Http.code(behind("POST", "cis", "{\"ci\": {\"name\": \"no-type-42\"}}"))); // a CI is of a CI type
        // The relationship is created from the source type's side; the assertion after it reads it
        // from the destination type's side.
        behind("POST", "ci_types/32/relationships", "{\"ci_type_relationship\": {\"name\": \"dept_blade_42\", \"source_module\": {\"id\": 32}, \"destination_module\": {\"id\": " + type + "}}}");
        assertEquals("dept_blade_42", behind("GET", "ci_types/" + type + "/relationships", null).getJSONArray("relationships").getJSONObject(0).getString("name")); // its destination's too
    }
}
