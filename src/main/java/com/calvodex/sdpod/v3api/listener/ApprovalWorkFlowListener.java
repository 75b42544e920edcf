/*
 * Wraps the shared workflow execution for approvals so that workflows triggered by the system user
 * are attributed to the approver. When an event changes both approver and obo_approver, helpdesk
 * and user ids from the request's transient values are put on the thread first. For post-save
 * workflows with no user on the thread, a system-user action_by is swapped for a temporary org
 * user object built from the approver's id. The original action_by is put back in the finally
 * block after the workflows run.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;

public class ApprovalWorkFlowListener extends WorkFlowListener {

    @Override
    protected void executeWorkFlows(EntityEvent event, String module, WorkFlowConfig.WorkFlowInvocationType flowType, List<WorkFlowConfig.WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {

        EntityBeanObject beanObject = event.new_beanobj;
        EntityBeanObject action_by = null;
        if(event != null && event.differingValues != null && !event.differingValues.isEmpty() && event.differingValues.containsKey("approver") && event.differingValues.containsKey("obo_approver")){
            APIRequest request = event.request;
            if(request != null){
                if(request.getTransientValue("helpdeskId") != null){
                    MDHThreadLocal.setHelpdeskId((Long)request.getTransientValue("helpdeskId"));
                }
                if(request.getTransientValue("userId") != null){
                    MDHThreadLocal.setUserId((Long) request.getTransientValue("userId"));
                }
            }
        }
        boolean isActionByChanged = false;
        try {
            try {
                // The swap needs a bean, no thread user and the POST_DB invocation; in every other
                // case the workflows run with the bean unchanged.
                if (beanObject != null && MDHThreadLocal.getUserId() == null && flowType.equals(WorkFlowConfig.WorkFlowInvocationType.POST_DB)) {
                    action_by = beanObject.getEntityBeanObject("action_by");
                    EntityBeanObject approver = beanObject.getEntityBeanObject("approver");
                    if (action_by != null && approver != null && ServiceDeskUtil.getInstance().getSystemUser().equals(action_by.getId())) {
                        beanObject.put("action_by", EntityBeanUtil.getTempObject("orguser", approver.getId()));
                        isActionByChanged = true;
                    }
                }
            } catch (Exception e) {
                // A failure while swapping is only printed; the workflows still run below.
                e.printStackTrace();
            }
            super.executeWorkFlows(event, module, flowType, workFlowListToBeExecuted, computeEntityDiff);
        } finally {
            // Restores the original action_by only when it was swapped, and does so even if the
            // workflows throw.
            if (isActionByChanged) {
                beanObject.put("action_by", action_by);
            }
        }
    }
}
