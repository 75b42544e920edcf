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
        int[] status = new int[1];
        for (String name : new String[]{"synced-toner", "synced-paper"}) {
            Http.v3("POST", "consumable_consumables", new JSONObject().put("consumable_consumable", new JSONObject().put("name", name)), status);
            assertEquals(200, status[0]);
        }
        JSONObject mapping = new JSONObject().put("source_field", new JSONObject().put("name", "name")).put("destination_field", new JSONObject().put("name", "name"));
        Http.v3("POST", "ci_sync_rules", new JSONObject().put("ci_sync_rule", new JSONObject().put("source_module", new JSONObject().put("id", 20))
                .put("destination_module", new JSONObject().put("id", 31)).put("field_mapping", new JSONArray().put(mapping))), status);
        assertEquals(200, status[0]);

        String linked = "SELECT COUNT(*) FROM \"CIStatus\" s JOIN \"EntityInstanceAssociation\" a ON a.\"ASSOCIATED_INSTANCE_ID\" = s.\"ID\" AND a.\"ASSOCIATED_ENTITY_ID\" = 31"
                + " JOIN \"Resources\" r ON r.\"RESOURCEID\" = a.\"INSTANCE_ID\" AND r.\"RESOURCENAME\" = s.\"NAME\" WHERE s.\"NAME\" IN ('synced-toner', 'synced-paper')";
        assertTrue(await(() -> ((Number) value(linked)).longValue() == 2L));
        assertTrue(await(() -> ((Number) value("SELECT COUNT(*) FROM \"SyncRunThroughJobDetails\"")).longValue() == 0L));
    }
}
