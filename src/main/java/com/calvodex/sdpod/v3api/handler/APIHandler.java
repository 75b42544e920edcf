package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Serves the API requests of one entity; the result goes to request.result.
 */
public interface APIHandler {

    void handleAPICall(APIRequest request) throws Exception;
}
