package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

/**
 * Workflow rules of a module, and the workflow state that a request carries (transient values).
 */
public class WorkFlowRuleUtil {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());

    private final String module;

    private WorkFlowRuleUtil(String module) {
        this.module = module;
    }

    /**
     * Present for a module of the registry.
     */
    public static Optional<WorkFlowRuleUtil> getInstance(String module) {
        return module != null && Entity.getByName(module) != null ? Optional.of(new WorkFlowRuleUtil(module)) : Optional.empty();
    }

    // state carried by the request
    @SuppressWarnings("unchecked")
    private static <T> T transientValue(APIRequest apiRequest, String key, java.util.function.Supplier<T> create) {
        Object value = apiRequest.getTransientValue(key);
        if (value == null) {
            value = create.get();
            apiRequest.setTransientValue(key, value);
        }
        return (T) value;
    }

    public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
        return transientValue(apiRequest, "WORKFLOW_TRANSIENT_OBJECT", WorkFlowTransientObject::new);
    }

    public static WFRuleTransientObject getWFRuleTransientObjFromAPIRequest(APIRequest apiRequest) {
        return transientValue(apiRequest, "WFRULE_TRANSIENT_OBJECT", WFRuleTransientObject::new);
    }

    public static WFActionTransientObject getWFActionTransientObjFromAPIRequest(APIRequest apiRequest) {
        return transientValue(apiRequest, "WFACTION_TRANSIENT_OBJECT", WFActionTransientObject::new);
    }

    /**
     * The rule meta details the request (or its parent) was given, or null.
     */
    public static WorkFlowMetaDetails getWorkFlowMetaDetailsObject(APIRequest apiRequest) {
        for (APIRequest request = apiRequest; request != null; request = CommonAPIRequestUtil.getParentAPIRequest(request)) {
            Object details = request.getTransientValue("WORKFLOW_META_DETAILS");
            if (details == null) {
                details = request.getTransientValue("WORKFLOW_META_DETAILS_HOLDER");
            }
            if (details instanceof WorkFlowMetaDetails) {
                return (WorkFlowMetaDetails) details;
            }
        }
        return null;
    }

    // modules
    public static Long getModuleId(String moduleName) throws Exception {
        SDModule module = SDModuleUtil.getModuleDetails(moduleName);
        return module != null ? module.getId() : null;
    }

    public static String getModuleName(long moduleId) throws Exception {
        SDModule module = SDModuleUtil.getModuleDetails(moduleId);
        return module != null ? module.getName() : null;
    }

    public static boolean isChildEntity(Entity entity, Entity parent) {
        return entity != null && parent != null && (entity.equals(parent) || entity.isDescendantOf(parent));
    }

    public static boolean isRuleEntity(Entity entity) {
        return entity != null && entity.getName() != null && entity.getName().endsWith("rule");
    }

    /**
     * The module a rule (bean or request) belongs to.
     */
    public static WorkFlowBaseData getWorkFlowBaseData(APIRequest apiRequest, Entity entity, EntityBeanObject bean) {
        Object module = bean != null ? bean.opt("module") : null;
        String moduleName = module instanceof JSONObject ? ((JSONObject) module).optString("name", null) : module instanceof String ? (String) module : null;
        if (moduleName == null) {
            Entity parent = CommonAPIRequestUtil.getParentEntity(apiRequest);
            Long parentId = CommonAPIRequestUtil.getParentID(apiRequest);
            // under modules/{id}: the module of that id
            SDModule parentModule = parent != null && "module".equals(parent.getName()) && parentId != null ? SDModuleUtil.getModuleDetails(parentId) : null;
            moduleName = parentModule != null ? parentModule.getName() : parent != null ? parent.getName() : entity != null ? entity.getName() : null;
        }
        return new WorkFlowBaseData(moduleName);
    }

    public static class WorkFlowBaseData {
        private final String moduleName;

        public WorkFlowBaseData(String moduleName) {
            this.moduleName = moduleName;
        }

        public String getModuleName() {
            return moduleName;
        }
    }

    public static void deleteWFActions(Collection<Long> actionIDs) {
        if (actionIDs != null && !actionIDs.isEmpty()) {
            InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder
                    .getBuilderForBulkAPI(Entity.getByName("wfaction"), EntityOperation.DELETE, actionIDs.toArray(new Long[0]), null).buildAndInvoke();
            if (!result.isAPICallSuccessfull()) {
                WF_LOGGER.log(java.util.logging.Level.SEVERE, "Deleting workflow actions " + actionIDs + " failed: " + result.getResultJSON());
            }
        }
    }

    /**
     * Records of the entity by id, with the rows of the given tables joined on the entity's key.
     */
    public static SelectQuery getSelectQueryForEntity(Entity entity, Long[] ids, List<String> joinedTables) {
        String table = entity.getTableName();
        String key = entity.getKeyColumn();
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        for (String joined : joinedTables) {
            query.addJoin(new Join(table, joined, new String[]{key}, new String[]{key}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(joined, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn(table, key), ids, QueryConstants.IN));
        return query;
    }

    public static void logWorkflowError(APIRequest apiRequest, Exception e, String source) {
        WF_LOGGER.logSevere(source + ": " + (apiRequest != null && apiRequest.entity != null ? apiRequest.entity.getName() + " " + apiRequest.operation : "") + " failed", e);
    }

    // per module
    public boolean isWorkflowContext(String contextParam) {
        return contextParam != null && contextParam.toLowerCase().contains("workflow");
    }

    public Criteria getPlaceHolderCriteria() {
        return new Criteria(Column.getColumn("PlaceHolders", "MODULE"), module, QueryConstants.EQUAL, false);
    }

    public boolean isAuthorizedForSDPActionOperations() throws Exception {
        return ServiceDeskUtil.getInstance().isTechnician();
    }

    /**
     * Operations of other modules that cannot act across portals: the sub-entity operations.
     */
    public ArrayList<String> getOperationsToExclude(boolean isSamePortal, Long targetPortalID) throws Exception {
        ArrayList<String> names = new ArrayList<>();
        if (!isSamePortal) {
            com.adventnet.persistence.DataObject dataObject = DataAccessUtil.getInstance().get("SDPActionOperation", new Criteria(Column.getColumn("SDPActionOperation", "IS_SUBENTITY"), true, QueryConstants.EQUAL));
            if (dataObject.containsTable("SDPActionOperation")) {
                dataObject.getRows("SDPActionOperation").forEachRemaining(row -> names.add(row.getString("NAME")));
            }
        }
        return names;
    }

    /**
     * The configuration of the module's operations that this module's workflows may run.
     */
    public JSONObject getSDPActionOperationConfig(SDModule moduleDetail, boolean forList, Long wfModuleEntityId, JSONObject configFromDB) {
        JSONObject configuration = configFromDB != null ? new JSONObject(configFromDB.toMap()) : new JSONObject();
        configuration.put("entity", moduleDetail.getName());
        configuration.put("workflow_module", module);
        configuration.putOpt("workflow_module_id", wfModuleEntityId);
        return configuration;
    }

    public void transformSDPActionOperation(SDModule moduleDetail, JSONObject operation) {
        operation.put("workflow_module", new JSONObject().put("name", module));
        operation.putOpt("entity_display_name", moduleDetail.getDisplayValue());
    }

    /**
     * A referred value of a rule shown by the referred record's name.
     */
    public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception {
        if (field != null && field.getRefEntity() != null && fieldValue != null) {
            return APIFrameworkUtil.getNameForReferEntityFromIds(fieldValue, field, "name");
        }
        return fieldValue;
    }
}
