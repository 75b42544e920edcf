package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the workflows of an entity around its writes: the pre-DB flows before the write and the
 * post-DB flows after it. The flows to run are recorded on the request under
 * "workflows_PRE_DB" / "workflows_POST_DB" for the workflow package that carries them out.
 */
public class WorkFlowListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        executeWorkFlows(event, event.getEntity().getName(), WorkFlowConfig.WorkFlowInvocationType.PRE_DB,
                Arrays.asList(WorkFlowConfig.WorkFlowType.BUSINESS_RULES), true);
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        executeWorkFlows(event, event.getEntity().getName(), WorkFlowConfig.WorkFlowInvocationType.POST_DB,
                Arrays.asList(WorkFlowConfig.WorkFlowType.FLOW_BUILDER), false);
    }

    protected void executeWorkFlows(EntityEvent event, String module, WorkFlowConfig.WorkFlowInvocationType flowType,
            List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {
        String key = "workflows_" + flowType.name();
        @SuppressWarnings("unchecked")
        List<Object[]> queued = (List<Object[]>) event.request.getTransientValue(key);
        if (queued == null) {
            queued = new ArrayList<>();
            event.request.setTransientValue(key, queued);
        }
        queued.add(new Object[]{module, workFlowListToBeExecuted, event.getNewBean(), computeEntityDiff ? event.differingValues : null});
    }
}
