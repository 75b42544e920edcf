package com.calvodex.servicedesk.cmdb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** /RelationshipMapD3Action.do needs the CMDB module, which the licence refuses. */
class RelationshipMapD3ActionTest {

    @Test
    void refusedByTheLicence() throws Exception {
        String[] answer = Http.call("GET", "/RelationshipMapD3Action.do", "operation", "getRelationships", "ciId", "1");
        assertEquals("403 AuthError", answer[0] + " " + new JSONObject(answer[1]).get("forward"));
    }
}
