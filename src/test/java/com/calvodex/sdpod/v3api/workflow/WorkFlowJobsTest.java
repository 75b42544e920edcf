package com.calvodex.sdpod.v3api.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;
import com.sun.net.httpserver.HttpServer;

/**
 * A module's default workflow runs on a record written under it (WorkFlowListener): its statements along the
 * connectors, each statement's service action through the bridge.
 */
class WorkFlowJobsTest {

    private String add(String path, String entity, String record) throws Exception {
        return Http.behind("POST", path, entity, new JSONObject(record), 200).getJSONObject(entity).getString("id");
    }

    private String statement(String flow, String type, String action, String after) throws Exception {
        String id = add("statements", "flow_statement", "{\"name\": \"" + type + "\", \"type\": \"" + type + "\", \"flow\": {\"id\": " + flow + "}"
                + (action == null ? "" : ", \"action\": {\"id\": " + action + "}") + "}");
        if (after != null) {
            add("connectors", "flow_connector", "{\"source_statement\": {\"id\": " + after + "}, \"target_statement\": {\"id\": " + id + "}, \"flow\": {\"id\": " + flow + "}}");
        }
        return id;
    }

    private String hook(String name, String url) throws Exception {
        String action = add("app_service_actions", "app_service_action", "{\"name\": \"" + name + "\", \"module\": \"asset_workstation\", \"service\": {\"id\": 1},"
                + " \"actions\": [{\"key\": \"url\", \"value\": \"" + url + "\"}, {\"key\": \"method\", \"value\": \"POST\"}]}");
        return add("wfactions", "wfaction", "{\"name\": \"" + name + "\", \"type\": \"custom_function\", \"service_action\": {\"id\": " + action + "}}");
    }

    @Test
    void aPurchaseRequestsDefaultFlowAddsItsApprovalLevel() throws Exception {
        String levels = "purchase_requests/" + Http.add("purchase_requests", "purchase_request", new JSONObject().put("title", "Pens 97190")) + "/approval_levels";
        String level = Http.add(levels, "approval_level", new JSONObject().put("name", "Team lead"));
        String role = Http.add("org_roles", "org_role", new JSONObject().put("name", "Payer 97190").put("associated_entity", "ORG"));
        TestDb.exec("INSERT INTO \"OrgRoleToUserMapping\" (\"ORGROLEID\", \"USERID\") VALUES (?, 2)", Long.valueOf(role));
        String flow = add("flow_builders", "flow_builder", "{\"name\": \"Purchase requests 97190\", \"module\": {\"id\": 33}, \"is_default\": true}");
        try {
            String step = statement(flow, "approval", null, statement(flow, "start", null, null));
            add("statement_attributes", "flow_statement_attribute", "{\"name\": \"org_role\", \"value\": \"" + role + "\", \"statement\": {\"id\": " + step + "}}");
            Http.add(levels + "/" + level + "/approvals", "approval", new JSONObject().put("approver", Http.ref(1))); // runs the flow
            JSONObject added = Http.v3("GET", levels, null, 200).getJSONArray("approval_levels").getJSONObject(1);
            assertEquals("approval", added.getString("name"));
            assertEquals(2, Http.v3("GET", levels + "/" + added.get("id") + "/approvals", null, 200).getJSONArray("approvals").getJSONObject(0).getJSONObject("approver").getInt("id"));
            assertEquals("approval.create.from.workflow [Purchase Request]", Http.message(Http.v3("POST", levels, new JSONObject().put("approval_level", new JSONObject().put("name", "Finance")), 403)));
        } finally {
            Http.behind("DELETE", "flow_builders/" + flow, null, new int[1]);
        }
    }

    @Test
    void aPurchaseOrderAddedUnderItsModulesDefaultFlowTakesItsApprovalLevel() throws Exception {
        String flow = add("flow_builders", "flow_builder", "{\"name\": \"Purchase orders 32\", \"module\": {\"id\": 34}, \"is_default\": true}");
        try {
            String step = statement(flow, "approval", null, statement(flow, "start", null, null));
            add("statement_attributes", "flow_statement_attribute", "{\"name\": \"approver\", \"value\": \"1\", \"statement\": {\"id\": " + step + "}}");
            String levels = "purchase_orders/" + Http.add("purchase_orders", "purchase_order", new JSONObject().put("status", Http.ref(1))) + "/approval_levels"; // runs the flow
            JSONObject added = Http.v3("GET", levels, null, 200).getJSONArray("approval_levels").getJSONObject(0);
            assertEquals("approval", added.getString("name"));
            assertEquals(1, Http.v3("GET", levels + "/" + added.get("id") + "/approvals", null, 200).getJSONArray("approvals").getJSONObject(0).getJSONObject("approver").getInt("id"));
        } finally {
            Http.behind("DELETE", "flow_builders/" + flow, null, new int[1]);
        }
    }

    @Test
    void aNoteRunsItsAssetModulesWorkflowUpToItsTimer() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/hook", exchange -> {
            calls.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        String flow = add("flow_builders", "flow_builder", "{\"name\": \"Workstation notes 41\", \"module\": {\"id\": 1}, \"is_default\": true}");
        try {
            String told = hook("Tell 41", "http://localhost:" + receiver.getAddress().getPort() + "/hook");
            String broken = hook("Broken 41", "http://localhost:" + receiver.getAddress().getPort() + "/nothing/there");
            String timer = statement(flow, "timer", told, statement(flow, "action", told, statement(flow, "action", broken, statement(flow, "start", null, null))));
            statement(flow, "action", told, timer);
            add("assets/1/notes", "note", "{\"description\": \"Screen replaced 41\"}");
            add("assets/1/notes", "note", "{\"description\": \"Keyboard replaced 41\"}");
            assertEquals(2, calls.size(), calls.toString()); // once a note: the failed action is passed, nothing after the timer runs
            assertTrue(calls.get(0).contains("Screen replaced 41") && calls.get(1).contains("Keyboard replaced 41"), calls.toString());
        } finally {
            Http.behind("DELETE", "flow_builders/" + flow, null, new int[1]);
            receiver.stop(0);
        }
    }
}
