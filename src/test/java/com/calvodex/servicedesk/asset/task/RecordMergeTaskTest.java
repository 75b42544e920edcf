/*
 * Two consumables are created over the v3 API, and a merge of one into the other is requested. The
 * test then polls the system log until the task reports completion, and checks the Resources
 * table.
 */
package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.server.Http;

/** A merge of module records is handed to RecordMergeTask: the child record goes into the parent, and the merge is logged for the user. */
class RecordMergeTaskTest {

    /**
     * The id returned by Http.add comes back as a string and is parsed to a long.
     */
    private static long consumable(String name) throws Exception {
        return Long.parseLong(Http.add("consumable_consumables", "consumable_consumable", new JSONObject().put("name", name)));
    }

    @Test
    void childRecordIsMergedIntoTheParent() throws Exception {
        long parent = consumable("merge-parent"), child = consumable("merge-child");
        // The same module object, id 20, is used as the entity of both the parent and the child.
        JSONObject module = new JSONObject().put("id", 20);
        JSONObject merge = new JSONObject().put("parent_record", new JSONObject().put("id", parent)).put("parent_entity", module)
                .put("child_records", new JSONArray().put(new JSONObject().put("child_record", new JSONObject().put("id", child)).put("child_entity", module)));
        Http.v3("PUT", "consumable_consumables/merge", new JSONObject().put("merge_record", merge), 200);

        // The merge runs after the request returns, so the log entry for user 1 is polled until it
        // appears.
        assertTrue(await(() -> value("SELECT \"ERRORLOGID\" FROM \"ErrorLog\" WHERE \"MESSAGE\" = 'CI Merge schedule is completed' AND \"USERID\" = 1") != null));
        // After the merge, the child's Resources row no longer exists.
        assertEquals(null, value("SELECT \"RESOURCENAME\" FROM \"Resources\" WHERE \"RESOURCEID\" = ?", child));
        assertEquals("merge-parent", value("SELECT \"RESOURCENAME\" FROM \"Resources\" WHERE \"RESOURCEID\" = ?", parent));
    }
}
