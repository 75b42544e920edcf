/*
 * Checks sync rules and their field mappings over HTTP, sending CI sync rules through Http.behind
 * and module sync rules through Http.v3, with mapping building each source and destination pair.
 * The CI test adds a rule, posts two mappings to it one at a time, reads both back, and then
 * offers a whole list that maps two source fields onto one destination. The module test posts one
 * rule three times, changing only its sub-module, to go from missing to wrong to accepted.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/**
 * Sync rules between two modules and their field mappings ({"name"} of a field of each module) over /api/v3: the
 * rule's sub-module must be a child of its source; a destination field may be mapped once.
 */
class SyncRuleJobsTest {

    /**
     * Builds one mapping object, used both as the single field_mapping of a POST and as an element
     * of the field_mapping array in a PUT.
     */
    static JSONObject mapping(String source, String destination) {
        return new JSONObject().put("source_field", new JSONObject().put("name", source)).put("destination_field", new JSONObject().put("name", destination));
    }

    @Test
    void fieldMappingsOfACiSyncRule() throws Exception {
        int[] status = new int[1];
        // The rule gets no name in the input, so the expected name is one the server assigns from
        // the source and destination modules.
        JSONObject rule = Http.behind("POST", "ci_sync_rules", new JSONObject().put("ci_sync_rule", new JSONObject()
                .put("source_module", new JSONObject().put("id", 20)).put("destination_module", new JSONObject().put("id", 31))), status).getJSONObject("ci_sync_rule");
        assertEquals("Consumable to CI Status", rule.getString("name"));
        String path = "ci_sync_rules/" + rule.getString("id");
        Http.behind("POST", path + "/field_mappings", new JSONObject().put("field_mapping", mapping("name", "name")), status);
        JSONObject added = Http.behind("POST", path + "/field_mappings", new JSONObject().put("field_mapping", mapping("site", "description")), status);
        assertEquals("description", added.getJSONObject("field_mapping").getJSONObject("destination_field").getString("name"), added.toString());
        // Reading the rule after the two single POSTs shows that both mappings were kept, instead
        // of the second replacing the first.
        JSONArray mappings = Http.behind("GET", path, null, status).getJSONObject("ci_sync_rule").getJSONArray("field_mapping");
        assertEquals(2, mappings.length());
        // Both mappings in this list target the destination "name", so the PUT is refused with the
        // duplicate destination message key.
        JSONObject twice = Http.behind("PUT", path, new JSONObject().put("ci_sync_rule", new JSONObject().put("field_mapping", new JSONArray().put(mapping("name", "name")).put(mapping("site", "name")))), status);
        assertEquals("sync.duplicate.destination.field.error", twice.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    @Test
    void subModuleIsAChildOfTheSource() throws Exception {
        int[] status = new int[1];
        JSONObject rule = new JSONObject().put("source_module", new JSONObject().put("name", "cmdb")).put("destination_module", new JSONObject().put("name", "asset_asset"));
        Http.v3("POST", "sync_rules", new JSONObject().put("sync_rule", rule), status);
        assertEquals(400, status[0]); // a CMDB source needs its sub-module
        // A sub-module that is not a child of the CMDB source is refused, and the error message
        // names the sub_module field.
        rule.put("sub_module", new JSONObject().put("name", "asset_computer"));
        JSONObject answer = Http.v3("POST", "sync_rules", new JSONObject().put("sync_rule", rule), status);
        assertEquals("sub_module", answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
        rule.put("sub_module", new JSONObject().put("name", "cmdb_departmentci"));
        // Once the sub-module is a CMDB child, the rule is added and gets a name that the server
        // builds from the modules.
        JSONObject added = Http.v3("POST", "sync_rules", new JSONObject().put("sync_rule", rule), status).getJSONObject("sync_rule");
        assertEquals("Department to Asset", added.getString("name"));
    }
}
