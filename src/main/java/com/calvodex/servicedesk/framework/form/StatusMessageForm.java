package com.calvodex.servicedesk.framework.form;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The status of an operation for the user: its type (success, error ...) and the message key with its parameters.
 */
public class StatusMessageForm {

    private String statusType;
    private String messageKey;
    private List paramsList = new ArrayList<>();
    private Object[] concatParams;

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public void setParamsList(List paramsList) {
        this.paramsList = paramsList;
    }

    public void setConcatParams(Object[] concatParams) {
        this.concatParams = concatParams;
    }

    /** {"status": type, "message": the text of the key with its parameters, then the texts of the keys to join}. */
    @Override
    public String toString() {
        StringBuilder message = new StringBuilder(messageKey == null ? "" : SDPAPIUtil.getI18NString(messageKey, paramsList.toArray()));
        for (int i = 0; concatParams != null && i < concatParams.length; i++) {
            message.append(message.length() > 0 ? " " : "").append(SDPAPIUtil.getI18NString(String.valueOf(concatParams[i])));
        }
        return new JSONObject().put("status", statusType == null ? JSONObject.NULL : statusType).put("message", message.toString())
                .put("params", new JSONArray(paramsList)).toString();
    }
}
