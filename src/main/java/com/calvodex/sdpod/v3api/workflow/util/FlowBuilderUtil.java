package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flow builder workflows of a module: its default workflow (entity "flow_builder") and the state an
 * instance is in within its workflow.
 */
public class FlowBuilderUtil {

    private FlowBuilderUtil() {
    }

    /**
     * Present for a module of the registry.
     */
    public static Optional<FlowBuilderUtil> getInstance(String module) {
        return module != null && Entity.getByName(module) != null ? Optional.of(new FlowBuilderUtil()) : Optional.empty();
    }

    /**
     * The module's default workflow, or null.
     */
    public EntityBeanObject getDefaultWorkFlow(Long moduleId) {
        Entity flowBuilder = Entity.getByName("flow_builder");
        if (flowBuilder == null || moduleId == null) {
            return null;
        }
        JSONArray criteria = new JSONArray()
                .put(new JSONObject().put("field", "module.id").put("condition", "is").put("value", moduleId))
                .put(new JSONObject().put("field", "is_default").put("condition", "is").put("value", true).put("logical_operator", "and"));
        InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(flowBuilder, criteria).buildAndInvoke();
        Object data = result.isAPICallSuccessfull() ? result.getOutputData() : null;
        if (data instanceof JSONArray && !((JSONArray) data).isEmpty()) {
            Object first = ((JSONArray) data).get(0);
            return first instanceof EntityBeanObject ? (EntityBeanObject) first : null;
        }
        if (data instanceof Object[] && ((Object[]) data).length > 0 && ((Object[]) data)[0] instanceof EntityBeanObject) {
            return (EntityBeanObject) ((Object[]) data)[0];
        }
        return null;
    }

    /**
     * Approvals of the module come from its workflow when it has a default workflow.
     */
    public boolean isWorkFlowApproval(Long moduleId) {
        return getDefaultWorkFlow(moduleId) != null;
    }

    /**
     * Whether the instance is at a state of its workflow.
     */
    public boolean isStateValuePresentInWorkflow(EntityBeanObject instance) {
        Object state = instance != null ? instance.opt("workflow_state") : null;
        return state != null && state != JSONObject.NULL;
    }

    /**
     * Removes the schedule of a deleted timer node.
     */
    public static void clearScheduledTimerOnTimerNodeDelete(String timerName, String flowName, Long statementId, WFActionBean action, Entity module) throws Exception {
        if (statementId != null) {
            DataAccess.delete(new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), statementId, 0));
        }
    }
}
