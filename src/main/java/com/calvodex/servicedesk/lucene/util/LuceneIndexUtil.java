package com.calvodex.servicedesk.lucene.util;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The search index: the indexed modules (LuceneModule MODULE_ID, NAME, TABLE_NAME, KEY_COLUMN, CONFIG), the
 * index operations (LuceneOperation OPERATION_ID, NAME) and the records waiting to be indexed
 * (LuceneIndexQueue MODULE_ID, RECORD_ID, OPERATION_ID, ADDEDTIME). Search runs only when the
 * setting sdp.lucene.enabled is true.
 */
public class LuceneIndexUtil {

    private static final LuceneIndexUtil INSTANCE = new LuceneIndexUtil();

    public static LuceneIndexUtil getInstance() {
        return INSTANCE;
    }

    private static Row first(String table, String column, Object value, boolean ignoreCase) throws Exception {
        DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL, !ignoreCase));
        if (dobj.isEmpty()) {
            throw new IllegalArgumentException("No " + table + " with " + column + " " + value);
        }
        return dobj.getFirstRow(table);
    }

    public boolean isLuceneSearchEnabled() {
        return Boolean.parseBoolean(System.getProperty("sdp.lucene.enabled", "false"));
    }

    public Long getOperationId(String operation) throws Exception {
        return (Long) first("LuceneOperation", "NAME", operation, true).get("OPERATION_ID");
    }

    public Long getSearchModuleID(String moduleName) throws Exception {
        return (Long) first("LuceneModule", "NAME", moduleName, true).get("MODULE_ID");
    }

    /** The records of the module (its KEY_COLUMN) whose indexed columns of its table contain the text. */
    public List<Long> search(Long moduleId, String text) throws Exception {
        Row module = first("LuceneModule", "MODULE_ID", moduleId, false);
        String table = (String) module.get("TABLE_NAME");
        JSONArray columns = getConfig(module).optJSONArray("IndexColumn");
        Criteria criteria = null;
        for (int i = 0; columns != null && i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            if (table.equalsIgnoreCase(column.optString("tablealias", table))) {
                Criteria one = new Criteria(Column.getColumn(table, column.getString("columnname")), "*" + text + "*", QueryConstants.LIKE, false);
                criteria = criteria == null ? one : criteria.or(one);
            }
        }
        List<Long> ids = new java.util.ArrayList<>();
        if (criteria == null) {
            return ids;
        }
        String key = (String) module.get("KEY_COLUMN");
        for (java.util.Iterator<?> it = DataAccess.get(table, criteria).getRows(table); it.hasNext();) {
            ids.add((Long) ((Row) it.next()).get(key));
        }
        return ids;
    }

    public Long getModuleId(String tableName) throws Exception {
        return (Long) first("LuceneModule", "TABLE_NAME", tableName, true).get("MODULE_ID");
    }

    public void handleIndexRecord(Long moduleId, Long recordId, Long operationId) throws Exception {
        Row row = new Row("LuceneIndexQueue");
        row.set("MODULE_ID", moduleId);
        row.set("RECORD_ID", recordId);
        row.set("OPERATION_ID", operationId);
        row.set("ADDEDTIME", System.currentTimeMillis());
        WritableDataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
    }

    /** Queues {"module", "primary_key_id", "operation"} for the index. */
    public void addRecordForIndexing(JSONObject record) throws Exception {
        Long moduleId = (Long) first("LuceneModule", "NAME", record.getString("module"), true).get("MODULE_ID");
        handleIndexRecord(moduleId, record.getLong("primary_key_id"), getOperationId(record.getString("operation")));
    }

    /** The indexed module of the entity's main table, or the entity's name when it has none. */
    public String getLuceneReferModule(Entity entity) throws Exception {
        String table = entity.getIdentifierField() == null ? entity.getTableName() : entity.getIdentifierField().getTableName();
        DataObject dobj = DataAccess.get("LuceneModule", new Criteria(Column.getColumn("LuceneModule", "TABLE_NAME"), table, QueryConstants.EQUAL, false));
        return dobj.isEmpty() ? entity.getName() : (String) dobj.getFirstRow("LuceneModule").get("NAME");
    }

    private JSONObject getConfig(Row module) {
        Object config = module.get("CONFIG");
        return config == null ? new JSONObject().put("IndexColumn", new JSONArray()).put("IndexTable", new JSONArray()) : new JSONObject(config.toString());
    }

    private void saveConfig(String module, JSONObject config) throws Exception {
        DataObject dobj = DataAccess.get("LuceneModule", new Criteria(Column.getColumn("LuceneModule", "NAME"), module, QueryConstants.EQUAL, false));
        Row row = dobj.getFirstRow("LuceneModule");
        row.set("CONFIG", config.toString());
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }

    /** Adds the columns and tables of conf ({"IndexColumn": [...], "IndexTable": [...]}) to the module's index. */
    public void updateSearchModule(JSONObject conf, String module) throws Exception {
        JSONObject config = getConfig(first("LuceneModule", "NAME", module, true));
        for (String key : new String[]{"IndexColumn", "IndexTable"}) {
            JSONArray current = config.optJSONArray(key) == null ? new JSONArray() : config.getJSONArray(key);
            JSONArray added = conf.optJSONArray(key);
            for (int i = 0; added != null && i < added.length(); i++) {
                if (!current.toList().contains(added.getJSONObject(i).toMap())) {
                    current.put(added.getJSONObject(i));
                }
            }
            config.put(key, current);
        }
        saveConfig(module, config);
    }

    /** Takes the table's columns out of the module's index. */
    public void removeIndexColumnName(String module, String tableName, String[] columns) throws Exception {
        JSONObject config = getConfig(first("LuceneModule", "NAME", module, true));
        List<String> names = Arrays.asList(columns);
        JSONArray kept = new JSONArray();
        JSONArray current = config.optJSONArray("IndexColumn") == null ? new JSONArray() : config.getJSONArray("IndexColumn");
        for (int i = 0; i < current.length(); i++) {
            JSONObject column = current.getJSONObject(i);
            boolean sameTable = tableName.equalsIgnoreCase(column.optString("tablealias", column.optString("table", tableName)));
            if (!(sameTable && names.contains(column.optString("columnname")))) {
                kept.put(column);
            }
        }
        saveConfig(module, config.put("IndexColumn", kept));
    }
}
