package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sample records that show a new installation in use: the data file /sample-entries/{industry}.json
 * (else default.json) of the classpath names records by entity; each added record is remembered
 * (SampleEntries: ENTITY, RECORDID, USERID) so that they can be deleted again.
 */
public class SampleEntriesUtil extends CommonDOUtil {

    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private static SampleEntriesUtil util = null;

    public static synchronized SampleEntriesUtil getInstance() {
        if (util == null) {
            util = new SampleEntriesUtil();
        }
        return util;
    }

    /**
     * Whether sample records are being added or deleted now.
     */
    public boolean getSampleSchedulerStatus() {
        return RUNNING.get();
    }

    private static JSONObject sampleFile(String industry) throws Exception {
        InputStream in = SampleEntriesUtil.class.getResourceAsStream("/sample-entries/" + industry + ".json");
        if (in == null) {
            in = SampleEntriesUtil.class.getResourceAsStream("/sample-entries/default.json");
        }
        if (in == null) {
            throw new IllegalStateException("No sample entries for " + industry);
        }
        try (InputStream file = in) {
            return new JSONObject(new String(file.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the sample records and marks the sample data added (GlobalConfig SAMPLE_ENTRIES.SAMPLE_DATA); {entity: [ids],
     * status: SUCCESS or FAILED, failed_entities: the entities of records not added}.
     */
    public JSONObject addSampleData(Long userId, String industry) throws Exception {
        RUNNING.set(true);
        try {
            JSONObject samples = sampleFile(industry != null ? industry : "default");
            JSONObject added = new JSONObject();
            java.util.Set<String> failed = new java.util.LinkedHashSet<>();
            DataObject remembered = DataAccessUtil.getInstance().constructDataObject();
            for (String entityName : samples.keySet()) {
                Entity entity = Entity.getByName(entityName);
                JSONArray records = samples.getJSONArray(entityName);
                JSONArray ids = new JSONArray();
                for (int i = 0; entity != null && i < records.length(); i++) {
                    InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder
                            .getBuilderForBulkAPI(entity, EntityOperation.ADD, null, records.getJSONObject(i)).buildAndInvoke();
                    Object data = result.getOutputData();
                    Long id = data instanceof JSONObject ? ((JSONObject) data).optLongObject("id", null) : null;
                    if (!result.isAPICallSuccessfull() || id == null) {
                        failed.add(entityName);
                    } else {
                        ids.put(id);
                        Row row = new Row("SampleEntries");
                        row.set("ENTITY", entityName);
                        row.set("RECORDID", id);
                        row.set("USERID", userId);
                        remembered.addRow(row);
                    }
                }
                added.put(entityName, ids);
            }
            DataAccess.add(remembered);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMPLE_DATA", "SAMPLE_ENTRIES", "true");
            return added.put("status", failed.isEmpty() ? "SUCCESS" : "FAILED").put("failed_entities", String.join(",", failed));
        } finally {
            RUNNING.set(false);
        }
    }

    /**
     * Deletes the sample records that were added, newest entity first; the sample data is then no longer added.
     */
    public void deleteSampleEntriesData(Long userId) throws Exception {
        RUNNING.set(true);
        try {
            DataObject dataObject = DataAccess.get("SampleEntries", (Criteria) null);
            if (dataObject.containsTable("SampleEntries")) {
                java.util.List<Row> rows = new java.util.ArrayList<>();
                dataObject.getRows("SampleEntries").forEachRemaining(rows::add);
                java.util.Collections.reverse(rows);
                for (Row row : rows) {
                    Entity entity = Entity.getByName(row.getString("ENTITY"));
                    if (entity != null) {
                        InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(entity, row.getLong("RECORDID")).buildAndInvoke();
                    }
                }
                DataAccess.delete(new Criteria(com.adventnet.ds.query.Column.getColumn("SampleEntries", "RECORDID"), null, QueryConstants.NOT_EQUAL));
            }
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SAMPLE_DATA", "SAMPLE_ENTRIES", "false");
        } finally {
            RUNNING.set(false);
        }
    }
}
