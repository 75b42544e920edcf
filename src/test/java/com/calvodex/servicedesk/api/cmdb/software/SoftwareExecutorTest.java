package com.calvodex.servicedesk.api.cmdb.software;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.server.Http;

/** POST /api/cmdb/software adds software; its parameters are named by the server's texts (SDResourceBundle). */
class SoftwareExecutorTest {

    @Test
    void addsSoftware() throws Exception {
        SDResourceBundle texts = new SDResourceBundle(Locale.getDefault());
        String input = "<API version=\"1.0\"><records><record><parameter><name>" + texts.getString("sdp.common.name") + "</name><value>Text Pad 97</value></parameter>"
                + "<parameter><name>" + texts.getString("sdp.api.softwareci.version") + "</name><value>8.1</value></parameter></record></records></API>";
        String[] answer = Http.call("POST", "/api/cmdb/software", "OPERATION_NAME", "add", "INPUT_DATA", input);
        assertEquals("200", answer[0]);
        Object id = Http.sql("SELECT \"SOFTWAREID\" FROM \"SoftwareList\" WHERE \"SOFTWARENAME\" = 'Text Pad 97'");
        assertTrue(answer[1].contains("<software id=\"" + id + "\">Text Pad 97</software>"), answer[1]);
    }
}
