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

    private static long visitor(String name) throws Exception {
        int[] status = new int[1];
        return Http.v3("POST", "cm_visitors", new JSONObject().put("cm_visitor", new JSONObject().put("name", name)), status).getJSONObject("cm_visitor").getLong("id");
    }

    @Test
    void childRecordIsMergedIntoTheParent() throws Exception {
        long parent = visitor("merge-parent"), child = visitor("merge-child");
        JSONObject module = new JSONObject().put("id", 60);
        JSONObject merge = new JSONObject().put("parent_record", new JSONObject().put("id", parent)).put("parent_entity", module)
                .put("child_records", new JSONArray().put(new JSONObject().put("child_record", new JSONObject().put("id", child)).put("child_entity", module)));
        int[] status = new int[1];
        Http.v3("PUT", "cm_visitors/merge", new JSONObject().put("merge_record", merge), status);
        assertEquals(200, status[0]);

        assertTrue(await(() -> value("SELECT \"ERRORLOGID\" FROM \"ErrorLog\" WHERE \"MESSAGE\" = 'CI Merge schedule is completed' AND \"USERID\" = 1") != null));
        assertEquals(null, value("SELECT \"NAME\" FROM \"CmVisitor\" WHERE \"ID\" = ?", child));
        assertEquals("merge-parent", value("SELECT \"NAME\" FROM \"CmVisitor\" WHERE \"ID\" = ?", parent));
    }
}
