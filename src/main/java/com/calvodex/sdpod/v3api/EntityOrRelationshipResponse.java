package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The response of a request on one entity (or a relationship/convenience operation): the data
 * written under its name, the meta info and the messages of each entity written.
 */
public class EntityOrRelationshipResponse {

    protected final String name;
    protected final boolean isEntity;
    protected Object data;
    protected JSONObject metaInfo;
    protected JSONArray links;
    protected final ArrayList<EntityMessages> messages = new ArrayList<>();

    public EntityOrRelationshipResponse(String name) {
        this(name, true);
    }

    public EntityOrRelationshipResponse(String name, boolean isEntity) {
        this.name = name;
        this.isEntity = isEntity;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }

    /** Adds the object to the data: one is the data, more an array (setData((JSONObject[]) null) empties it first). */
    public void setData(JSONObject data) {
        if (data != null && (this.data instanceof JSONObject[] || this.data instanceof JSONObject)) {
            JSONObject[] held = this.data instanceof JSONObject ? new JSONObject[]{(JSONObject) this.data} : (JSONObject[]) this.data;
            JSONObject[] all = java.util.Arrays.copyOf(held, held.length + 1, JSONObject[].class);
            all[held.length] = data;
            this.data = all;
            return;
        }
        this.data = data;
    }

    /** Several entities; kept as the array, which the result JSON holds as it is. */
    public void setData(JSONObject[] data) {
        this.data = data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public void setMetaInfo(JSONObject metaInfo) {
        this.metaInfo = metaInfo;
    }

    public void addMessages(EntityMessages entityMessages) {
        messages.add(entityMessages);
    }

    public void addMessages(List<EntityMessages> entityMessages) {
        messages.addAll(entityMessages);
    }

    public ArrayList<EntityMessages> getMessages() {
        return messages;
    }

    /** A link of the response: its name, target and HTTP method. */
    public JSONObject getLinkAsObject(String rel, String href, String method) {
        return new JSONObject().put("rel", rel).put("href", href).put("method", method);
    }

    public void setLinks(JSONArray links) {
        this.links = links;
    }

    /** Takes the data (when it has none) and the messages of the other response. */
    public void merge(EntityOrRelationshipResponse other) {
        if (data == null) {
            data = other.data;
        }
        messages.addAll(other.messages);
    }

    /** Drops the entity's internal fields from the data. */
    public void removeInternalFields(com.calvodex.sdpod.v3api.entity.Entity entity) {
        for (com.calvodex.sdpod.v3api.entity.Field f : entity.getFields()) {
            if (!f.isInternal()) {
                continue;
            }
            if (data instanceof JSONObject) {
                ((JSONObject) data).remove(f.getName());
            } else if (data instanceof JSONArray) {
                for (Object o : (JSONArray) data) {
                    if (o instanceof JSONObject) {
                        ((JSONObject) o).remove(f.getName());
                    }
                }
            }
        }
    }

    /** Failed when any entity failed, else success. */
    public com.calvodex.sdpod.v3api.message.MessageType getFinalStatus() {
        return isFailed() ? com.calvodex.sdpod.v3api.message.MessageType.FAILED : com.calvodex.sdpod.v3api.message.MessageType.SUCCESS;
    }

    public boolean isFailed() {
        for (EntityMessages em : messages) {
            if (em.isFailed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The response JSON: {name: data, "meta_info": ..., "response_status": ...}. One entity's
     * messages give one status object; several (bulk) give an array, and the overall status is
     * failed when any entity failed.
     */
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject json = new JSONObject();
        if (data != null && name != null) {
            json.put(name, data);
        }
        if (metaInfo != null) {
            json.put("meta_info", metaInfo);
        }
        if (links != null) {
            json.put("_links", links);
        }
        json.put("response_status", getResponseStatus());
        return json;
    }

    protected Object getResponseStatus() {
        if (messages.size() > 1) {
            JSONArray arr = new JSONArray();
            for (EntityMessages em : messages) {
                arr.put(em.getMessagesJSON(null, true));
            }
            return arr;
        }
        EntityMessages em = messages.isEmpty() ? new EntityMessages() : messages.get(0);
        return em.getMessagesJSON(null, false);
    }

    /** The HTTP status of the response: 200, or 400 when an entity failed (404/403 by its code). */
    public int getHttpStatus() {
        for (EntityMessages em : messages) {
            if (em.isFailed()) {
                int code = em.getMessages().isEmpty() ? 4000 : em.getMessages().get(0).getStatusCode();
                return code == 4007 || code == 4004 ? 404 : code == 4002 ? 403 : 400;
            }
        }
        return 200;
    }
}
