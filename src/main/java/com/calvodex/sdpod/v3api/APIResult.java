package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * What a handler returns for a request: its response.
 */
public class APIResult {

    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    /** The HTTP status of the response: 200, or that of the failure. */
    public int getFinalHttpStatusCode(EntityOperation operation) {
        return er.getHttpStatus();
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }
}
