package com.calvodex.servicedesk.api.cmdb.citype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDb;
import com.calvodex.servicedesk.api.cmdb.CMDBBehindLicence;
import com.calvodex.servicedesk.server.Http;

/**
 * POST /api/cmdb/citypeattributes reads the attributes and the CI type they go to; an unknown CI type is refused, a known one gets
 * them as fields, whose mapping into the CI type the CMDB's licence refuses.
 */
class CITypeAttributeExecutorTest {

    @Test
    void refusesAnUnknownCIType() throws Exception {
        String input = "<API version=\"1.0\"><addattribute><tocitype>No Such Type</tocitype><attributes><attribute>"
                + "<parameter><name>Attribute Name</name><value>Rack Unit</value></parameter>"
                + "<parameter><name>Type</name><value>single-line</value></parameter></attribute></attributes></addattribute></API>";
        String[] answer = Http.call("POST", "/api/cmdb/citypeattributes", "OPERATION_NAME", "add", "INPUT_DATA", input);
        assertEquals("400 3026", answer[0] + " " + new org.json.JSONObject(answer[1]).get("code"));
        assertEquals(0L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"EntityDefinition\" WHERE \"DISPLAY_NAME\" = 'Rack Unit'")).longValue());
    }

    @Test
    void addsAnAttributeToACIType() throws Exception {
        CMDBBehindLicence.call("citype", "add", "<API version=\"1.0\"><citype><name>Rack</name></citype></API>");
        String input = "<API version=\"1.0\"><addattribute><tocitype>Rack</tocitype><attributes><attribute>"
                + "<parameter><name>Attribute Name</name><value>Height</value></parameter>"
                + "<parameter><name>Type</name><value>pick-list</value></parameter>"
                + "<parameter><name>List Item</name><value>1U,2U</value></parameter></attribute></attributes></addattribute></API>";
        String[] answer = Http.call("POST", "/api/cmdb/citypeattributes", "OPERATION_NAME", "add", "INPUT_DATA", input);
        assertEquals("200", answer[0], answer[1]);
        // its mapping into the CI type is an update of the ci_type entity, which the CMDB's licence refuses: the batch is
        // rolled back, its field and options with it
        assertTrue(answer[1].contains("success=\"0\""), answer[1]);
        assertEquals(0L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"UDFOption\" o JOIN \"ColumnAliases\" c ON o.\"FIELD_ID\" = c.\"COLUMNALIASESID\""
                + " WHERE c.\"API_NAME\" = 'cmdb_height'")).longValue());
        assertEquals(0L, ((Number) TestDb.value("SELECT COUNT(*) FROM \"EntityFieldMapping\" m JOIN \"ColumnAliases\" c ON m.\"FIELD_ID\" = c.\"COLUMNALIASESID\""
                + " WHERE c.\"API_NAME\" = 'cmdb_height'")).longValue());
    }

    @Test
    void leavesNoFieldOfABatchRolledBack() throws Exception {
        CMDBBehindLicence.call("citype", "add", "<API version=\"1.0\"><citype><name>Cabinet</name></citype></API>");
        String input = "<API version=\"1.0\"><addattribute><tocitype>Cabinet</tocitype><attributes>"
                + "<attribute><parameter><name>Attribute Name</name><value>Floor</value></parameter><parameter><name>Type</name><value>single-line</value></parameter></attribute>"
                + "<attribute><parameter><name>Attribute Name</name><value>Wing</value></parameter><parameter><name>Type</name><value>single-line</value></parameter></attribute>"
                + "</attributes></addattribute></API>";
        String fields = "SELECT COUNT(*) FROM \"ColumnAliases\" WHERE \"API_NAME\" IN ('cmdb_floor', 'cmdb_wing')";
        String columns = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'CI' AND COLUMN_NAME IN ('UDF_CMDB_FLOOR', 'UDF_CMDB_WING')";
        String[] answer = Http.call("POST", "/api/cmdb/citypeattributes", "OPERATION_NAME", "add", "INPUT_DATA", input);
        assertTrue(answer[1].contains("success=\"0\" total=\"2\""), answer[1]);
        assertEquals(0L, ((Number) TestDb.value(fields)).longValue());
        assertEquals(0L, ((Number) TestDb.value(columns)).longValue());
        // the same names again, from behind the CMDB's licence: the batch is kept, the fields' columns with it
        answer = CMDBBehindLicence.call("citypeattributes", "add", input);
        assertTrue(answer[1].contains("success=\"2\" total=\"2\""), answer[1]);
        assertEquals(2L, ((Number) TestDb.value(columns)).longValue());
    }
}
