package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of a list: the rows under the plural name and the list_info (start index, row
 * count, has_more_rows and, when asked, total_count).
 */
public class ListResponse extends EntityOrRelationshipResponse {

    private final ListInfo listInfo;
    private final int rowCount;
    private final boolean hasMoreRows;
    private Long totalCount;

    public ListResponse(String name, JSONArray rows, ListInfo listInfo, EntityMessages messages, int rowCount, boolean hasMoreRows) {
        super(name);
        JSONObject[] entities = new JSONObject[rows.length()];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = rows.getJSONObject(i);
        }
        this.data = entities;
        this.listInfo = listInfo != null ? listInfo : new ListInfo();
        this.rowCount = rowCount;
        this.hasMoreRows = hasMoreRows;
        if (messages != null) {
            addMessages(messages);
        }
    }

    public JSONArray getRows() {
        return data instanceof JSONArray ? (JSONArray) data : new JSONArray(data);
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject json = super.getResultJSON(operation);
        json.put(name, getRows());
        listInfo.setHasMoreRows(hasMoreRows);
        if (totalCount != null) {
            listInfo.setTotalCount(totalCount);
        }
        json.put("list_info", listInfo.toResponseJSON(rowCount));
        return json;
    }
}
