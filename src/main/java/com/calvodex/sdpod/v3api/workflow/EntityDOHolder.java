package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * An entity instance as rules see it: the entity, its stored rows and its bean as written.
 */
public class EntityDOHolder {

    private final Entity entity;
    private final DataObject dataObject;
    private final EntityBeanObject newBeanObject;

    public EntityDOHolder(Entity entity, DataObject dataObject, EntityBeanObject newBeanObject) {
        this.entity = entity;
        this.dataObject = dataObject;
        this.newBeanObject = newBeanObject;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityBeanObject getNewBeanObject() {
        return newBeanObject;
    }
}
