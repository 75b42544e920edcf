/*
 * Holds one response message. toJSON always writes status_code and the type's status string, and
 * adds the text and the field only when they are non-null.
 */
package com.calvodex.sdpod.v3api.message;

import org.json.JSONObject;

/**
 * One message of a response: its type, status code, text and the field it is about.
 */
public class Message {

    private final MessageType type;
    private final String message;
    private int statusCode;
    private Object field;

    /**
     * The code defaults to the type's own, e.g. WARNING gives 3000, and no field is set.
     */
    public Message(MessageType type, String message) {
        this(type, message, type.getStatusCode(), null);
    }

    public Message(MessageType type, String message, int statusCode, Object field) {
        this.type = type;
        this.message = message;
        this.statusCode = statusCode;
        this.field = field;
    }

    public MessageType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the same fresh object that toJSON builds.
     */
    public JSONObject getMessageJSON() {
        return toJSON();
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("status_code", statusCode);
        json.put("type", type.getStatus());
        if (message != null) {
            json.put("message", message);
        }
        // The field may be a name, a JSONArray of names or a whole JSON object, as the
        // EntityMessages adders pass.
        if (field != null) {
            json.put("field", field);
        }
        return json;
    }
}
