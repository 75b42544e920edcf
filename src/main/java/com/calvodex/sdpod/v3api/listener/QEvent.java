package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * A write that a request made, queued on the request (APIRequest.qEvents) for the code that runs
 * after it: the entity, the operation, where it was reached from and the bean before and after.
 */
public class QEvent {

    protected final Entity entity;
    protected final EntityOperation operation;
    protected final NavigationInfo navigationInfo;
    protected EntityBeanObject oldBean;
    protected EntityBeanObject newBean;

    public QEvent(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, EntityBeanObject oldBean, EntityBeanObject newBean) {
        this.entity = entity;
        this.operation = operation;
        this.navigationInfo = navigationInfo;
        this.oldBean = oldBean;
        this.newBean = newBean;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityOperation getOperation() {
        return operation;
    }

    public NavigationInfo getNavigationInfo() {
        return navigationInfo;
    }

    public EntityBeanObject getOldBean() {
        return oldBean;
    }

    public EntityBeanObject getNewBean() {
        return newBean;
    }
}
