package com.calvodex.framework.sqlbuilder;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List views of the older API's modules, read through the v3 API of the module's entity.
 */
public class APIUtil {

    /**
     * The records of the module that match the filter (list_info, fields_required), only the one
     * of that id when given, under the module's name; a sub-entity's records when one is named.
     */
    public JSONObject getListViewData(JSONObject filter, String moduleName, String subEntityName, Long id) throws Exception {
        String entityName = AQBManager.getInstance().getModuleDetails(moduleName).entityName;
        JSONObject input = new JSONObject(filter.toString());
        JSONObject listInfo = input.optJSONObject("list_info") == null ? new JSONObject() : input.getJSONObject("list_info");
        if (id != null) {
            listInfo.put("search_criteria", new JSONObject().put("field", "id").put("condition", "is").put("value", id));
        }
        input.put("list_info", listInfo);
        APIRequest request = SDPAPIUtil.invokeListAPICall(entityName, input, null, null, null, ServiceDeskUtil.getInstance().getUserId(), false, false, null, null, null, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            throw new ValidationException(request.er.getResultJSON(EntityOperation.GET).toString(), APIConstants.GENERAL_FAILURE);
        }
        JSONObject result = request.er.getResultJSON(EntityOperation.GET);
        JSONArray rows = result.optJSONArray(request.entity.getPluralName());
        JSONArray data = rows == null ? new JSONArray() : rows;
        if (subEntityName != null && !subEntityName.equals(moduleName)) {
            JSONArray subRows = new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                Object sub = data.getJSONObject(i).opt(subEntityName);
                if (sub instanceof JSONArray) {
                    ((JSONArray) sub).forEach(subRows::put);
                } else if (sub != null && sub != JSONObject.NULL) {
                    subRows.put(sub);
                }
            }
            data = subRows;
        }
        return new JSONObject().put(moduleName, data).put("list_info", result.optJSONObject("list_info") == null ? listInfo : result.getJSONObject("list_info"));
    }
}
