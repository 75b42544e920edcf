package com.calvodex.servicedesk.api.cmdb.software;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.server.Http;

/**
 * POST /api/cmdb/software adds software from its parameters Name, Version and Manufacturer (of the type and category that
 * stand for none when it names none), as the v3 API shows it; a record without a name fails.
 */
class SoftwareExecutorTest {

    @Test
    void addsSoftware() throws Exception {
        String input = "<API version=\"1.0\"><records><record><parameter><name>Name</name><value>Text Pad 97</value></parameter>"
                + "<parameter><name>Version</name><value>8.1</value></parameter>"
                + "<parameter><name>Manufacturer</name><value>Acme 97</value></parameter></record>"
                + "<record><parameter><name>Version</name><value>2.0</value></parameter></record></records></API>";
        String[] answer = Http.call("POST", "/api/cmdb/software", "OPERATION_NAME", "add", "INPUT_DATA", input);
        assertEquals("200", answer[0]);
        assertEquals("8.1", TestDb.value("SELECT \"PRODUCTVERSION\" FROM \"SoftwareList\" WHERE \"SOFTWARENAME\" = 'Text Pad 97'"));
        Object id = TestDb.value("SELECT \"SOFTWAREID\" FROM \"SoftwareList\" WHERE \"SOFTWARENAME\" = 'Text Pad 97'");
        assertTrue(answer[1].contains("<software id=\"" + id + "\">Text Pad 97</software>") && answer[1].contains("<records failed=\"1\" success=\"1\" total=\"2\">"), answer[1]);
        JSONObject software = Http.v3("GET", "softwares/" + id, null, 200).getJSONObject("software");
        assertEquals("Acme 97 UnIdentified Others", software.optQuery("/manufacturer/name") + " " + software.optQuery("/type/name") + " " + software.optQuery("/category/name"));
    }
}
