package com.calvodex.servicedesk.cmdb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;

/**
 * /BusinessViewAction.do needs the CMDB module, which the licence refuses; the signed-in user is the session's userID
 * it reads, and from just behind the check the views listed to him are his own private one, not another's.
 */
class BusinessViewActionTest {

    @Test
    void listOfViewsFromBehindTheLicence() throws Exception {
        TestDb.exec("INSERT INTO \"RelationshipView\" (\"ID\", \"NAME\", \"VISIBILITY\", \"CREATEDBY\") VALUES (97301, 'Mail path', 'private', 1), (97302, 'Their path', 'private', 2)");
        String[] answer = Http.call("GET", "/BusinessViewAction.do", "operation", "getListOfViews");
        assertEquals("403 AuthError", answer[0] + " " + new JSONObject(answer[1]).get("forward"));

        Long userId = (Long) Http.session(answer[2]).getAttribute("userID");
        JSONArray views = BusinessViewUtil.getInstance().getUserPermittedViews(userId, null);
        assertTrue(views.toString().contains("\"id\":97301") && !views.toString().contains("97302"), views.toString());
    }
}
