package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

/** The user audit job over HTTP: adding a solution writes its entry to this month's audit table. */
class UserAuditListenerTest {

    @Test
    void addedSolutionIsAudited() throws Exception {
        String[] answer = Http.call("POST", "/api/v3/solutions", "input_data", "{\"solution\": {\"title\": \"Reset the spooler\"}}");
        assertEquals("200", answer[0], answer[1]);
        String id = new JSONObject(answer[1]).getJSONObject("solution").getString("id");
        String table = UserAuditUtil.getInstance().getUserAuditTableName();
        assertEquals("Reset the spooler", Http.sql("SELECT NAME FROM \"" + table + "\" WHERE MODULE = ? AND MODULE_ID = ? AND ACTION = ?", "solution", Long.valueOf(id), "ADD"));
    }
}
