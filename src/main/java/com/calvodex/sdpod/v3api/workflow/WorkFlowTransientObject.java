package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * What the workflows of a request leave on it: the internal event the request was made for, and the
 * changes each kind of workflow applied to the bean.
 */
public class WorkFlowTransientObject {

    public Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
    public WorkFlowOperationInfo currentWorkFlowOperationInfo;

    public static class WorkFlowOperationInfo {

        private final Map<WorkFlowConfig.WorkFlowType, Map<String, FieldDiff>> appliedChanges = new EnumMap<>(WorkFlowConfig.WorkFlowType.class);

        public Map<String, FieldDiff> getDifferingValuesForAppliedWorkFlow(WorkFlowConfig.WorkFlowType type) {
            return appliedChanges.get(type);
        }
    }
}
