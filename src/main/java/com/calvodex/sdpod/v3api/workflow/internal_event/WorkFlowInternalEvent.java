/*
 * Extends an internal entity event with the kind of workflow that made it. The entity and the
 * additional data stay with the base class.
 */
package com.calvodex.sdpod.v3api.workflow.internal_event;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

/**
 * An internal operation made by a workflow of the given type.
 */
public class WorkFlowInternalEvent extends EntityInternalEvent {

    private final WorkFlowConfig.WorkFlowType workFlowType;

    public WorkFlowInternalEvent(Entity entity, WorkFlowConfig.WorkFlowType workFlowType) {
        super(entity);
        this.workFlowType = workFlowType;
    }

    public WorkFlowConfig.WorkFlowType getWorkFlowType() {
        return workFlowType;
    }
}
