package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What an integration with another product does around the API writes of its service and variables.
 * The defaults below apply to an integration that needs nothing of its own; the integrations override
 * them.
 */
public class DefaultIntegrationHandler {

    /**
     * Whether the service can be reached with the given settings: it must name a URL when it has one.
     */
    public boolean testConnection(APIRequest req, EntityBeanObject input, Map<String, FieldDiff> diff) throws Exception {
        String url = input.optString("url", input.optString("server_url", null));
        return url == null || url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * The connection test of the integration that the input belongs to: a variable written with its
     * integration is tested with the integration's bean (its settings and variables).
     */
    public boolean commonValidation(APIRequest req, EntityBeanObject input, Map<String, FieldDiff> diff) throws Exception {
        if (req.isSubRequest() && !input.has("variables")) {
            input = ((APIRequest.SubApiRequest) req).getParentRequest().inputData.getCurrentBeanObject();
        }
        return testConnection(req, input, diff != null ? diff : new HashMap<>());
    }

    /**
     * Before the write: the integration's variables of the input are stored encrypted.
     */
    public void preFunction(APIRequest req, EntityOperation operation, EntityBeanObject input) throws Exception {
        if (input != null && input.has("value") && (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation))) {
            input.put("value", IntegrationUtil.getInstance().getEncryptedValue(input.optString("value")));
        }
    }

    /**
     * After the write: the service's history records the operation.
     */
    public void Callback(APIRequest req, EntityOperation operation, JSONObject output, EntityBeanObject input) {
        try {
            Long serviceId = output != null ? output.optLongObject("id", null) : null;
            String name = output != null ? output.optString("name", null) : null;
            if (serviceId != null && name != null) {
                IntegrationUtil.getInstance().addHistory(operation.name().toLowerCase(), name, serviceId);
            }
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(DefaultIntegrationHandler.class.getName()).log(java.util.logging.Level.SEVERE, "Integration callback failed", e);
        }
    }

    /**
     * A changed variable's stored value is kept encrypted.
     */
    public void handleVariableUpdate(EntityBeanObject variable) throws Exception {
        if (variable != null && variable.has("value")) {
            IntegrationUtil util = IntegrationUtil.getInstance();
            String value = variable.optString("value");
            if (util.getDecryptedValue(value).equals(value)) {
                variable.put("value", util.getEncryptedValue(value));
            }
        }
    }

    public List<FieldDiff> transFromDiff(EntityBeanObject input, List<FieldDiff> fieldDiffs, DataObject oldDO, DataObject newDO, String entityName) throws Exception {
        fieldDiffs.removeIf(diff -> "value".equals(diff.getFieldOrColName()) || "VALUE".equals(diff.getFieldOrColName()));
        return fieldDiffs;
    }

    public List<FieldDiff> addHistoryForOperation(Object id, String operation, String description, DataObject newDO, DataObject oldDO, NavigationInfo info,
            EntityBeanObject oldBean, EntityBeanObject newBean, String entityName, List<FieldDiff> fieldDiffs) throws Exception {
        return transFromDiff(newBean, fieldDiffs, oldDO, newDO, entityName);
    }

    /**
     * The variables of the service to delete with it: {"ids": [variable ids]}.
     */
    public HashMap<String, JSONArray> variablesForBulkDelete(JSONObject variables, String serviceName) throws Exception {
        HashMap<String, JSONArray> toDelete = new HashMap<>();
        toDelete.put("ids", IntegrationUtil.getInstance().getIntegrationVariableIDs(serviceName));
        return toDelete;
    }

    public void handleVariablesBulkDelete(String serviceName, boolean isSuccessful) {
        java.util.logging.Logger.getLogger(DefaultIntegrationHandler.class.getName()).log(java.util.logging.Level.INFO,
                "Variables of {0} deleted: {1}", new Object[]{serviceName, isSuccessful});
    }

    /**
     * The variables of the input ([{name, value}]) by name, in clear.
     */
    public JSONObject getVariableMap(JSONArray variables, String serviceName) throws Exception {
        JSONObject map = new JSONObject();
        for (int i = 0; variables != null && i < variables.length(); i++) {
            JSONObject variable = variables.optJSONObject(i);
            if (variable != null && variable.has("name")) {
                map.put(variable.getString("name"), IntegrationUtil.getInstance().getDecryptedValue(variable.optString("value", "")));
            }
        }
        return map;
    }

    public boolean HistoryforVariablesBulkDelete() {
        return true;
    }

    public JSONObject modifyHistory(JSONObject history) {
        return history;
    }
}
