package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * The input of an action plugin's executor: the action, the executor and the request it came with
 * (each may be absent) and the action's data.
 */
public class ExecutorData {

    private final Object action;
    private final Object executor;
    private final Object request;
    private final JSONObject data;

    public ExecutorData(Object action, Object executor, Object request, JSONObject data) {
        this.action = action;
        this.executor = executor;
        this.request = request;
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
