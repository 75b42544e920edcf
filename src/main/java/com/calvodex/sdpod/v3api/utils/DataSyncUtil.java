package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync rules between modules (DataSync: DATASYNC_ID, SOURCE_ENTITY_ID, DESTINATION_ENTITY_ID, SUB_MODULE,
 * DELETE_LINKED_INSTANCE; DataSyncFieldMapping: DATASYNC_ID, SOURCE_FIELD, DESTINATION_FIELD): a change of
 * a source instance is copied, field by field, into its linked destination instance
 * (EntityInstanceAssociation). The message being consumed is kept per thread.
 */
public class DataSyncUtil extends CommonDOUtil {

    private static final Logger LOGGER = Logger.getLogger(DataSyncUtil.class.getName());
    private static final ThreadLocal<Map<String, Long>> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> IN_SYNC = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final String LINK = "EntityInstanceAssociation";
    private static DataSyncUtil util = null;

    public static synchronized DataSyncUtil getInstance() {
        if (util == null) {
            util = new DataSyncUtil();
        }
        return util;
    }

    // per-message state
    public void initCurrentSyncObject() {
        CURRENT.set(new HashMap<>());
    }

    public void resetCurrentSyncObject() {
        CURRENT.remove();
    }

    private void setCurrent(String key, Long value) {
        if (CURRENT.get() == null) {
            initCurrentSyncObject();
        }
        CURRENT.get().put(key, value);
    }

    public void setSourceModuleID(long moduleId) {
        setCurrent("source_module", moduleId);
    }

    public void setHelpdeskID(Long helpdeskId) {
        setCurrent("helpdesk", helpdeskId);
    }

    public void setUserID(Long userId) {
        setCurrent("user", userId);
    }

    public void setInstanceID(long instanceId) {
        setCurrent("instance", instanceId);
    }

    /**
     * Requests made by the sync itself carry the transient "FROM_DATA_SYNC".
     */
    public boolean isReqFromDataSync(APIRequest apiRequest) {
        return IN_SYNC.get() || CommonAPIRequestUtil.hasTransientKeyInRequestHierarchy("FROM_DATA_SYNC", null, apiRequest);
    }

    private List<Row> rules(Criteria criteria) throws Exception {
        List<Row> rules = new ArrayList<>();
        DataObject dataObject = DataAccess.get("DataSync", criteria);
        if (dataObject.containsTable("DataSync")) {
            dataObject.getRows("DataSync").forEachRemaining(rules::add);
        }
        return rules;
    }

    public boolean isSyncRuleExistsForEntity(String entityName) throws Exception {
        Long moduleId = AssetModuleEntityUtil.getInstance().getID(entityName);
        return moduleId != null && !rules(eq("DataSync", "SOURCE_ENTITY_ID", moduleId)).isEmpty();
    }

    /**
     * The instance linked to the given one: {"linked_instance", "linked_entity"}.
     */
    public JSONObject getLinkedInstanceData(Long instanceId, Long moduleId) throws Exception {
        JSONObject linked = new JSONObject();
        DataObject dataObject = DataAccess.get(LINK, eq(LINK, "ASSOCIATED_INSTANCE_ID", instanceId).and(eq(LINK, "ASSOCIATED_ENTITY_ID", moduleId)));
        Row row = dataObject.containsTable(LINK) ? dataObject.getFirstRow(LINK) : null;
        if (row != null) {
            linked.put("linked_instance", row.get("INSTANCE_ID")).put("linked_entity", row.get("ENTITY_ID"));
        }
        return linked;
    }

    private JSONObject mapped(Row rule, JSONObject source) throws Exception {
        JSONObject destination = new JSONObject();
        DataObject mappings = DataAccess.get("DataSyncFieldMapping", eq("DataSyncFieldMapping", "DATASYNC_ID", rule.get("DATASYNC_ID")));
        if (mappings.containsTable("DataSyncFieldMapping")) {
            for (Iterator<Row> rows = mappings.getRows("DataSyncFieldMapping"); rows.hasNext(); ) {
                Row mapping = rows.next();
                String sourceField = mapping.getString("SOURCE_FIELD");
                if (source.has(sourceField)) {
                    destination.put(mapping.getString("DESTINATION_FIELD"), source.get(sourceField));
                }
            }
        }
        return destination;
    }

    private Long linkedDestination(Long sourceInstance, Long sourceModule, Long destinationModule) throws Exception {
        return CommonUtil.getLong(firstValue(LINK, "ASSOCIATED_INSTANCE_ID", eq(LINK, "INSTANCE_ID", sourceInstance).and(eq(LINK, "ENTITY_ID", sourceModule))
                .and(eq(LINK, "ASSOCIATED_ENTITY_ID", destinationModule))));
    }

    /**
     * Applies the rules of the source module to one source instance: adds, updates or (when the rule
     * says so) deletes its linked destination instance.
     */
    private void sync(Long sourceModule, Long instanceId, JSONObject source, boolean deleted) throws Exception {
        boolean outer = !IN_SYNC.get();
        IN_SYNC.set(Boolean.TRUE);
        try {
            syncRules(sourceModule, instanceId, source, deleted);
        } finally {
            if (outer) {
                IN_SYNC.set(Boolean.FALSE);
            }
        }
    }

    private void syncRules(Long sourceModule, Long instanceId, JSONObject source, boolean deleted) throws Exception {
        for (Row rule : rules(eq("DataSync", "SOURCE_ENTITY_ID", sourceModule))) {
            Long destinationModule = rule.getLong("DESTINATION_ENTITY_ID");
            Entity destination = Entity.getByName(AssetModuleEntityUtil.getInstance().getApiName(destinationModule));
            if (destination == null) {
                continue;
            }
            Long linked = linkedDestination(instanceId, sourceModule, destinationModule);
            InternalAPICallDetail.InternalAPICallResult result;
            if (deleted) {
                if (linked == null || !Boolean.TRUE.equals(rule.getBoolean("DELETE_LINKED_INSTANCE"))) {
                    continue;
                }
                result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(destination, linked).buildAndInvoke();
            } else if (linked != null) {
                result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(destination, EntityOperation.UPDATE, new Long[]{linked}, mapped(rule, source)).buildAndInvoke();
            } else {
                result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI(destination, EntityOperation.ADD, null, mapped(rule, source)).buildAndInvoke();
                Object data = result.getOutputData();
                Long created = data instanceof JSONObject ? ((JSONObject) data).optLongObject("id", null) : null;
                if (created != null) {
                    DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                    CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dataObject, instanceId, sourceModule, created, destinationModule);
                    DataAccess.add(dataObject);
                }
            }
            if (!result.isAPICallSuccessfull()) {
                LOGGER.log(Level.WARNING, "Sync rule {0} failed for {1}: {2}", new Object[]{rule.get("DATASYNC_ID"), instanceId, result.getResultJSON()});
            }
        }
    }

    public void handleModuleCRUDListener(EntityEvent event) throws Exception {
        if (isReqFromDataSync(event.request)) {
            return;
        }
        if ("DataSync".equals(event.getEntity().getTableName())) {
            // a rule just made runs over the instances that its source module already holds
            if (EventType.ADD.equals(event.getType())) {
                queueRunThrough(event.request.userId, event.new_beanobj.getId(), 0);
            }
            return;
        }
        Long sourceModule = AssetModuleEntityUtil.getInstance().getID(event.getEntity().getName());
        EntityBeanObject bean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
        if (sourceModule != null && bean != null && bean.getId() != null) {
            sync(sourceModule, bean.getId(), bean, EventType.DELETE.equals(event.getType()));
        }
    }

    /**
     * A queued sync message: {"source_module", "currentbean", "operation"}.
     */
    public void consumeMQueueData(JSONObject message) throws Exception {
        JSONObject bean = message.optJSONObject("currentbean");
        if (bean != null) {
            sync(message.optLong("source_module"), bean.optLong("id"), bean, "delete".equalsIgnoreCase(message.optString("operation")));
        }
    }

    /**
     * Runs one rule over the source module's instances from startIndex on (a page of 100), for a rule
     * that was just made.
     */
    public void handleRunThroughFilter(Long userId, Long ruleId, int startIndex, Long jobId) throws Exception {
        List<Row> rules = rules(eq("DataSync", "DATASYNC_ID", ruleId));
        if (rules.isEmpty()) {
            return;
        }
        Long sourceModule = rules.get(0).getLong("SOURCE_ENTITY_ID");
        Entity source = Entity.getByName(AssetModuleEntityUtil.getInstance().getApiName(sourceModule));
        if (source == null) {
            return;
        }
        MDHThreadLocal.setUserId(userId); // the records the rule's maker sees
        InternalAPICallDetail.InternalAPICallResult list = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(source, null).buildAndInvoke();
        Object data = list.getOutputData();
        JSONArray instances = data instanceof JSONObject[] ? new JSONArray(Arrays.asList((JSONObject[]) data)) : new JSONArray();
        for (int i = startIndex; i < Math.min(instances.length(), startIndex + 100); i++) {
            JSONObject instance = instances.optJSONObject(i);
            if (instance != null) {
                sync(sourceModule, instance.optLong("id"), instance, false);
            }
        }
        if (instances.length() > startIndex + 100) {
            queueRunThrough(userId, ruleId, startIndex + 100);
        }
        LOGGER.log(Level.INFO, "Sync rule {0} run by {1} in job {2} from {3}", new Object[]{ruleId, userId, jobId, startIndex});
    }

    /** Queues the run of the rule over the source module's instances from startIndex on (DataSyncOneTimeJob), its SyncRunThroughJobDetails row the job's. */
    private void queueRunThrough(Long userId, Long ruleId, int startIndex) throws Exception {
        DataObject job = DataAccessUtil.getInstance().constructDataObject();
        job.addRow(new Row("SyncRunThroughJobDetails"));
        DataAccess.add(job);
        JSONObject input = new JSONObject().put("rule_id", ruleId).put("initated_user", userId).put("start_index", startIndex)
                .put("job_id", job.getFirstValue("SyncRunThroughJobDetails", "JOBID")).put("CURRENT_HELPDESKID", MDHThreadLocal.getHelpdesk());
        JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.DATA_SYNC_ONE_TIME_JOB);
    }

    /**
     * After merging a child record into its parent, the child's links belong to the parent.
     */
    public void updateEntityInstanceAssociationOnMerge(Long parentRecordId, Long childRecordId, Long parentEntityId, Long childEntityId) throws Exception {
        for (String[] columns : new String[][]{{"INSTANCE_ID", "ENTITY_ID"}, {"ASSOCIATED_INSTANCE_ID", "ASSOCIATED_ENTITY_ID"}}) {
            UpdateQueryImpl query = new UpdateQueryImpl(LINK);
            query.setUpdateColumn(columns[0], parentRecordId);
            query.setUpdateColumn(columns[1], parentEntityId);
            query.setCriteria(new Criteria(Column.getColumn(LINK, columns[0]), childRecordId, QueryConstants.EQUAL).and(eq(LINK, columns[1], childEntityId)));
            DataAccess.update(query);
        }
    }
}
