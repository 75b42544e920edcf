package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Runs the workflows of an entity around its writes: the pre-DB flows before the write and the
 * post-DB flows after it. The module whose workflows run is the record's: that of the parent the
 * record was written under (a note's asset by its module, an approval's request), else the entity's own.
 */
public class WorkFlowListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        executeWorkFlows(event, getModule(event), WorkFlowConfig.WorkFlowInvocationType.PRE_DB,
                Arrays.asList(WorkFlowConfig.WorkFlowType.BUSINESS_RULES), true);
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        executeWorkFlows(event, getModule(event), WorkFlowConfig.WorkFlowInvocationType.POST_DB,
                Arrays.asList(WorkFlowConfig.WorkFlowType.FLOW_BUILDER), false);
    }

    private static String getModule(EntityEvent event) {
        NavigationInfo parent = event.request.navigationInfo;
        while (parent != null && parent.getGrandParentInfo() != null) {
            parent = parent.getGrandParentInfo();
        }
        if (parent == null || parent.getParentEntity() == null) {
            return event.getEntity().getName();
        }
        EntityBeanObject module = parent.getParentBean() != null ? parent.getParentBean().getEntityBeanObject("module") : null;
        return module != null && module.optString("name", null) != null ? module.getString("name") : parent.getParentEntity().getName();
    }

    /**
     * The flow builder's workflow of the module runs on the record written (FlowBuilderUtil), not on
     * a write of a workflow's own; the business rules have no runner here.
     */
    protected void executeWorkFlows(EntityEvent event, String module, WorkFlowConfig.WorkFlowInvocationType flowType,
            List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {
        EntityBeanObject record = event.getNewBean();
        if (record == null || !workFlowListToBeExecuted.contains(WorkFlowConfig.WorkFlowType.FLOW_BUILDER)
                || WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).entityInternalEvent.isPresent()) {
            return;
        }
        try {
            Optional<FlowBuilderUtil> flowBuilderUtil = FlowBuilderUtil.getInstance(module);
            Long moduleId = WorkFlowRuleUtil.getModuleId(module);
            EntityBeanObject actionBy = record.getEntityBeanObject("action_by");
            if (flowBuilderUtil.isPresent() && moduleId != null) {
                flowBuilderUtil.get().executeWorkFlow(moduleId, module, record, actionBy != null ? actionBy.getId() : event.request.userId);
            }
        } catch (Exception e) {
            WorkFlowRuleUtil.logWorkflowError(event.request, e, WorkFlowListener.class.getSimpleName());
        }
    }
}
