package com.calvodex.servicedesk.api.cmdb.citype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.api.cmdb.CMDBBehindLicence;
import com.calvodex.servicedesk.server.Http;

/**
 * /api/cmdb/citype adds, shows and deletes CI types through the v3 API: the CMDB's licence refuses them, and from just
 * behind it a type goes under the root CI type or the parent it names; an unknown parent is refused.
 */
class CITypeExecutorTest {

    @Test
    void ciTypesThroughTheV3API() throws Exception {
        String input = "<API version=\"1.0\"><citypes><citype><name>Chassis 27</name><description>racks</description></citype>"
                + "<citype><name>Blade 27</name><parent>Chassis 27</parent></citype></citypes></API>";
        String[] refused = Http.call("POST", "/api/cmdb/citype", "OPERATION_NAME", "add", "INPUT_DATA", input);
        assertEquals("400 {\"code\":4002,\"message\":\"api.license.restricted\",\"status\":\"failed\"}", refused[0] + " " + refused[1]);
        assertEquals("200", CMDBBehindLicence.call("citype", "add", input)[0]);
        assertEquals("Configuration Item Chassis 27", TestDb.value("SELECT p.\"DISPLAY_NAME\" || ' ' || c.\"DISPLAY_NAME\" FROM \"EntityDefinition\" b"
                + " JOIN \"EntityDefinition\" c ON b.\"PARENT_ID\" = c.\"ENTITY_ID\" JOIN \"EntityDefinition\" p ON c.\"PARENT_ID\" = p.\"ENTITY_ID\" WHERE b.\"DISPLAY_NAME\" = 'Blade 27'"));
        String details = CMDBBehindLicence.call("citype/Chassis%2027", "read", null)[1];
        assertTrue(details.contains("<name>Description</name><value>racks</value>"), details);
        String[] unknown = CMDBBehindLicence.call("citype", "add", "<API version=\"1.0\"><citype><name>Sled 27</name><parent>No Such 27</parent></citype></API>");
        assertEquals("400 3026", unknown[0] + " " + new org.json.JSONObject(unknown[1]).get("code"));
        assertEquals("200", CMDBBehindLicence.call("citype/Blade%2027/delete", "delete", null)[0]);
        assertEquals(0L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"EntityDefinition\" WHERE \"DISPLAY_NAME\" IN ('Blade 27', 'Sled 27')")).longValue());
    }
}
