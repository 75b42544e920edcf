package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridgeImpl;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flow builder workflows of a module: its default workflow (entity "flow_builder") and the state an
 * instance is in within its workflow.
 */
public class FlowBuilderUtil {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowBuilderUtil.class.getSimpleName());
    private static final WorkFlowInternalBridge BRIDGE = new WorkFlowInternalBridgeImpl();

    private final String module;

    private FlowBuilderUtil(String module) {
        this.module = module;
    }

    /**
     * Present for a module of the registry.
     */
    public static Optional<FlowBuilderUtil> getInstance(String module) {
        return module != null && Entity.getByName(module) != null ? Optional.of(new FlowBuilderUtil(module)) : Optional.empty();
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
     * Runs the module's default workflow on a record written: from its first statements (those no connector leads to)
     * along the connectors, the service actions of each statement's action through the bridge, with the record's values
     * and the acting user. A timer statement waits for its schedule: neither its action nor what follows runs here; an
     * approval statement adds its level and what follows waits for its outcome.
     */
    public void executeWorkFlow(Long moduleId, String module, EntityBeanObject record, Long userId) throws Exception {
        EntityBeanObject flow = getDefaultWorkFlow(moduleId);
        if (flow == null) {
            return;
        }
        DataObject statements = DataAccess.get("FlowStatement", new Criteria(Column.getColumn("FlowStatement", "FLOWID"), flow.getId(), QueryConstants.EQUAL));
        DataObject connectors = DataAccess.get("FlowConnector", new Criteria(Column.getColumn("FlowConnector", "FLOWID"), flow.getId(), QueryConstants.EQUAL));
        Deque<Row> next = new ArrayDeque<>();
        for (Iterator<?> it = statements.getRows("FlowStatement"); it.hasNext();) {
            Row statement = (Row) it.next();
            if (connectors.getRow("FlowConnector", new Criteria(Column.getColumn("FlowConnector", "TARGETSTATEMENTID"), statement.get("STATEMENTID"), QueryConstants.EQUAL)) == null) {
                next.add(statement);
            }
        }
        Set<Object> done = new HashSet<>();
        while (!next.isEmpty()) {
            Row statement = next.poll();
            if (!done.add(statement.get("STATEMENTID"))) {
                continue;
            }
            WF_LOGGER.log("Workflow " + flow.getId() + " of " + module + " at statement " + statement.get("STATEMENTID") + " for record " + record.getId());
            if (WFStatement.STATEMENT_TYPES.TIMER.name().equalsIgnoreCase((String) statement.get("TYPE"))) {
                continue;
            }
            if (WFStatement.STATEMENT_TYPES.APPROVAL.name().equalsIgnoreCase((String) statement.get("TYPE"))) {
                addApprovalLevel(statement, record, userId);
                continue;
            }
            if (statement.get("ACTIONID") != null) {
                DataObject serviceActions = DataAccess.get("WFActionServiceAction", new Criteria(Column.getColumn("WFActionServiceAction", "WFACTIONID"), statement.get("ACTIONID"), QueryConstants.EQUAL));
                for (Iterator<?> it = serviceActions.getRows("WFActionServiceAction"); it.hasNext();) {
                    executeServiceAction((Long) ((Row) it.next()).get("ACTIONID"), module, record, userId);
                }
            }
            for (Iterator<?> it = connectors.getRows("FlowConnector", new Criteria(Column.getColumn("FlowConnector", "SOURCESTATEMENTID"), statement.get("STATEMENTID"), QueryConstants.EQUAL)); it.hasNext();) {
                Row target = statements.getRow("FlowStatement", new Criteria(Column.getColumn("FlowStatement", "STATEMENTID"), ((Row) it.next()).get("TARGETSTATEMENTID"), QueryConstants.EQUAL));
                if (target != null) {
                    next.add(target);
                }
            }
        }
    }

    /** A service action of the flow, as the API's execute runs one: a failure is logged, the flow goes on. */
    private void executeServiceAction(Long actionID, String module, EntityBeanObject record, Long userId) {
        try {
            if (BRIDGE.getServiceAction(actionID) != null) {
                JSONObject result = BRIDGE.executeServiceAction(new JSONObject().put("module", module).put("actionID", actionID)
                        .put("fieldValues", new JSONObject(record.toString())).put("from", "workflow").put("userID", userId));
                WF_LOGGER.log("Service action " + actionID + " of " + module + ": " + result);
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Service action " + actionID + " of " + module + " failed", e);
        }
    }

    /**
     * The flow's approval step: a level named after the statement on the record written under (else the record written), with the approvals its
     * attributes name ("approver": a user, "org_role": a role, its holder found through the bridge, else left to the
     * send), each added under the flow-builder event. A failure is logged, the flow goes on.
     */
    private void addApprovalLevel(Row statement, EntityBeanObject record, Long userId) {
        try {
            Long recordId = MultiLevelApprovalUtil.getInstance().getModuleId();
            String levels = Entity.getByName(module).getPath() + "/" + (recordId != null ? recordId : record.getId()) + "/approval_levels";
            APIRequest level = SDPAPIUtil.invokeAddAPI("approval_level", levels, new JSONObject().put("approval_level", new JSONObject().put("name", statement.get("NAME"))),
                    userId, true, false, false, false, flowEvent("approval_level"), false, true);
            if (!SDPAPIUtil.isAPICallSuccessfull(level)) {
                WF_LOGGER.log("Approval step " + statement.get("STATEMENTID") + " of " + module + ": " + level.er.getResultJSON(EntityOperation.ADD));
                return;
            }
            String approvals = levels + "/" + level.er.getResultJSON(EntityOperation.ADD).getJSONObject("approval_level").get("id") + "/approvals";
            DataObject attributes = DataAccess.get("FlowStatementAttributes", new Criteria(Column.getColumn("FlowStatementAttributes", "STATEMENTID"), statement.get("STATEMENTID"), QueryConstants.EQUAL));
            for (Iterator<?> it = attributes.getRows("FlowStatementAttributes"); it.hasNext();) {
                Row attribute = (Row) it.next();
                String name = (String) attribute.get("NAME");
                if (!"approver".equals(name) && !"org_role".equals(name)) {
                    continue;
                }
                Long id = Long.valueOf((String) attribute.get("VALUE"));
                Long holder = "org_role".equals(name) ? holder(id, userId) : null;
                JSONObject approval = new JSONObject().put(holder != null ? "approver" : name, new JSONObject().put("id", holder != null ? holder : id));
                APIRequest added = SDPAPIUtil.invokeAddAPI("approval", approvals, new JSONObject().put("approval", approval), userId, true, false, false, false, flowEvent("approval"), false, true);
                if (!SDPAPIUtil.isAPICallSuccessfull(added)) {
                    WF_LOGGER.log("Approval step " + statement.get("STATEMENTID") + " of " + module + ": " + added.er.getResultJSON(EntityOperation.ADD));
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Approval step " + statement.get("STATEMENTID") + " of " + module + " failed", e);
        }
    }

    /** The transient values of a write the flow builder makes: its internal event. */
    private static HashMap<String, Object> flowEvent(String entity) {
        WorkFlowTransientObject transientObject = new WorkFlowTransientObject();
        transientObject.entityInternalEvent = Optional.of(new WorkFlowInternalEvent(Entity.getByName(entity), WorkFlowConfig.WorkFlowType.FLOW_BUILDER));
        HashMap<String, Object> values = new HashMap<>();
        values.put("WORKFLOW_TRANSIENT_OBJECT", transientObject);
        return values;
    }

    /** The holder of the org role for the user, as ApprovalValidator.getUserIdforOrgRole finds him, through the bridge. */
    private static Long holder(Long orgRoleId, Long userId) throws Exception {
        if (orgRoleId == 1) {
            return BRIDGE.getUserDepartmentHead(userId);
        }
        if (orgRoleId == 2) {
            return BRIDGE.getReportingTo(userId);
        }
        JSONArray holders = BRIDGE.getAssociationDetails(null, orgRoleId, userId);
        return holders.isEmpty() ? null : holders.getJSONObject(0).getLong("id");
    }

    /**
     * Approvals of a record come from its module's workflow when the module has a default workflow.
     */
    public boolean isWorkFlowApproval(Long recordId) throws Exception {
        return getDefaultWorkFlow(WorkFlowRuleUtil.getModuleId(module)) != null;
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
            DataAccess.delete(new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), statementId, QueryConstants.EQUAL));
        }
    }
}
