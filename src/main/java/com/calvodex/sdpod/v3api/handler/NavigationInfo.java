package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Where a sub-entity is reached from: /api/v3/{parent}/{parentId}/{sub-entity}. Holds the parent
 * entity and id, the parent's field that refers to the sub-entity and the parent's own
 * navigation info.
 */
public class NavigationInfo {

    private final Entity parentEntity;
    private final Long parentId;
    private final Field refField;
    private final NavigationInfo grandParentInfo;
    private EntityBeanObject parentBean;

    public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.refField = refField;
        this.grandParentInfo = grandParentInfo;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    /** The id in the path of the given entity: this parent's, else an ancestor's; null when none is that entity. */
    public Long getEntityIdInPath(String entityName) {
        for (NavigationInfo info = this; info != null; info = info.grandParentInfo) {
            if (info.parentEntity != null && info.parentEntity.getName().equals(entityName)) {
                return info.parentId;
            }
        }
        return null;
    }

    public Field getRefField() {
        return refField;
    }

    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }

    /** The parent as its handler reads it (loaded once), or null without a parent id. */
    public EntityBeanObject getParentBean() {
        if (parentBean == null && parentId != null && parentEntity != null) {
            try {
                parentBean = ((EntityHandler) parentEntity.getHandlerInstance()).get(parentId);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("The parent " + parentEntity.getName() + " " + parentId + " could not be read", e);
            }
        }
        return parentBean;
    }

    public void setParentBean(EntityBeanObject parentBean) {
        this.parentBean = parentBean;
    }
}
