package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.entity.metadata.EntityTableRelation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the table relations of each entity, built once from the registry.
 */
public class EntityMetaDataHolder {

    private static final Map<String, EntityTableRelation> RELATIONS = new ConcurrentHashMap<>();

    public static EntityTableRelation getEntityTableRelation(Entity entity) {
        if (entity == null) {
            return null;
        }
        return RELATIONS.computeIfAbsent(entity.getName(), n -> new EntityTableRelation(entity));
    }
}
