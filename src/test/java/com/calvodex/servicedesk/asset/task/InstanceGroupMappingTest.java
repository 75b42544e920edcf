package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/**
 * User groups (CE rules) over /api/v3: a new group maps the portal's users that its criteria pick at once; a user added or changed
 * afterwards is mapped by the InstanceGroupMapping task, which the user's rule listener hands the change to through
 * the task engine.
 */
class InstanceGroupMappingTest {

    static long add(String path, String entity, JSONObject record) throws Exception {
        return Long.parseLong(Http.add(path, entity, record));
    }

    static Object groupOf(long user) {
        return value("SELECT m.\"GROUPID\" FROM \"UserGroupMapping\" m JOIN \"UserGroup\" g ON g.\"GROUPID\" = m.\"GROUPID\" WHERE g.\"NAME\" = 'Q team' AND m.\"USERID\" = ?", user);
    }

    @Test
    void usersJoinTheGroupsTheirCriteriaPick() throws Exception {
        long quinn = add("users", "user", new JSONObject().put("name", "Quinn"));
        int[] status = new int[1];
        Http.v3("PUT", "users/" + quinn + "/associate_to_instance", new JSONObject().put("instances", new JSONArray().put(1)), status); // a user of the portal
        long group = add("user_groups", "user_group", new JSONObject().put("name", "Q team")
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "name").put("condition", "starts with").put("value", "Q"))));
        assertEquals(group, groupOf(quinn));
        long quade = add("users", "user", new JSONObject().put("name", "Quade"));
        long rory = add("users", "user", new JSONObject().put("name", "Rory"));
        assertTrue(await(() -> groupOf(quade) != null));
        Http.v3("PUT", "users/" + quinn, new JSONObject().put("user", new JSONObject().put("name", "Wynn")), status);
        assertTrue(await(() -> groupOf(quinn) == null));
        assertNull(groupOf(rory));
        Http.v3("PUT", "user_groups/" + group, new JSONObject().put("user_group", new JSONObject()
                .put("criteria", new JSONArray().put(new JSONObject().put("field", "name").put("condition", "starts with").put("value", "Wy")))), status);
        assertEquals(group, groupOf(quinn));
        assertNull(groupOf(quade));
        Http.v3("DELETE", "user_groups/" + group, null, status);
        assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM \"UserGroupMapping\" WHERE \"GROUPID\" = ?", group)).longValue()); // its users leave with it
    }
}
