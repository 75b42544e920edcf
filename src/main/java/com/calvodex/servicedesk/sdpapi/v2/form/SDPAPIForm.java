package com.calvodex.servicedesk.sdpapi.v2.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call of the older (v2) API: what was asked (module, id, sub-entity, operation, input) and
 * what the executor answers (statuses, output, cookies).
 */
public class SDPAPIForm {

    private final String operationName;
    private final String entity;
    private final String entityID;
    private final String sophisticatedOperation;
    private final JSONObject apiInputData;
    private final JSONArray entityInputArray;
    private final HttpServletRequest httpWrapper;
    private final JSONArray operationStatus = new JSONArray();
    private final JSONObject output = new JSONObject();
    private final List<Cookie> cookies = new ArrayList<>();
    private boolean validationNeeded = true;

    /**
     * The input is the JSON of input_data: its entry under the module name (an object or an array
     * of objects) gives the entity inputs; the rest (list_info, include, fields_required) is kept
     * as the API input.
     */
    public SDPAPIForm(HttpServletRequest request, String operationName, String entity, String entityID, String sophisticatedOperation, JSONObject inputData) {
        this.httpWrapper = request;
        this.operationName = operationName;
        this.entity = entity;
        this.entityID = entityID;
        this.sophisticatedOperation = sophisticatedOperation;
        this.apiInputData = inputData == null ? new JSONObject() : new JSONObject(inputData.toString());
        Object entityInput = this.apiInputData.remove(sophisticatedOperation != null && this.apiInputData.has(sophisticatedOperation) ? sophisticatedOperation : entity);
        if (entityInput instanceof JSONArray) {
            this.entityInputArray = (JSONArray) entityInput;
        } else {
            this.entityInputArray = new JSONArray();
            if (entityInput instanceof JSONObject) {
                this.entityInputArray.put(entityInput);
            }
        }
    }

    public String getOperationName() {
        return operationName;
    }

    public String getEntity() {
        return entity;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getSophisticatedOperation() {
        return sophisticatedOperation;
    }

    public JSONObject getAPIInputData() {
        return apiInputData;
    }

    public JSONArray getEntityInputArray() {
        return entityInputArray;
    }

    /** The i-th entity input as a map of its fields; an empty map when there is none. */
    public Map<String, Object> getEntityInputMap(int index) {
        return index < entityInputArray.length() ? entityInputArray.getJSONObject(index).toMap() : new HashMap<>();
    }

    public HttpServletRequest getHttpWrapper() {
        return httpWrapper;
    }

    public void addOperationStatus(String id, Object statusMessage) {
        String text = String.valueOf(statusMessage);
        operationStatus.put(new JSONObject().put("id", id).put("status", text.startsWith("{") ? new JSONObject(text) : text));
    }

    public void addOutput(JSONObject data) {
        for (String key : data.keySet()) {
            output.put(key, data.get(key));
        }
    }

    public void addOutput(String key, JSONObject data) {
        output.put(key, data);
    }

    public void addCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    public void noValidation() {
        validationNeeded = false;
    }

    public boolean isValidationNeeded() {
        return validationNeeded;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    /** The answer: the statuses of the operation and its output. */
    public JSONObject toResponseJSON() {
        return new JSONObject().put("operation", new JSONObject().put("name", operationName).put("result", operationStatus).put("details", output));
    }
}
