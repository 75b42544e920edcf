package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.server.Http;

/**
 * The operations that a module's workflow actions can run, listed over HTTP for the module and portal the input names:
 * the seeded operations of the consumables module without the dependent one, with their workflow configuration, the
 * same whether the module is named or given by its id; a module that does not exist is refused.
 */
class SDPActionOperationTest {

    @Test
    void operationsOfModuleAreListed() throws Exception {
        JSONObject input = new JSONObject().put("list_info", new JSONObject().put("row_count", 10))
                .put("module", new JSONObject().put("name", "consumable_consumable")).put("target_portal", 1);
        JSONArray operations = Http.v3("GET", "sdpaction_operations", input, 200).getJSONArray("sdpaction_operations");
        assertEquals(1, operations.length());
        assertEquals("update_consumable_consumable", operations.getJSONObject(0).getString("name"));
        assertEquals("consumable_consumable", operations.getJSONObject(0).getJSONObject("configurations").getString("workflow_module"));
        input.put("module", new JSONObject().put("id", WorkFlowRuleUtil.getModuleId("consumable_consumable"))); // the module by its id
        assertEquals(operations.toString(), Http.v3("GET", "sdpaction_operations", input, 200).getJSONArray("sdpaction_operations").toString());
        input.put("module", new JSONObject().put("name", "nosuch_module"));
        assertEquals(4002, Http.code(Http.v3("GET", "sdpaction_operations", input, new int[1])));
    }
}
