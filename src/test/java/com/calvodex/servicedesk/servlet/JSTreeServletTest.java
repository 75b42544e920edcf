package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** /servlet/JSTreeServlet gives the CI type tree only with the CMDB module, which the licence refuses: no tree. */
class JSTreeServletTest {

    @Test
    void refusedByTheLicence() throws Exception {
        String[] answer = Http.call("GET", "/servlet/JSTreeServlet", "entity", "ci_type");
        assertEquals("200 ", answer[0] + " " + answer[1]);
    }
}
