package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * A handler of an admin (configuration) entity: cached like CachedEntityHandler; UserAuditListener
 * tells admin entities apart by this class.
 */
public class AdminEntityHandler extends CachedEntityHandler {

    public AdminEntityHandler(Entity entity) {
        super(entity);
    }

    /** The entity that the bean's rules and criteria are about (the registry's "referred_entity"). */
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        return Entity.getByName(entity.getDefinition().optString("referred_entity", null));
    }
}
