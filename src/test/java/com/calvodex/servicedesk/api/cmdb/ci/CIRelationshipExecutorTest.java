package com.calvodex.servicedesk.api.cmdb.ci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.api.cmdb.CMDBBehindLicence;
import com.calvodex.servicedesk.server.Http;

/**
 * /api/cmdb/cirelationships adds, reads (both ways, by type) and deletes the relationships between CIs through the v3 API:
 * the CMDB's licence refuses them, and from just behind it an unknown CI is refused.
 */
class CIRelationshipExecutorTest {

    private static String relationship(String from, String to, String type) {
        return "<relationship><fromci><name>" + from + "</name></fromci><toci><name>" + to + "</name></toci><relationshiptype>" + type + "</relationshiptype></relationship>";
    }

    @Test
    void relationshipsThroughTheV3API() throws Exception {
        String add = "<API version=\"1.0\"><relationships>" + relationship("mail-server", "mail-database", "Depends On 27")
                + relationship("mail-database", "mail-server", "Backs Up 27") + "</relationships></API>";
        String[] refused = Http.call("POST", "/api/cmdb/cirelationships", "OPERATION_NAME", "add", "INPUT_DATA", add);
        assertEquals("400 4002", refused[0] + " " + new JSONObject(refused[1]).get("code"));
        assertEquals("200", CMDBBehindLicence.call("cirelationships", "add", add)[0]);
        String[] unknown = CMDBBehindLicence.call("cirelationships", "add", "<API version=\"1.0\"><relationships>" + relationship("mail-server", "no-ci-27", "Uses") + "</relationships></API>");
        assertEquals("400 3026", unknown[0] + " " + new JSONObject(unknown[1]).get("code"));
        String read = CMDBBehindLicence.call("cirelationships/mail-database", "read", null)[1];
        assertTrue(read.contains("<value>mail-server</value></parameter><parameter><name>To CI</name><value>mail-database</value></parameter><parameter><name>Relationship Type</name><value>Depends On 27</value>")
                && read.contains("<value>mail-database</value></parameter><parameter><name>To CI</name><value>mail-server</value></parameter><parameter><name>Relationship Type</name><value>Backs Up 27</value>"), read);
        String byType = CMDBBehindLicence.call("cirelationships/mail-database/Backs%20Up%2027", "read", null)[1];
        assertTrue(byType.contains("Backs Up 27") && !byType.contains("Depends On 27"), byType);
        CMDBBehindLicence.call("cirelationships", "delete", add);
        assertTrue(!CMDBBehindLicence.call("cirelationships/mail-database", "read", null)[1].contains(" 27<"));
    }
}
