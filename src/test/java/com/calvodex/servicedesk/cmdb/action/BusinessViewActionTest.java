package com.calvodex.servicedesk.cmdb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** /BusinessViewAction.do needs the CMDB module, which the licence refuses. */
class BusinessViewActionTest {

    @Test
    void refusedByTheLicence() throws Exception {
        String[] answer = Http.call("GET", "/BusinessViewAction.do", "operation", "listView");
        assertEquals("403 AuthError", answer[0] + " " + new JSONObject(answer[1]).get("forward"));
    }
}
