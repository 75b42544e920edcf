package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one entity of a request (one per entity of a bulk request); the entity's
 * status is failed as soon as one failure is added.
 */
public class EntityMessages {

    private Long id;
    private final List<Message> messages = new ArrayList<>();

    public EntityMessages() {
        this(null);
    }

    public EntityMessages(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void addFailure(Exception e) {
        if (e instanceof SDPAPIException) {
            SDPAPIException se = (SDPAPIException) e;
            messages.add(new Message(MessageType.FAILED, se.getMessage(), se.getErrorCode(), se.getFields()));
        } else {
            messages.add(new Message(MessageType.FAILED, e.getMessage() != null ? e.getMessage() : e.toString(), 4000, null));
        }
    }

    public void setEntityID(Long id) {
        this.id = id;
    }

    public void addMessageObj(Message message) {
        messages.add(message);
    }

    public void addLocalizedMesasge(MessageType type, String message) {
        messages.add(new Message(type, message));
    }

    public void addLocalizedMesasge(MessageType type, String message, String[] fields) {
        messages.add(new Message(type, message, type.getStatusCode(), fields == null ? null : new JSONArray(fields)));
    }

    public void addMessageInEnglish(MessageType type, String message) {
        messages.add(new Message(type, message));
    }

    public void addMessageObject(MessageType type, int statusCode, String message, Object field) {
        messages.add(new Message(type, message, statusCode, field));
    }

    /** A message given as JSON (its "message" and the rest as details). */
    public void addMessageObject(MessageType type, int statusCode, JSONObject message) {
        messages.add(new Message(type, message.optString("message", null), statusCode, message));
    }

    public void addLocalizedSuccessMessage(String message) {
        messages.add(new Message(MessageType.SUCCESS, message));
    }

    public List<Message> getMessages() {
        return messages;
    }

    public boolean isFailed() {
        for (Message m : messages) {
            if (m.getType() == MessageType.FAILED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The response_status object: status_code, status and the messages; the entity's id too when
     * one is given or includeId is set and the entity has one.
     */
    public JSONObject getMessagesJSON(Object entityId, boolean includeId) {
        MessageType type = isFailed() ? MessageType.FAILED : MessageType.SUCCESS;
        int code = type.getStatusCode();
        if (isFailed() && messages.size() == 1) {
            code = messages.get(0).getStatusCode();
        }
        JSONObject json = new JSONObject();
        json.put("status_code", code);
        json.put("status", type.name().toLowerCase());
        if (!messages.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (Message m : messages) {
                arr.put(m.toJSON());
            }
            json.put("messages", arr);
        }
        Object idToPut = entityId != null ? entityId : (includeId ? id : null);
        if (idToPut != null) {
            json.put("id", idToPut);
        }
        return json;
    }
}
