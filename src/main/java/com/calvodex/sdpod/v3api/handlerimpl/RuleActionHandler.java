/*
 * Handles API calls for workflow rule actions on top of the workflow action handler. When a call
 * arrives as a sub-request, it copies the rule's transient object, and the workflow meta details
 * when the parent has them, from the parent request before the superclass runs. History rows walk
 * two levels of parent requests and take their foreign key column, value and ENTITY name from the
 * grandparent request. For update sub-requests, the action's data object is merged with its row
 * from the rule or timer-stage mapping table. Deleting a reusable action under a rule removes only
 * that mapping row.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleActionHandler extends WFActionHandler {
    public RuleActionHandler(Entity entity) {
        super(entity);
    }

    private static Logger logger = Logger.getLogger(RuleActionHandler.class.getName());

    private void getActionDetailsForAddHistory(JSONObject actionJson, EntityBeanObject newBean) {
        if (actionJson != null && actionJson.has("type")) {
            WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionJson.getString("type"));
            actionJson.put(actionType.getActionAPIName(), newBean.get(actionType.getActionAPIName()));
        }
    }

    private List<FieldDiff> getActionDiffForUpdateHistory(JSONObject actionJson, WFActionBean oldBean, WFActionBean newBean, DataObject newdo, DataObject olddo) throws Exception {
        if (actionJson != null && actionJson.has("type")) {
            WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionJson.getString("type"));
            if (WorkFlowConfig.ActionType.NOTIFICATION.equals(actionType)) {
                // Notification actions are compared bean to bean instead of by data object rows
                WFNotificationBean oldNotification = oldBean.getNotificationAction(actionType.getActionAPIName());
                WFNotificationBean newNotification = newBean.getNotificationAction(actionType.getActionAPIName());
                Map<String, FieldDiff> diffStringMap = EntityBeanUtil.getDiff(oldNotification, newNotification);
                if (diffStringMap != null) {
                    return new ArrayList<>(diffStringMap.values());
                }
            } else {
                List<FieldDiff> diffValues = getDiff(olddo, newdo);
                if (diffValues != null && !diffValues.isEmpty()) {
                    return diffValues;
                }
            }
        }
        return null;
    }

    protected boolean  isHistoryDiffRowNeededForAddDeleteOper() {
        return true;
    }

    @Override
    protected Object getNameForReferEntity(Object data, Field field) throws Exception {
        // A JSONArray value for a field of the wfnotificationaction entity is returned unchanged,
        // with no name lookup; any other data or field goes to the superclass.
        if (Entity.getByName("wfnotificationaction").equals(field.getEntity()) && data != null && data instanceof JSONArray) {
            return data;
        }
        return super.getNameForReferEntity(data, field);
    }

    @Override
    public void handleAPICall(APIRequest apiRequest) throws Exception {
        // Only sub-requests get this setup, and the rule transient object is always derived from
        // the parent request, not from this request.
        if (apiRequest instanceof APIRequest.SubApiRequest) {
            APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
            WFRuleTransientObject transientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(parentRequest);
            apiRequest.setTransientValue("WFRULE_TRANSIENT_OBJECT", transientObject);
            // Meta details are copied only when the parent holds either the details or their
            // holder. A parent with neither leaves WORKFLOW_META_DETAILS unset on the sub-request.
            if (parentRequest.getTransientValue("WORKFLOW_META_DETAILS") != null || parentRequest.getTransientValue("WORKFLOW_META_DETAILS_HOLDER") != null) {
                WorkFlowMetaDetails workFlowMetaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(parentRequest);
                apiRequest.setTransientValue("WORKFLOW_META_DETAILS", workFlowMetaDetails);
            }
        }
        // The transient values are set before delegating, so they are already in place for the
        // whole of the superclass handling.
        super.handleAPICall(apiRequest);
    }

    @Override
    protected String getURLForActionMeta(WorkFlowConfig.ActionType type, APIRequest parentRequest) throws Exception {
        // Only FIELD_UPDATE can take its URL from the workflow meta details. If the details, their
        // action map or the FIELD_UPDATE entry is missing, the break falls through to the
        // superclass URL, as every other type does.
        switch (type) {
            case FIELD_UPDATE:
                WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(parentRequest);
                if (metaDetails != null && metaDetails.getActionMetaDetails() != null && metaDetails.getActionMetaDetails().containsKey(WorkFlowConfig.ActionType.FIELD_UPDATE)) {
                    return metaDetails.getActionMetaDetails().get(WorkFlowConfig.ActionType.FIELD_UPDATE).getMetaInfoURL();
                }
                break;
            default:
                break;
        }
        return super.getURLForActionMeta(type, parentRequest);
    }

    protected void populateSystemLog(EntityBeanObject entityJSON, EntityOperation operation, Map<String, FieldDiff> diffStringMap) {
    }

    // Sorts by "order" when no sort field is given
    @Override
    public ListResponse getList(ListInfo listInfo, APIRequest parentRequest) throws Exception {
        // The default applies only to a plain listing: no allowed-values lookup, no convenience
        // operation, no single sort field and no non-empty sort-field list. An empty sort-field
        // list still gets "order", while a request naming any sort field keeps it.
        if (listInfo.getAllowedValuesInfo() == null && parentRequest.convenienceOperationName == null && listInfo.getSortField() == null && (listInfo.getSortFields() == null || listInfo.getSortFields().length() == 0)) {
            listInfo.setSortField("order");
        }
        return super.getList(listInfo, parentRequest);
    }

    @Override
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> fkColMap) {
        // The request held in APIContext must have a parent that is itself a sub-request. The
        // parent of that parent supplies the history FK column, and its entity name is the key
        // into fkColMap for the value. If fkColMap has no entry for that name, org.json drops the
        // null put and the returned object is empty.
        APIRequest rootApiRequest = APIContext.getAPIRequest();
        if (rootApiRequest instanceof APIRequest.SubApiRequest) {
            APIRequest parentRequest = ((APIRequest.SubApiRequest) rootApiRequest).getParentRequest();
            if (parentRequest != null && parentRequest instanceof APIRequest.SubApiRequest) {
                APIRequest realParentRequest = ((APIRequest.SubApiRequest) parentRequest).getParentRequest();
                if (realParentRequest != null) {
                    JSONObject cols = new JSONObject();
                    cols.put(realParentRequest.entity.getHistoryFKCol(), fkColMap.get(realParentRequest.entity.getName()));
                    return cols;
                }
            }
        }
        // Requests with fewer than two levels of sub-request nesting use the superclass mapping.
        return super.fillFKMappingsForChildHistory(operation, childEntityName, fkColMap);
    }

    @Override
    protected void fillHistoryRow(Row row, String operation, Long timeStamp, String partialChildEntityName, DataObject currentEntityDO, EntityBeanObject partialChildEntity, Map<String, Long> fkColMap, JSONObject additionalValues) throws Exception {
        // The superclass fills the row first. ENTITY is then overwritten with the grandparent
        // request's entity name, found by the same two-level walk as
        // fillFKMappingsForChildHistory. The row keeps the superclass values when there is no such
        // grandparent.
        super.fillHistoryRow(row, operation, timeStamp, partialChildEntityName, currentEntityDO, partialChildEntity, fkColMap, additionalValues);
        if (row != null) {
            APIRequest rootApiRequest = APIContext.getAPIRequest();
            if (rootApiRequest instanceof APIRequest.SubApiRequest) {
                APIRequest parentRequest = ((APIRequest.SubApiRequest) rootApiRequest).getParentRequest();
                if (parentRequest != null && parentRequest instanceof APIRequest.SubApiRequest) {
                    APIRequest realParentRequest = ((APIRequest.SubApiRequest) parentRequest).getParentRequest();
                    if (realParentRequest != null) {
                        row.set("ENTITY", realParentRequest.entity.getName());
                    }
                }
            }
        }
    }

    /**
     * A reusable action deleted under a rule only removes its mapping to that rule.
     */
    @Override
    protected void handleDelete(DataObject dataObject, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // The cast throws ClassCastException if the bean passed in is not a WFActionBean.
        WFActionBean wfActionBean = (WFActionBean) entityJSON;
        // The mapping-only path needs all three: a sub-request, a reusable action and a rule
        // entity as the parent. Every other case goes to the full superclass delete.
        if (apiRequest.isSubRequest() && wfActionBean.getIsReusabe()) {
            APIRequest parentAPIRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
            if (WorkFlowRuleUtil.isRuleEntity(parentAPIRequest.entity)) {
                // The criteria match the single WFRule_Action_Map row for this rule id and action
                // id. The return after the delete skips the superclass delete, so the action row
                // itself stays.
                Criteria deleCriteria = new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), parentAPIRequest.entityId, QueryConstants.EQUAL);
                deleCriteria = deleCriteria.and(new Criteria(Column.getColumn("WFRule_Action_Map", "ACTIONID"), entityJSON.getId(), QueryConstants.EQUAL));
                DataAccessUtil.getInstance().delete(deleCriteria);
                return;
            }
        }
        super.handleDelete(dataObject, apiRequest, entityJSON);
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // For update sub-requests, the workflow util builds the fetch query with WFRule_Action_Map
        // passed in. All other requests use the default query.
        if (apiRequest != null && apiRequest.isSubRequest() && apiRequest.operation == EntityOperation.UPDATE) {
            return WorkFlowRuleUtil.getSelectQueryForEntity(this.entity, new Long[] { id }, List.of("WFRule_Action_Map"));
        }
        return super.getSelectQueryForEntityGet(id);
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        // The base data object is always loaded first. Only update sub-requests go on to fetch and
        // merge the mapping row that links this action to its parent.
        DataObject dataObject = super.getEntityDO(id);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && apiRequest.isSubRequest() && apiRequest.operation == EntityOperation.UPDATE) {
            // The parent id from the navigation info is matched against RULEID, or against STAGEID
            // in the timer-stage case.
            Long parentId = apiRequest.navigationInfo.getParentId();
            String tableName = "WFRule_Action_Map";
            String parentIdCol = "RULEID";
            String idCol = "ACTIONID";
            // The rule mapping is the default. When the request entity is a child of
            // timer_stage_action, the timer-stage map keyed by STAGEID is used instead, and only
            // the table and parent column change.
            if (WorkFlowRuleUtil.isChildEntity(apiRequest.entity, Entity.getByName("timer_stage_action"))) {
                tableName = "TimerStageActionMap";
                parentIdCol = "STAGEID";
                idCol = "ACTIONID";
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
            Criteria crit = new Criteria(Column.getColumn(tableName, parentIdCol), parentId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, idCol), id, QueryConstants.EQUAL));
            selectQuery.setCriteria(crit);
            DataObject mapDO = DataAccessUtil.getInstance().get(selectQuery);
            // The merge happens only when the mapping query returned the table, so an action with
            // no matching mapping row comes back with just its base data.
            if (mapDO.containsTable(tableName)) {
                dataObject.merge(mapDO);
            }
        }
        return dataObject;
    }

    protected void markAsDeleted(Entity entity, Long[] id, List<APIRequest> childApiRequests) throws SDPAPIException {
        return;
    }

}
