package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.calvodex.servicedesk.server.Http;

/**
 * The jobs of the v3 API, one an entity, over HTTP on the started server: list, add, get, update and delete, as the
 * cases of src/test/resources/v3api/cases-*.json give them ({path: {entity, add, update, refused, list}}). A case with
 * "refused" expects the add to be refused with that HTTP status (a licence or an outside host stands in front) and
 * its list to get the status "list" (refused too where the licence guards the whole entity); a licence's refusal
 * (403) is then followed by the whole job from just behind the check (/behind/v3). One with "refused_by_id" expects
 * the get, update and delete of the added record to be refused with that status, then runs them from behind the check;
 * one with "delete" expects the delete to answer that status and leave the record; one with "list_only" lists records
 * only.
 */
class EntityJobsTest {

    static List<Arguments> cases() throws Exception {
        List<Arguments> cases = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            try (InputStream in = EntityJobsTest.class.getResourceAsStream("/v3api/cases-" + i + ".json")) {
                JSONObject file = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (String path : file.keySet()) {
                    cases.add(Arguments.of(path, file.getJSONObject(path)));
                }
            }
        }
        return cases;
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("cases")
    void listAddGetUpdateDelete(String path, JSONObject job) throws Exception {
        String entity = job.getString("entity");
        int[] status = new int[1];
        JSONObject list = Http.v3("GET", path, null, status);
        // a refused case says what its list gets ("list"): refused too where the licence guards the whole entity
        assertEquals(job.has("refused") ? job.getInt("list") : 200, status[0], list.toString());
        if (job.optInt("refused") == 403) { // the licence refuses: the job runs from just behind the check
            Http.v3("POST", path, new JSONObject().put(entity, job.getJSONObject("add")), status);
            assertEquals(403, status[0], path);
            job = new JSONObject(job.toString()).put("behind", true);
            job.remove("refused");
            list = Http.behind("GET", path, null, status);
            assertEquals(200, status[0], list.toString());
        }
        if (job.optBoolean("list_only")) { // a view of records that it shows without their id: the list holds them
            assertTrue(list.getJSONArray(path.substring(path.lastIndexOf('/') + 1)).length() > 0, list.toString());
            return;
        }
        JSONObject added = v3(job, "POST", path, new JSONObject().put(entity, job.getJSONObject("add")), status);
        if (job.has("refused")) {
            assertEquals(job.getInt("refused"), status[0], added.toString());
            return;
        }
        assertEquals(200, status[0] / 100 * 100, added.toString());
        String id = added.getJSONObject(entity).get("id").toString();
        if (job.has("refused_by_id")) { // a licence that guards the stored record refuses its get, update and delete
            for (String method : new String[]{"GET", "PUT", "DELETE"}) {
                v3(job, method, path + "/" + id, new JSONObject().put(entity, job.getJSONObject("update")), status);
                assertEquals(job.getInt("refused_by_id"), status[0], method);
            }
            job = new JSONObject(job.toString()).put("behind", true); // then from just behind the check
        }
        JSONObject got = v3(job, "GET", path + "/" + id, null, status);
        assertEquals(id, got.getJSONObject(entity).get("id").toString());
        JSONObject update = job.getJSONObject("update");
        JSONObject updated = v3(job, "PUT", path + "/" + id, new JSONObject().put(entity, update), status);
        assertEquals(200, status[0], updated.toString());
        for (String field : update.keySet()) {
            if (!(update.get(field) instanceof JSONObject) && !(update.get(field) instanceof JSONArray)) {
                assertEquals(update.get(field).toString(), updated.getJSONObject(entity).get(field).toString(), field);
            }
        }
        v3(job, "DELETE", path + "/" + id, null, status);
        assertEquals(job.optInt("delete", 200), status[0]);
        v3(job, "GET", path + "/" + id, null, status);
        assertEquals(job.has("delete"), status[0] == 200);
        assertTrue(list.has(path.substring(path.lastIndexOf('/') + 1)), list.toString());
    }

    private static JSONObject v3(JSONObject job, String method, String path, JSONObject input, int[] status) throws Exception {
        return job.optBoolean("behind") ? Http.behind(method, path, input, status) : Http.v3(method, path, input, status);
    }
}
