package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
