package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.helpdesk.util.DCServiceMonitor;
import com.calvodex.servicedesk.server.Http;

/**
 * The Endpoint Central server tells /servlet/DCIntegrationServlet that it runs: the integration is marked running
 * and the service monitor has it up (in the system log); an unexpected status is refused.
 */
class DCIntegrationServletTest {

    @Test
    void serverStartedMarksTheIntegrationRunning() throws Exception {
        String[] unexpected = Http.call("POST", "/servlet/DCIntegrationServlet", "operation", "post_service_status", "status_code", "500", "message", "started");
        assertEquals("4001", new JSONObject(unexpected[1]).get("status_code"));
        String[] answer = Http.call("POST", "/servlet/DCIntegrationServlet", "operation", "post_service_status", "status_code", "200", "message", "started");
        assertEquals("{\"status_code\":\"2000\",\"message\":\"success\"}", answer[1]);
        assertEquals("3", TestDb.value("SELECT \"PARAM_VALUE\" FROM \"DCParams\" WHERE \"PARAM_NAME\" = ?", "DC_STATUS"));
        assertTrue(DCServiceMonitor.getInstance().isDCReachable());
        assertTrue(((Number) TestDb.value("SELECT COUNT(*) FROM \"ErrorLog\" WHERE \"MESSAGE\" = ?", "Endpoint Central serve is up")).longValue() > 0);
    }
}
