package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.server.Http;

/** Users over HTTP on the started server: one added with a login name and a mail address signs in and is mailed. */
class UserHandlerTest {

    @Test
    void addedUserSignsInWithHisRolesAndHasHisMail() throws Exception {
        String id = Http.add("users", "user", new JSONObject().put("name", "Signer 25").put("login_name", "signer25").put("email_id", "signer25@localhost"));
        assertEquals("signer25@localhost", ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(id)));
        assertEquals("signer25", new JSONObject(Http.callAs("signer25", "GET", "/api/v3/users/" + id)[1]).getJSONObject("user").getString("login_name"));
        // he lacks the purchase roles that the administrator has
        assertEquals("api.validation.unauthorised", Http.message(new JSONObject(Http.callAs("signer25", "GET", "/api/v3/purchase_requests/1/approval_levels/1/approvals")[1])));
    }

    @Test
    void addedUsersAreListed() throws Exception {
        Http.add("users", "user", new JSONObject().put("name", "Listed 32a").put("login_name", "listed32a").put("email_id", "listed32a@localhost"));
        Http.add("users", "user", new JSONObject().put("name", "Listed 32b").put("login_name", "listed32b").put("email_id", "listed32b@localhost"));
        String users = Http.v3("GET", "users", new JSONObject().put("list_info", new JSONObject().put("row_count", 100)), 200).getJSONArray("users").toString();
        assertTrue(users.contains("\"Listed 32a\"") && users.contains("\"Listed 32b\""), users);
    }
}
