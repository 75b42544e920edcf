package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** The Endpoint Central server tells /servlet/DCIntegrationServlet that it runs; the integration is marked running. */
class DCIntegrationServletTest {

    @Test
    void serverStartedMarksTheIntegrationRunning() throws Exception {
        String[] answer = Http.call("POST", "/servlet/DCIntegrationServlet", "operation", "post_service_status", "status_code", "200", "message", "started");
        assertEquals("{\"status_code\":\"2000\",\"message\":\"success\"}", answer[1]);
        assertEquals("3", Http.sql("SELECT \"PARAM_VALUE\" FROM \"DCParams\" WHERE \"PARAM_NAME\" = ?", "DC_STATUS"));
    }
}
