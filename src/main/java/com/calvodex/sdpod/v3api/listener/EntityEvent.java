package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.Map;

/**
 * What listeners get around a write: the request, the bean as it was (old_ro_beanobj, read-only;
 * null for an add), the bean being written (new_beanobj; null for a delete) and the fields that
 * differ between them.
 */
public class EntityEvent extends QEvent {

    public final APIRequest request;
    public EntityBeanObject old_ro_beanobj;
    public EntityBeanObject new_beanobj;
    public Map<String, FieldDiff> differingValues;
    public boolean deleteSuccess;
    private boolean markedAsDeleted;

    public EntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues) {
        super(request.entity, request.operation, request.navigationInfo, oldBean, newBean);
        this.request = request;
        this.old_ro_beanobj = oldBean;
        this.new_beanobj = newBean;
        this.differingValues = differingValues != null ? differingValues : new HashMap<>();
    }

    @Override
    public EntityBeanObject getOldBean() {
        return old_ro_beanobj;
    }

    @Override
    public EntityBeanObject getNewBean() {
        return new_beanobj;
    }

    public EventType getType() {
        if (markedAsDeleted) {
            return EventType.MARKED_AS_DELETED;
        }
        switch (request.operation) {
            case ADD: return EventType.ADD;
            case DELETE: return EventType.DELETE;
            default: return EventType.UPDATE;
        }
    }

    public boolean isMarkedAsDeleted() {
        return markedAsDeleted;
    }

    public void setMarkedAsDeleted(boolean markedAsDeleted) {
        this.markedAsDeleted = markedAsDeleted;
    }
}
