package com.calvodex.servicedesk.cmdb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * /RelationshipMapD3Action.do needs the CMDB module, which the licence refuses; the signed-in user is the session's
 * userID it reads, and from just behind the check the map of a CI (getData) holds the CI it is related to and itself.
 */
class RelationshipMapD3ActionTest {

    @Test
    void mapOfACIFromBehindTheLicence() throws Exception {
        TestDb.exec("INSERT INTO \"InstanceRelationship\" (\"INSTANCE_ID\", \"RELATED_INSTANCE_ID\", \"RELATIONSHIP_NAME\") VALUES (1, 2, 'Depends on')");
        String[] answer = Http.call("GET", "/RelationshipMapD3Action.do", "operation", "getData", "ciId", "1");
        assertEquals("403 AuthError", answer[0] + " " + new JSONObject(answer[1]).get("forward"));

        Long userId = (Long) Http.session(answer[2]).getAttribute("userID");
        Method getData = RelationshipMapD3Action.class.getDeclaredMethod("getData", Long.class, String.class, Boolean.class, Long.class);
        getData.setAccessible(true);
        JSONObject map = (JSONObject) getData.invoke(new RelationshipMapD3Action(), 1L, null, false, userId);
        assertEquals("mail-server mail-database mail-server Depends on", map.getString("baseCIName") + " " + map.optQuery("/nodes/0/name") + " "
                + map.optQuery("/nodes/1/name") + " " + map.optQuery("/links/0/name"), map.toString());
    }
}
