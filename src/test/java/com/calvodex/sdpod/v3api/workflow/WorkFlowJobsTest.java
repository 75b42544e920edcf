/*
 * Builds a default flow for the module with id 1 out of statements joined by connectors, each
 * action statement calling a local HTTP receiver through a workflow action, then adds notes to
 * asset 1 and counts the calls the receiver gets. The helpers post through the v3 API and return
 * the new record's id, so later calls chain on earlier ids. The flow is deleted and the receiver
 * stopped in a finally block, whatever the assertions give.
 */
package com.calvodex.sdpod.v3api.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;
import com.sun.net.httpserver.HttpServer;

/**
 * A module's default workflow runs on a record written under it (WorkFlowListener): its statements along the
 * connectors, each statement's service action through the bridge.
 */
class WorkFlowJobsTest {

    /**
     * Posts the record under its entity key, expecting 200, and returns the id of the record the
     * answer echoes.
     */
    private String add(String path, String entity, String record) throws Exception {
        return Http.behind("POST", path, entity, new JSONObject(record), 200).getJSONObject(entity).getString("id");
    }

    /**
     * Adds a statement of the type to the flow, with the action when one is given, and, when after
     * names an earlier statement, a connector from that one to the new one; returning the new id
     * lets calls be nested into a chain.
     */
    private String statement(String flow, String type, String action, String after) throws Exception {
        String id = add("statements", "flow_statement", "{\"name\": \"" + type + "\", \"type\": \"" + type + "\", \"flow\": {\"id\": " + flow + "}"
                + (action == null ? "" : ", \"action\": {\"id\": " + action + "}") + "}");
        if (after != null) {
            add("connectors", "flow_connector", "{\"source_statement\": {\"id\": " + after + "}, \"target_statement\": {\"id\": " + id + "}, \"flow\": {\"id\": " + flow + "}}");
        }
        return id;
    }

    /**
     * A service action for asset workstations that POSTs to the url, wrapped in a custom_function
     * workflow action whose id is returned.
     */
    private String hook(String name, String url) throws Exception {
        String action = add("app_service_actions", "app_service_action", "{\"name\": \"" + name + "\", \"module\": \"asset_workstation\", \"service\": {\"id\": 1},"
                + " \"actions\": [{\"key\": \"url\", \"value\": \"" + url + "\"}, {\"key\": \"method\", \"value\": \"POST\"}]}");
        return add("wfactions", "wfaction", "{\"name\": \"" + name + "\", \"type\": \"custom_function\", \"service_action\": {\"id\": " + action + "}}");
    }

    @Test
    void aNoteRunsItsAssetModulesWorkflowUpToItsTimer() throws Exception {
        // Copy-on-write because the receiver's handler adds from the server's own threads while
        // the test thread reads.
        List<String> calls = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port, read back below to build the hook urls.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/hook", exchange -> {
            calls.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 200 with no body (-1 as the length).
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        String flow = add("flow_builders", "flow_builder", "{\"name\": \"Workstation notes 41\", \"module\": {\"id\": 1}, \"is_default\": true}");
        try {
            String told = hook("Tell 41", "http://localhost:" + receiver.getAddress().getPort() + "/hook");
            // No context serves this path, so this action's call fails.
            String broken = hook("Broken 41", "http://localhost:" + receiver.getAddress().getPort() + "/nothing/there");
            // Read from the inside out: start, then the broken action, then the told action, then
            // the timer; the next line hangs a last told action after the timer.
            String timer = statement(flow, "timer", told, statement(flow, "action", told, statement(flow, "action", broken, statement(flow, "start", null, null))));
            statement(flow, "action", told, timer);
            add("assets/1/notes", "note", "{\"description\": \"Screen replaced 41\"}");
            add("assets/1/notes", "note", "{\"description\": \"Keyboard replaced 41\"}");
            assertEquals(2, calls.size(), calls.toString()); // once a note: the failed action is passed, nothing after the timer runs
            assertTrue(calls.get(0).contains("Screen replaced 41") && calls.get(1).contains("Keyboard replaced 41"), calls.toString());
        } finally {
            // Removing the default flow leaves no flow of this test to run on later writes of the
            // module.
            Http.behind("DELETE", "flow_builders/" + flow, null, new int[1]);
            receiver.stop(0);
        }
    }
}
