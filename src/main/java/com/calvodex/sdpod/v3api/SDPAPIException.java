package com.calvodex.sdpod.v3api;

import java.util.Arrays;
import java.util.List;

/**
 * An API failure with its status code (4000 family) and the fields it is about. The message is the
 * text or message key that the thrower gives, with its arguments.
 */
public class SDPAPIException extends Exception {

    private final int errorCode;
    private Object fields;
    private Object args;
    private Boolean isLocalized;

    public SDPAPIException(int errorCode) {
        this((String) null, errorCode);
    }

    public SDPAPIException(int errorCode, String field) {
        this((String) null, errorCode, field);
    }

    public SDPAPIException(int errorCode, List<String> fields) {
        this((String) null, errorCode, fields);
    }

    /** A failure whose details (for the messages of the response) are a JSON object. */
    public SDPAPIException(int errorCode, org.json.JSONObject details) {
        this(details.optString("message", null), errorCode);
        this.fields = details;
    }

    /** A failure about one field, whose details (for the messages of the response) are a JSON object. */
    public SDPAPIException(int errorCode, String field, org.json.JSONObject details) {
        this(details.optString("message", null), errorCode, field);
        this.args = details;
    }

    public SDPAPIException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public SDPAPIException(String message, int errorCode, Object fields) {
        this(message, errorCode);
        this.fields = fields;
    }

    public SDPAPIException(String message, int errorCode, String field, Boolean isLocalized) {
        this(message, errorCode, field);
        this.isLocalized = isLocalized;
    }

    public SDPAPIException(String messageKey, Object args, int errorCode, Object fields) {
        super(format(messageKey, args));
        this.errorCode = errorCode;
        this.args = args;
        this.fields = fields;
    }

    private static String format(String key, Object args) {
        if (args == null) {
            return key;
        }
        if (args instanceof Object[]) {
            return key + " " + Arrays.toString((Object[]) args);
        }
        return key + " [" + args + "]";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getFields() {
        return fields;
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        return msg != null ? msg : "error " + errorCode;
    }
}
