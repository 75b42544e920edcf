package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity response that also lists the tabs of the entity's details view; it takes over the data
 * and messages of the response it wraps.
 */
public class TabResponse extends EntityOrRelationshipResponse {

    private JSONArray tabs;

    public TabResponse(APIRequest apiRequest, EntityOrRelationshipResponse er) {
        super(er != null ? er.getName() : apiRequest.getEntityOrRelationshipName(), er == null || er.isEntity);
        if (er != null) {
            this.data = er.data;
            this.metaInfo = er.metaInfo;
            this.messages.addAll(er.getMessages());
        }
    }

    public void setTabs(JSONArray tabs) {
        this.tabs = tabs;
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject json = super.getResultJSON(operation);
        if (tabs != null) {
            json.put("tabs", tabs);
        }
        return json;
    }
}
