/*
 * Creates two softwares and a sync rule from module 21 to module 20 that maps name to name. It
 * then polls the database until each software is linked to a destination record of the same name.
 * The job's run table must also be empty again.
 */
package com.calvodex.sdpod.v3api.jobs;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** A sync rule just made runs over its source module's records (DataSyncOneTimeJob): each gets its linked destination record. */
class DataSyncOneTimeJobTest {

    @Test
    void newRuleSyncsTheRecordsThereBefore() throws Exception {
        // Http.v3 fills this array with the HTTP status, which is checked after each call.
        int[] status = new int[1];
        for (String name : new String[]{"Synced Editor", "Synced Viewer"}) {
            Http.v3("POST", "softwares", new JSONObject().put("software", new JSONObject().put("name", name).put("manufacturer", new JSONObject().put("id", 1))), status);
            assertEquals(200, status[0]);
        }
        JSONObject mapping = new JSONObject().put("source_field", new JSONObject().put("name", "name")).put("destination_field", new JSONObject().put("name", "name"));
        // The source is module 21 and the destination module 20, with one field mapping.
        JSONObject rule = Http.v3("POST", "sync_rules", new JSONObject().put("sync_rule", new JSONObject().put("source_module", new JSONObject().put("id", 21))
                .put("destination_module", new JSONObject().put("id", 20)).put("field_mapping", new JSONArray().put(mapping))), status);
        assertEquals(200, status[0], rule.toString());

        // Counts the two softwares that have an EntityInstanceAssociation row for entity 21
        // leading to a Resources row for entity 20 with the same name.
        String linked = "SELECT COUNT(*) FROM \"SoftwareList\" s JOIN \"EntityInstanceAssociation\" a ON a.\"INSTANCE_ID\" = s.\"SOFTWAREID\" AND a.\"ENTITY_ID\" = 21"
                + " JOIN \"Resources\" r ON r.\"RESOURCEID\" = a.\"ASSOCIATED_INSTANCE_ID\" AND a.\"ASSOCIATED_ENTITY_ID\" = 20 AND r.\"RESOURCENAME\" = s.\"SOFTWARENAME\""
                + " WHERE s.\"SOFTWARENAME\" IN ('Synced Editor', 'Synced Viewer')";
        // assertTrue fails if await gives false.
        assertTrue(await(() -> ((Number) value(linked)).longValue() == 2L));
        // The SyncRunThroughJobDetails table must be empty again after the run.
        assertTrue(await(() -> ((Number) value("SELECT COUNT(*) FROM \"SyncRunThroughJobDetails\"")).longValue() == 0L));
    }
}
