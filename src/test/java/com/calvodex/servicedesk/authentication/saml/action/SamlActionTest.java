package com.calvodex.servicedesk.authentication.saml.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** SamlAction's history holds each identity provider the administrator adds; one with a wrong sign-in address is refused and leaves none. */
class SamlActionTest {

    @Test
    void historyOfTheIdentityProviders() throws Exception {
        int before = history().length();
        assertEquals("success", new JSONObject(Http.call("POST", "/SamlAction.do", "method", "addIDP", "name", "idp-97401", "login_url", "http://localhost:8094/sso")[1]).get("status"));
        assertEquals("failure", new JSONObject(Http.call("POST", "/SamlAction.do", "method", "addIDP", "name", "idp-97402", "login_url", "sso")[1]).get("status"));
        JSONArray history = history();
        assertEquals((before + 1) + " add", history.length() + " " + history.getJSONObject(history.length() - 1).get("operation"));
    }

    private static JSONArray history() throws Exception {
        return new JSONObject(Http.call("GET", "/SamlAction.do", "method", "getHistory", "sort_order", "asc")[1]).getJSONArray("history");
    }
}
