/*
 * Sets up help desk 97002 and an ACTIVE PortalUsers row linking user 1 to it, then switches the
 * portal through PUT /api/v2/portals. It checks the success message, the redirect URL and the
 * UserDefaultHelpdesk row. At the end it puts the default help desk back.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/** PUT /api/v2/portals switches the user's portal. */
class MDHPortalExecutorTest {

    @Test
    void switchesThePortal() throws Exception {
        TestDb.exec("INSERT INTO \"HelpDeskDetails\" (\"ID\", \"NAME\", \"ISDEFAULT\", \"TYPEID\", \"STATUSID\") VALUES (97002, 'Facilities', FALSE, 1, 1)");
        // Without this membership row, user 1 has no link to help desk 97002 when the switch is
        // made.
        TestDb.exec("INSERT INTO \"PortalUsers\" (\"USERID\", \"HELPDESKID\", \"STATUS\") VALUES (1, 97002, 'ACTIVE')");
        String[] answer = Http.call("PUT", "/api/v2/portals", "portalid", "97002", "current_tab", "home");
        JSONObject operation = new JSONObject(answer[1]).getJSONObject("operation");
        assertEquals("changeportal.success", operation.getJSONArray("result").getJSONObject(0).getJSONObject("status").getString("message"));
        // The current_tab value "home" comes back as the redirect "/ui/home".
        assertEquals("/ui/home", operation.getJSONObject("details").getJSONArray("redirect_url").getString(0));
        assertEquals(97002L, ((Number) TestDb.value("SELECT \"HELPDESKID\" FROM \"UserDefaultHelpdesk\" WHERE \"USERID\" = 1")).longValue());
        // Puts user 1's default help desk back to 1, so the switch does not carry over into later
        // tests on the same database.
        TestDb.exec("UPDATE \"UserDefaultHelpdesk\" SET \"HELPDESKID\" = 1 WHERE \"USERID\" = 1");
    }
}
