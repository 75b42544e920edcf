package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/**
 * The v3 API jobs that are operations rather than records by id, over HTTP on the started server:
 * a user's personalization by key (UserPersonalize), the personalization entries (Personalization)
 * and the sample entries' load, refused to a caller that is not the web client (SampleEntries).
 */
class OperationJobsTest {

    @Test
    void userPersonalizeByKey() throws Exception {
        int[] status = new int[1];
        JSONObject input = new JSONObject().put("user_personalize", new JSONObject().put("key", "theme").put("data", "dark"));
        assertEquals("dark", Http.v3("POST", "user_personalizes/theme", input, status).getJSONObject("user_personalize").getString("data"));
        assertEquals("dark", Http.v3("GET", "user_personalizes/theme", null, status).getJSONObject("user_personalize").getString("data"));
        assertEquals(true, Http.v3("DELETE", "user_personalizes/theme", null, status).getJSONObject("user_personalize").getBoolean("success"));
        assertEquals(0, Http.v3("GET", "user_personalizes/theme", null, status).getJSONObject("user_personalize").getJSONObject("data").length());
    }

    @Test
    void personalizationAddAndGet() throws Exception {
        int[] status = new int[1];
        Http.v3("POST", "personalizations", new JSONObject().put("personalization", new JSONObject().put("key", "layout").put("data", "wide")), status);
        assertEquals(200, status[0]);
        JSONObject got = Http.v3("GET", "personalizations", new JSONObject().put("personalization", new JSONObject().put("key", "layout")), status);
        assertEquals("wide", got.getJSONObject("personalization").getString("data"));
        JSONObject shared = new JSONObject().put("key", "banner").put("data", "on").put("is_userbased", false).put("is_portalspecific", false);
        assertEquals("banner", Http.v3("POST", "personalizations", new JSONObject().put("personalization", shared), status).getJSONObject("personalization").getString("key"));
        JSONObject all = new JSONObject().put("personalization", new JSONObject().put("key", "banner").put("is_portalspecific", false));
        assertEquals("on", Http.v3("GET", "personalizations", all, status).getJSONObject("personalization").getString("data"));
        JSONObject portal = new JSONObject().put("personalization", new JSONObject().put("key", "banner"));
        assertEquals(0, Http.v3("GET", "personalizations", portal, status).getJSONObject("personalization").getJSONObject("data").length());
    }

    @Test
    void sampleEntriesLoadRefusedOutsideTheWebClient() throws Exception {
        int[] status = new int[1];
        JSONObject result = Http.v3("POST", "sample_entries/load", null, status);
        assertEquals(400, status[0]);
        assertEquals("sdp.common.operation.autherror", result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
    }
}
