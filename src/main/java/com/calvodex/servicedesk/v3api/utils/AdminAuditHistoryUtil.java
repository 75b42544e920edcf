/*
 * Records one administrator audit row per change of a setting. Callers build a parameter map with
 * getParamMapForAdminAudit and pass it, with the field differences, to populateAdminAuditHistory
 * on the shared instance. That method turns the differences into a JSON array and inserts one
 * AdminAuditHistory row through DataAccess. The class keeps no state beyond the single instance.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

/**
 * The administrators' audit trail: one AdminAuditHistory row per change of a setting, with its field differences.
 */
public class AdminAuditHistoryUtil {

    private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

    public static AdminAuditHistoryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a map keyed by exactly the names populateAdminAuditHistory reads. A null argument is
     * stored as null, so that method falls back to the current user for userId and to description
     * for the name.
     */
    public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String name, Long userId, String description) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("operation", operation);
        params.put("module", module);
        params.put("entityId", entityId);
        params.put("name", name);
        params.put("userId", userId);
        params.put("description", description);
        return params;
    }

    /** Adds the audit row; params hold module, operation, entityId, name, userId (default: the current user). */
    public void populateAdminAuditHistory(List<FieldDiff> diffs, Object oldRecord, HashMap params) throws Exception {
        // A null diff list yields an empty array, which is stored as "[]".
        JSONArray diffJSON = new JSONArray();
        if (diffs != null) {
            for (FieldDiff diff : diffs) {
                // Null old or new values become JSONObject.NULL so the key stays in each entry,
                // because org.json's put drops a key whose value is null.
                diffJSON.put(new JSONObject().put("field", diff.getFieldOrColName())
                        .put("old_value", diff.getOldValue() == null ? JSONObject.NULL : diff.getOldValue())
                        .put("new_value", diff.getNewValue() == null ? JSONObject.NULL : diff.getNewValue()));
            }
        }
        Object userId = params.get("userId") != null ? params.get("userId") : ServiceDeskUtil.getInstance().getUserId();
        // The name takes precedence over description; when both are null, DESCRIPTION is stored as
        // null.
        Object description = params.get("name") != null ? params.get("name") : params.get("description");
        Row row = new Row("AdminAuditHistory");
        row.set("MODULE", params.get("module"));
        row.set("OPERATION", params.get("operation"));
        // The id is parsed from its string form, so a Long, an Integer or a numeric String all
        // work; a non-numeric value throws NumberFormatException.
        row.set("ENTITYID", params.get("entityId") == null ? null : Long.valueOf(params.get("entityId").toString()));
        row.set("DESCRIPTION", description == null ? null : description.toString());
        row.set("USERID", userId);
        row.set("AUDITTIME", System.currentTimeMillis());
        row.set("DIFF", diffJSON.toString());
        WritableDataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
    }
}
