package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.Map;

/**
 * An operation on an entity that the system itself makes (not a user through the API), with data that
 * travels with it.
 */
public class EntityInternalEvent {

    private final Entity entity;
    private final Map<String, Object> additionalData = new HashMap<>();

    public EntityInternalEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setInAdditionalData(String key, Object value) {
        additionalData.put(key, value);
    }
}
