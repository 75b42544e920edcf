package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorization check is about: the signed-in user, the operation asked for, the bean as
 * it is in the database (oldBean), the parent the entity is reached through and the field that
 * refers to it.
 */
public class AuthInfo {

    public Entity entity;
    public Long userId;
    public String loginName;
    public EntityOperation originalEntityOperation;
    public EntityOperation parentOpertionToCheck;
    public boolean childOperation;
    public String operationName;
    public EntityBeanObject oldBean;
    public NavigationInfo parentInfo;
    public Field referringField;
    public boolean isGetList;
    public boolean checkParent;
    private boolean fromLinks;

    public AuthInfo() {
    }

    public AuthInfo(Entity entity, EntityOperation operation) {
        this(entity, operation, null);
    }

    /** The check of an operation on an entity, reached through the parent (or not). */
    public AuthInfo(Entity entity, EntityOperation operation, NavigationInfo parentInfo) {
        this.entity = entity;
        this.originalEntityOperation = operation;
        this.parentInfo = parentInfo;
    }

    public AuthInfo(Long userId, String loginName) {
        this.userId = userId;
        this.loginName = loginName;
    }

    public boolean isFromLinks() {
        return fromLinks;
    }
}
