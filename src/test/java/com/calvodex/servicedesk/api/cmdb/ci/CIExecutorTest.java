package com.calvodex.servicedesk.api.cmdb.ci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.api.cmdb.CMDBBehindLicence;
import com.calvodex.servicedesk.server.Http;

/**
 * /api/cmdb/ci adds, reads, updates and deletes the CIs of a CI type through the v3 API: the CMDB's licence refuses them,
 * and from just behind it a record without a CI name is not added.
 */
class CIExecutorTest {

    private static String ci(String criteria, String rest) {
        return "<API version=\"1.0\"><citype><name>Department</name>" + criteria + rest + "</citype></API>";
    }

    private static String name(String name) {
        return "<parameter><name>CI Name</name><value>" + name + "</value></parameter>";
    }

    @Test
    void cisThroughTheV3API() throws Exception {
        String add = ci("", "<records><record>" + name("ci-a-27") + "</record><record>" + name("ci-b-27") + "</record>"
                + "<record><parameter><name>Description</name><value>nameless</value></parameter></record></records>");
        String[] refused = Http.call("POST", "/api/cmdb/ci", "OPERATION_NAME", "add", "INPUT_DATA", add);
        assertEquals("400 4002", refused[0] + " " + new JSONObject(refused[1]).get("code"));
        String added = CMDBBehindLicence.call("ci", "add", add)[1];
        assertTrue(added.contains("2 of 3 CI(s) added") && added.contains("success=\"2\" total=\"3\""), added);
        String criteria = "<criterias><criteria>" + name("ci-a-27") + "</criteria></criterias>";
        CMDBBehindLicence.call("ci", "update", ci(criteria, "<newvalue><record><parameter><name>Description</name><value>core switch</value></parameter></record></newvalue>"));
        String read = CMDBBehindLicence.call("ci", "read", ci(criteria, ""))[1];
        assertTrue(read.contains("1 CI(s) found") && read.contains("<name>CI Type</name><value>Department</value></parameter><parameter><name>Description</name><value>core switch</value>"), read);
        CMDBBehindLicence.call("ci", "delete", ci(criteria, ""));
        assertEquals("ci-b-27", TestDb.value("SELECT LISTAGG(\"CINAME\", ',') FROM \"CI\" WHERE \"CINAME\" LIKE 'ci-%-27'"));
    }
}
