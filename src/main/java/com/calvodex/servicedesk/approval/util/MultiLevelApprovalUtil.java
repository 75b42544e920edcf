package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.purchase.handler.PRApprovalHandler;
import com.calvodex.servicedesk.purchase.handler.PurchaseApprovalHandler;
import com.calvodex.servicedesk.purchase.handler.PurchaseApprovalListener;
import com.calvodex.servicedesk.purchase.transformer.PRApprovalTransformer;
import com.calvodex.servicedesk.purchase.transformer.PurchaseApprovalTransformer;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Multi-level approvals of the modules (purchase requests, purchase orders and custom modules).
 * A module record's levels are ApprovalLevel rows (id, level, name, status_id, STAGEID) linked by
 * the module's mapping table (EntityID, LevelID); its approvals are ApprovalDetails rows (MODULE,
 * ENTITYID, approval_level_id, APPROVERID, STATUSID ...) with ApprovalStatusDefinition (STATUSID,
 * STATUSNAME); clarifications are ApprovalClarification (COMMENTID, APPROVALID, IS_RESOLVED,
 * PARENTID) with Clarification_To_User, and reminders ApprovalReminder. Through the v3 API they are
 * the entities approval_level, approval and approval_clarification under the module's record.
 */
public class MultiLevelApprovalUtil {

    /** The approval statuses (ApprovalStatusDefinition.STATUSID). */
    public static final Long to_be_sent = 1L;
    public static final Long pending = 2L;
    public static final Long approved = 3L;
    public static final Long denied = 4L;
    public static final Long pending_clarification = 5L;

    public static final List<String> MLA_SUPPORTED_MODULES = new ArrayList<>(Arrays.asList("purchase_request", "purchase_order"));

    private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();
    private static final String COUNT_CACHE = "PENDING_APPROVALS_COUNT";
    private final MLAModuleHandler defaultHandler = new MLAModuleHandler();
    private final MLAModuleListener defaultListener = new MLAModuleListener();
    private final MLAModuleValidator defaultValidator = MLAModuleValidator.getInstance();

    public static MultiLevelApprovalUtil getInstance() {
        return INSTANCE;
    }

    // ---- the module handlers ----

    public MLAModuleHandler getMlaModuleHandler(String module) {
        if ("purchase_request".equals(module)) {
            return PRApprovalHandler.getInstance();
        }
        if ("purchase_order".equals(module)) {
            return PurchaseApprovalHandler.getInstance();
        }
        return defaultHandler;
    }

    public MLAModuleListener getMlaModuleListener(String module) {
        return MLA_SUPPORTED_MODULES.contains(module) ? PurchaseApprovalListener.getInstance() : defaultListener;
    }

    public MLAModuleValidator getMlaModuleValidator(String module) {
        return defaultValidator;
    }

    /** The module's own transformer, or null when it has none. */
    public MLAModuleTransformer getMlaModuleTransformer(String module) {
        if ("purchase_request".equals(module)) {
            return PRApprovalTransformer.getInstance();
        }
        if ("purchase_order".equals(module)) {
            return PurchaseApprovalTransformer.getInstance();
        }
        return null;
    }

    public List<SDModule> getApprovalSupportedModules() throws Exception {
        List<SDModule> modules = new ArrayList<>();
        for (String name : MLA_SUPPORTED_MODULES) {
            SDModule module = SDModuleUtil.getModuleDetails(name);
            if (module != null) {
                modules.add(module);
            }
        }
        modules.addAll(SDModuleUtil.getAllModuleListByPredicate(m -> m.isCustomModule() && !MLA_SUPPORTED_MODULES.contains(m.getName())));
        return modules;
    }

    // ---- where the request stands ----

    private static NavigationInfo root(NavigationInfo info) {
        NavigationInfo current = info;
        while (current != null && current.getGrandParentInfo() != null) {
            current = current.getGrandParentInfo();
        }
        return current;
    }

    /** The module of the record the approval entity of the current request hangs under. */
    public String getModule() {
        APIRequest request = APIContext.getAPIRequest();
        if (request == null) {
            return null;
        }
        if (request.getTransientValue("approval_module") != null) {
            return request.getTransientValue("approval_module").toString();
        }
        return getModule(request.entity == null ? null : request.entity.getName(), request.navigationInfo);
    }

    public String getModule(String entityName, NavigationInfo navigationInfo) {
        APIRequest request = APIContext.getAPIRequest();
        if (request != null && request.getTransientValue("approval_module") != null && navigationInfo == request.navigationInfo) {
            return request.getTransientValue("approval_module").toString();
        }
        NavigationInfo root = root(navigationInfo);
        String module = root == null || root.getParentEntity() == null ? null : root.getParentEntity().getName();
        if (request != null && module != null && navigationInfo == request.navigationInfo) {
            request.setTransientValue("approval_module", module);
            request.setTransientValue("approval_module_id", root.getParentId());
        }
        return module;
    }

    public Long getModuleId() {
        APIRequest request = APIContext.getAPIRequest();
        if (request == null) {
            return null;
        }
        return request.getTransientValue("approval_module_id") != null ? Long.valueOf(request.getTransientValue("approval_module_id").toString())
                : getModuleId(request.entity == null ? null : request.entity.getName(), request.navigationInfo);
    }

    public Long getModuleId(String entityName, NavigationInfo navigationInfo) {
        NavigationInfo root = root(navigationInfo);
        if (root == null) {
            APIRequest request = APIContext.getAPIRequest();
            Object id = request == null ? null : request.getTransientValue("approval_module_id");
            return id == null ? null : Long.valueOf(id.toString());
        }
        getModule(entityName, navigationInfo);
        return root.getParentId();
    }

    private static Long idInRequest(String entityName, String wanted) {
        APIRequest request = APIContext.getAPIRequest();
        if (request == null) {
            return null;
        }
        if (entityName != null && entityName.endsWith(wanted) && request.entityId != null) {
            return request.entityId;
        }
        return request.navigationInfo == null ? null : request.navigationInfo.getEntityIdInPath(wanted);
    }

    public Long getApprovalLevelId(String entityName) {
        return idInRequest(entityName, "approval_level");
    }

    public Long getApprovalId(String entityName) {
        return idInRequest(entityName, "approval");
    }

    public Long getClarificationId(APIRequest request) {
        if (request.entity != null && request.entity.getName().endsWith("approval_clarification") && request.entityId != null) {
            return request.entityId;
        }
        return request.navigationInfo == null ? null : request.navigationInfo.getEntityIdInPath("approval_clarification");
    }

    public boolean isDescendantOfApproval(Entity entity) {
        return entity != null && (entity.getName().equals("approval") || entity.getName().endsWith("_approval"));
    }

    public boolean isDescendantOfApprovalLevel(Entity entity) {
        return entity != null && entity.getName().endsWith("approval_level");
    }

    /** A delete that cascades from a custom module's sub-entity (the approvals go with their record). */
    public boolean isFromCMSubEntityDelete(APIRequest request) {
        return request != null && request.requestPolicy.isCascadeDelete && request.operation == EntityOperation.DELETE;
    }

    /** True when the user approves (or approves on behalf of someone) the module record. */
    public boolean isApprover(String module, Long moduleId, Long userId) throws Exception {
        Criteria ofRecord = eq("ApprovalDetails", "MODULE", module).and(eq("ApprovalDetails", "ENTITYID", moduleId));
        return !DataAccess.get("ApprovalDetails", ofRecord.and(eq("ApprovalDetails", "APPROVERID", userId).or(eq("ApprovalDetails", "OBO_APPROVERID", userId)))).isEmpty();
    }

    /** An action on several approvals: a bulk request, or one whose input lists them ({"approval": [..]}). */
    public boolean isBulkApprovalAction() {
        APIRequest request = APIContext.getAPIRequest();
        return request != null && (request.isBulkOperation() || request.inputData.getInputJSON() != null && request.inputData.getInputJSON().optJSONArray("approval") != null);
    }

    public String getApprovalEntityName(String module) {
        return "approval";
    }

    public String getApprovalLevelEntityName(String module) {
        return "approval_level";
    }

    /** The portal of the module record (the thread's portal when the record carries none). */
    public Long getPortalId(String module, Long moduleId) throws Exception {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return helpdeskId != null && helpdeskId > 0 ? helpdeskId : MDHSettings.getInstance().getDefaultHelpdeskId();
    }

    public Map<Long, Long> getModuleHelpdeskMap(ArrayList<Long> moduleIds, String module) throws Exception {
        Map<Long, Long> portals = new HashMap<>();
        for (Long moduleId : moduleIds) {
            portals.put(moduleId, getPortalId(module, moduleId));
        }
        return portals;
    }

    // ---- levels ----

    /** The ids of the module record's levels (of that stage when given). */
    private List<Long> levelIds(Long moduleId, String module, Long stageId) throws Exception {
        String mapping = getMlaModuleHandler(module).getModuleMappingTable();
        List<Long> ids = new ArrayList<>();
        Iterator<Row> links = DataAccess.get(mapping, eq(mapping, "EntityID", moduleId)).getRows(mapping);
        while (links.hasNext()) {
            ids.add(links.next().getLong("LevelID"));
        }
        if (stageId != null && !ids.isEmpty()) {
            List<Long> ofStage = new ArrayList<>();
            DataAccess.get("ApprovalLevel", eq("ApprovalLevel", "id", ids.toArray()).and(eq("ApprovalLevel", "STAGEID", stageId))).getRows("ApprovalLevel")
                    .forEachRemaining(r -> ofStage.add(((Number) r.get("id")).longValue()));
            return ofStage;
        }
        return ids;
    }

    private List<Row> levelRows(Long moduleId, String module, Long stageId) throws Exception {
        List<Long> ids = levelIds(moduleId, module, stageId);
        List<Row> rows = new ArrayList<>();
        if (!ids.isEmpty()) {
            DataAccess.get("ApprovalLevel", eq("ApprovalLevel", "id", ids.toArray())).getRows("ApprovalLevel").forEachRemaining(rows::add);
        }
        rows.sort((a, b) -> Integer.compare(((Number) a.get("level")).intValue(), ((Number) b.get("level")).intValue()));
        return rows;
    }

    public Long getStageIdFromDB(Long levelId) throws Exception {
        DataObject level = DataAccess.get("ApprovalLevel", eq("ApprovalLevel", "id", levelId));
        Object stage = level.isEmpty() ? null : level.getFirstValue("ApprovalLevel", "STAGEID");
        return stage == null ? null : ((Number) stage).longValue();
    }

    /** The levels now waiting for approval: those of the lowest level number not yet approved. */
    public ArrayList<Long> getCurrentLevelIds(Long moduleId, String module, Long stageId) throws Exception {
        ArrayList<Long> current = new ArrayList<>();
        Integer currentNumber = null;
        for (Row level : levelRows(moduleId, module, stageId)) {
            int number = ((Number) level.get("level")).intValue();
            if (approved.equals(level.get("status_id"))) {
                continue;
            }
            if (currentNumber == null || number == currentNumber) {
                currentNumber = number;
                current.add(((Number) level.get("id")).longValue());
            }
        }
        return current;
    }

    public boolean isCurrentLevel(APIRequest request, Long moduleId, Long levelId, String module) throws Exception {
        return getCurrentLevelIds(moduleId, module, request == null ? null : (Long) request.getTransientValue("stageid")).contains(levelId);
    }

    public int getApprovalLevelCount(Long moduleId, Long stageId, String module, APIRequest request) throws Exception {
        return levelIds(moduleId, module, stageId).size();
    }

    /** The next level after that one (by level number), or null when it is the last. */
    public Long getNextLevelIdAPI(Long moduleId, String module, Long stageId, APIRequest request, Long levelId) throws Exception {
        boolean passed = false;
        for (Row level : levelRows(moduleId, module, stageId)) {
            Long id = ((Number) level.get("id")).longValue();
            if (passed) {
                return id;
            }
            passed = id.equals(levelId);
        }
        return null;
    }

    /** The level bean with its approvals, read through the v3 API. */
    public JSONObject getApprovalLevelWithApprovalsAPI(Long moduleId, String module, Long levelId, APIRequest request) throws Exception {
        EntityBeanObject level = SDPAPIUtil.getEntityBeanObject(getApprovalLevelEntityName(module), levelId);
        level.put("approvals", getApprovalsAPI(moduleId, module, request, levelId));
        return level;
    }

    /** The level bean as read through the v3 API (without its approvals). */
    public JSONObject getApprovalLevelPartialData(Long moduleId, String module, Long levelId, APIRequest request) throws Exception {
        return SDPAPIUtil.getEntityBeanObject(getApprovalLevelEntityName(module), levelId);
    }

    /** The level with the highest level number (of that stage), with its approvals; null when there is none. */
    public JSONObject getLastApprovalLevelAPI(Long moduleId, String module, Long stageId, APIRequest request, Object unused) throws Exception {
        List<Row> levels = levelRows(moduleId, module, stageId);
        return levels.isEmpty() ? null : getApprovalLevelWithApprovalsAPI(moduleId, module, ((Number) levels.get(levels.size() - 1).get("id")).longValue(), request);
    }

    /** The levels of the record (of that stage) as beans of the v3 API. */
    public JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, Object unused, APIRequest request, JSONObject listInfo) throws Exception {
        JSONArray levels = new JSONArray();
        for (Row level : levelRows(moduleId, module, stageId)) {
            levels.put(getApprovalLevelWithApprovalsAPI(moduleId, module, ((Number) level.get("id")).longValue(), request));
        }
        return levels;
    }

    /** The approvals (not deleted) of the level as beans of the v3 API. */
    public JSONArray getApprovalsAPI(Long moduleId, String module, APIRequest request, Long levelId) throws Exception {
        JSONArray approvals = new JSONArray();
        Iterator<Row> rows = DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "approval_level_id", levelId)).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            if (!Boolean.TRUE.equals(row.get("ISDELETED"))) {
                approvals.put(SDPAPIUtil.getEntityBeanObject(getApprovalEntityName(module), (Long) row.get("APPROVALID")));
            }
        }
        return approvals;
    }

    public JSONObject getApproval(Long moduleId, String module, Long levelId, APIRequest request, Long approvalId) throws Exception {
        return SDPAPIUtil.getEntityBeanObject(getApprovalEntityName(module), approvalId);
    }

    /** The stored approval of the request (its level, approver, status), as its validators and listeners read it. */
    public JSONObject getApprovalJSONFromAPIRequest(APIRequest request, Long approvalId) throws Exception {
        return getApproval(getModuleId(), getModule(), getApprovalLevelId(request.entity.getName()), request, approvalId);
    }

    /** The share (0-100) of the approvals that are approved, counting the given one as of that status. */
    public float getApprovedPercent(JSONArray approvals, Long statusId, Long approvalId) {
        int total = 0;
        int approvedCount = 0;
        for (int i = 0; i < approvals.length(); i++) {
            JSONObject approval = approvals.getJSONObject(i);
            if (approval.optBoolean("deleted")) {
                continue;
            }
            total++;
            Long status = approval.getLong("id") == (approvalId == null ? -1L : approvalId) ? statusId : approval.optJSONObject("status") == null ? null : approval.getJSONObject("status").optLong("id");
            if (approved.equals(status)) {
                approvedCount++;
            }
        }
        return total == 0 ? 0f : approvedCount * 100f / total;
    }

    /** Sets the level's status to pending (recording the change in the transient map given). */
    public void changeLevelStatusToPending(String module, Long moduleId, Long levelId, Object unused, HashMap<String, String> transientValues) throws Exception {
        DataObject level = DataAccess.get("ApprovalLevel", eq("ApprovalLevel", "id", levelId));
        if (level.isEmpty()) {
            throw new Exception("No approval level " + levelId);
        }
        Row row = level.getFirstRow("ApprovalLevel");
        row.set("status_id", pending);
        level.updateRow(row);
        DataAccess.update(level);
        if (transientValues != null) {
            transientValues.put("level_status_changed", String.valueOf(levelId));
        }
    }

    public void changeApprovalStatusToPending(String module, Long moduleId, Long levelId, Long approvalId, Long userId, Object unused) throws Exception {
        DataObject approval = DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "APPROVALID", approvalId));
        if (approval.isEmpty()) {
            throw new Exception("No approval " + approvalId);
        }
        Row row = approval.getFirstRow("ApprovalDetails");
        row.set("STATUSID", pending);
        approval.updateRow(row);
        DataAccess.update(approval);
        dropPendingApprovalsCountCacheForUser((Long) row.get("APPROVERID"));
    }

    /** A history row of the approval action (not yet written). */
    public Row getApprovalHistoryRow(Long levelId, Long approvalId, Long userId, Long statusId, String comments) {
        Row row = new Row("ApprovalHistory");
        row.set("APPROVAL_LEVEL_ID", levelId);
        row.set("APPROVALID", approvalId);
        row.set("OPERATION_OWNER", userId);
        row.set("STATUSID", statusId);
        row.set("COMMENTS", comments);
        row.set("ACTION_DATE", System.currentTimeMillis());
        return row;
    }

    /** The ids of the levels of the record of those stages, as a sub-query column. */
    public DerivedColumn getLevelIdsDerivedColumn(Long moduleId, String module, Long[] stageIds, Object unused) throws Exception {
        String mapping = getMlaModuleHandler(module).getModuleMappingTable();
        SelectQuery query = new SelectQueryImpl(Table.getTable(mapping));
        query.addSelectColumn(Column.getColumn(mapping, "LevelID"));
        Criteria criteria = eq(mapping, "EntityID", moduleId);
        if (stageIds != null && stageIds.length > 0) {
            query.addJoin(new Join(mapping, "ApprovalLevel", new String[]{"LevelID"}, new String[]{"id"}, Join.INNER_JOIN));
            criteria = criteria.and(eq("ApprovalLevel", "STAGEID", stageIds));
        }
        query.setCriteria(criteria);
        return new DerivedColumn("LevelID", query);
    }

    /** The levels (ids from the sub-query) with their approvals and, when asked, the approvals' reminders. */
    public DataObject getApprovalLevelWithApprovalsReminderDO(DerivedColumn levelIds, boolean withApprovals, boolean withReminders) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
        query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        if (withApprovals) {
            query.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            if (withReminders) {
                query.addJoin(new Join("ApprovalDetails", "ApprovalReminder", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
            }
        }
        query.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, QueryConstants.IN));
        return DataAccess.get(query);
    }

    public DataObject getApprRemindersDO(Long[] approvalIds) throws Exception {
        return DataAccess.get("ApprovalReminder", eq("ApprovalReminder", "APPROVALID", approvalIds));
    }

    public DataObject getApprANDClarifRemindersDO(Long[] approvalIds) throws Exception {
        DataObject reminders = getApprRemindersDO(approvalIds);
        List<Long> clarifications = new ArrayList<>();
        DataAccess.get("ApprovalClarification", eq("ApprovalClarification", "APPROVALID", approvalIds)).getRows("ApprovalClarification")
                .forEachRemaining(r -> clarifications.add((Long) r.get("COMMENTID")));
        if (!clarifications.isEmpty()) {
            reminders.merge(DataAccess.get("ApprovalReminder", eq("ApprovalReminder", "CLARIFICATIONID", clarifications.toArray())));
        }
        return reminders;
    }

    /** Removes the reminders of the clarification (or of the approval, when not a clarification). */
    public void deleteReminder(Long id, Boolean isClarification) throws Exception {
        DataAccess.delete(eq("ApprovalReminder", Boolean.TRUE.equals(isClarification) ? "CLARIFICATIONID" : "APPROVALID", id));
    }

    // ---- clarifications ----

    private List<Long> clarificationIds(Long moduleId, String module, Long levelId, Long approvalId, boolean unresolvedOnly) throws Exception {
        List<Long> approvalIds = new ArrayList<>();
        if (approvalId != null) {
            approvalIds.add(approvalId);
        } else {
            DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "approval_level_id", levelId)).getRows("ApprovalDetails").forEachRemaining(r -> approvalIds.add((Long) r.get("APPROVALID")));
        }
        List<Long> ids = new ArrayList<>();
        if (!approvalIds.isEmpty()) {
            Iterator<Row> rows = DataAccess.get("ApprovalClarification", eq("ApprovalClarification", "APPROVALID", approvalIds.toArray())).getRows("ApprovalClarification");
            while (rows.hasNext()) {
                Row row = rows.next();
                if (row.get("PARENTID") == null && (!unresolvedOnly || !Boolean.TRUE.equals(row.get("IS_RESOLVED")))) {
                    ids.add((Long) row.get("COMMENTID"));
                }
            }
        }
        return ids;
    }

    public int getPendingClarificationCount(String module, Long moduleId, Long levelId, Long approvalId, APIRequest request) throws Exception {
        return clarificationIds(moduleId, module, levelId, approvalId, true).size();
    }

    /** The approvals of the level that are waiting for a clarification. */
    public int getPendingClarificationApprovalCount(String module, Long moduleId, Long levelId, APIRequest request) throws Exception {
        int count = 0;
        Iterator<Row> rows = DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "approval_level_id", levelId)).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            count += pending_clarification.equals(row.get("STATUSID")) && !Boolean.TRUE.equals(row.get("ISDELETED")) ? 1 : 0;
        }
        return count;
    }

    /** The replies of the clarification. */
    public int getReplyCount(Long clarificationId, APIRequest request) throws Exception {
        return DataAccess.get("ApprovalClarification", eq("ApprovalClarification", "PARENTID", clarificationId)).size("ApprovalClarification");
    }

    /** The latest reply of the clarification, or null. */
    public Long getCurrentReply(Long clarificationId, APIRequest request) throws Exception {
        Long latest = null;
        Iterator<Row> rows = DataAccess.get("ApprovalClarification", eq("ApprovalClarification", "PARENTID", clarificationId)).getRows("ApprovalClarification");
        while (rows.hasNext()) {
            Long id = (Long) rows.next().get("COMMENTID");
            latest = latest == null || id > latest ? id : latest;
        }
        return latest;
    }

    /** The clarifications of the level and their replies, counted together. */
    public int getClarificationsAndRepliesCountForLevel(String module, Long moduleId, Long levelId, APIRequest request) throws Exception {
        List<Long> clarifications = clarificationIds(moduleId, module, levelId, null, false);
        int count = clarifications.size();
        for (Long id : clarifications) {
            count += getReplyCount(id, request);
        }
        return count;
    }

    public void deleteApprovalClarifications(ArrayList<Long> levelIds) throws Exception {
        for (Long levelId : levelIds) {
            for (Long id : clarificationIds(null, null, levelId, null, false)) {
                DataAccess.delete(eq("ApprovalClarification", "PARENTID", id));
                DataAccess.delete(eq("Clarification_To_User", "COMMENTID", id));
                DataAccess.delete(eq("ApprovalClarification", "COMMENTID", id));
                deleteReminder(id, true);
            }
        }
    }

    /** Takes the users out of the clarifications asked of them (of that approval when given). */
    public void deleteApproverClarifications(String[] userIds, Long approvalId) throws Exception {
        Long[] ids = new Long[userIds.length];
        for (int i = 0; i < userIds.length; i++) {
            ids[i] = Long.valueOf(userIds[i].trim());
        }
        Criteria criteria = eq("Clarification_To_User", "USER_ID", ids);
        if (approvalId != null) {
            List<Long> clarifications = clarificationIds(null, null, null, approvalId, false);
            criteria = criteria.and(eq("Clarification_To_User", "COMMENTID", clarifications.isEmpty() ? new Long[]{-1L} : clarifications.toArray()));
        }
        DataAccess.delete(criteria);
    }

    /** Fills the notification's $ variables of the clarification (its description and who asked). */
    public JSONObject replaceClarificationVariables(JSONObject notification, EntityBeanObject clarification, String module, Long moduleId) throws Exception {
        for (String key : new String[]{"subject", "title", "description"}) {
            if (notification.has(key)) {
                String text = notification.getString(key).replace("$ModuleId", String.valueOf(moduleId)).replace("$Module", module)
                        .replace("$Clarification", clarification.optString("description", ""));
                if (clarification.optJSONObject("created_by") != null) {
                    text = text.replace("$RequestedBy", clarification.getJSONObject("created_by").optString("name", ""));
                }
                notification.put(key, text);
            }
        }
        return notification;
    }

    /**
     * Sends the notification (subject/title, description, to: mail addresses) of the entity and
     * records it for the module record.
     */
    public void sendApprovalNotification(JSONObject notification, String entityName, Long entityId, String module, Long moduleId, Long helpdeskId, String notifyFrom) throws Exception {
        String subject = notification.optString("subject", notification.optString("title", ""));
        String to = notification.optString("to", notification.optString("email", ""));
        if (!to.isEmpty()) {
            NotificationFactory.getInstance().sendMailNotification(to, subject, notification.optString("description", ""), null, "text/html");
        }
        NotificationFactory.getInstance().persistNotificationJSON(notification.put("entity", entityName).put("entity_id", entityId).put("from", notifyFrom).put("portal_id", helpdeskId), module, moduleId);
    }

    // ---- listings ----

    /** A search criteria object of the list_info format. */
    public JSONObject getSearchCriteria(String field, Object value, String condition) {
        return new JSONObject().put("field", field).put("value", value).put("condition", condition);
    }

    /** A child criteria object of the list_info format. */
    public JSONObject getChildCriteria(String field, Object value, String condition, String logicalOperator) {
        return getSearchCriteria(field, value, condition).put("logical_operator", logicalOperator);
    }

    /** Collects the columns the criteria (and its nested criteria) compare. */
    public void getCriteriaList(Criteria criteria, ArrayList<Column> columns) {
        UserAPIUtil.getInstance().getCriteriaList(criteria, columns);
    }

    public boolean isPendingApprovalsFilter(String filterName) {
        return filterName != null && filterName.endsWith("pending_approvals");
    }

    public void setDefaultReqFieldsForAllApprovals(ListInfo listInfo) {
        if (listInfo.getRequiredFields() == null || listInfo.getRequiredFields().isEmpty()) {
            listInfo.setFieldsRequired(new ArrayList<>(Arrays.asList("approver", "status", "approval_level", "sent_on", "entity")));
        }
    }

    /** Adds the tables the query still lacks (module mapping tables and module tables) as left joins from ApprovalLevel. */
    public SelectQuery ModifyQueryForModulePendingApprovals(SelectQuery query, ArrayList<String> requiredTables) throws Exception {
        List<String> present = new ArrayList<>();
        for (Table table : query.getTableList()) {
            present.add(table.getTableName());
        }
        for (String table : requiredTables) {
            if (present.contains(table)) {
                continue;
            }
            if (table.endsWith("ApprovalLevel")) {
                query.addJoin(new Join("ApprovalLevel", table, new String[]{"id"}, new String[]{"LevelID"}, Join.LEFT_JOIN));
            } else if ("PurchaseRequest".equals(table)) {
                query.addJoin(new Join("PR_ApprovalLevel", table, new String[]{"EntityID"}, new String[]{"REQUESTID"}, Join.LEFT_JOIN));
            } else if ("PurchaseOrder".equals(table)) {
                query.addJoin(new Join("Purchase_ApprovalLevel", table, new String[]{"EntityID"}, new String[]{"PURCHASEORDERID"}, Join.LEFT_JOIN));
            }
            present.add(table);
        }
        return query;
    }

    /** The user's pending approvals counted by filter (my_pending_approvals, my_purchase_pending_approvals ...). */
    public JSONObject getModulePendingApprovalsCountForUser(Long userId, JSONArray filterNames) throws Exception {
        JSONObject counts = new JSONObject();
        for (int i = 0; i < filterNames.length(); i++) {
            String filter = filterNames.getString(i);
            Integer cached = cachedCount(filter + "_" + userId);
            if (cached == null) {
                Criteria criteria = eq("ApprovalDetails", "APPROVERID", userId).and(eq("ApprovalDetails", "STATUSID", pending));
                if ("my_purchase_pending_approvals".equals(filter)) {
                    criteria = criteria.and(eq("ApprovalDetails", "MODULE", new String[]{"purchase_request", "purchase_order"}));
                }
                cached = DataAccess.get("ApprovalDetails", criteria).size("ApprovalDetails");
                updatePendingApprovalsCountInCache(filter + "_" + userId, cached);
            }
            counts.put(filter, cached);
        }
        return counts;
    }

    private static Map<String, Integer> countCache() {
        Map<String, Integer> cache = (Map<String, Integer>) ExternalCacheRepositoryImpl.getInstance().getFromCache(COUNT_CACHE);
        if (cache == null) {
            cache = new java.util.concurrent.ConcurrentHashMap<>();
            ExternalCacheRepositoryImpl.getInstance().addToCache(COUNT_CACHE, cache);
        }
        return cache;
    }

    private static Integer cachedCount(String key) {
        return countCache().get(key);
    }

    public void updatePendingApprovalsCountInCache(String key, Integer count) {
        countCache().put(key, count);
    }

    public void dropPendingApprovalsCountCache() {
        ExternalCacheRepositoryImpl.getInstance().addToCache(COUNT_CACHE, null);
    }

    public void dropPendingApprovalsCountCacheForUser(Long userId) {
        countCache().keySet().removeIf(key -> key.endsWith("_" + userId));
    }

    /** Titles and descriptions of the approvals' records (purchase requests and orders by their number). */
    public void populateApprovalTitleAndDescMaps(HashMap<Long, String> titles, HashMap<Long, String> descriptions, ArrayList<Long> approvalIds) throws Exception {
        if (approvalIds.isEmpty()) {
            return;
        }
        Iterator<Row> rows = DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "APPROVALID", approvalIds.toArray())).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            String module = (String) row.get("MODULE");
            titles.put((Long) row.get("APPROVALID"), (module == null ? "" : module.replace('_', ' ')) + " #" + row.get("ENTITYID"));
            descriptions.put((Long) row.get("APPROVALID"), row.get("COMMENTS") == null ? "" : row.get("COMMENTS").toString());
        }
    }

    public void populateRequestApprovalTitleAndDescMaps(HashMap<Long, String> titles, HashMap<Long, String> descriptions, ArrayList<Long> approvalIds) throws Exception {
        populateApprovalTitleAndDescMaps(titles, descriptions, approvalIds);
    }

    public void populateReleaseApprovalTitleAndDescMaps(HashMap<Long, String> titles, HashMap<Long, String> descriptions, ArrayList<Long> approvalIds) throws Exception {
        populateApprovalTitleAndDescMaps(titles, descriptions, approvalIds);
    }

    /** Adds the display names of the rule's levels' roles (org_role, approver) to the rule bean. */
    public void addDisplayNameForApprovalRule(EntityBeanObject rule) throws Exception {
        if (rule.has("rule_type") && !rule.has("display_name")) {
            rule.put("display_name", rule.get("rule_type").toString().replace('_', ' '));
        }
    }

    /** The display value of a referred record (its name), or its id when it has none. */
    public Object getReferEntityValue(String entityName, Long id) throws Exception {
        if (id == null) {
            return null;
        }
        EntityBeanObject bean = SDPAPIUtil.getEntityBeanObject(entityName, id);
        return bean == null ? id : bean.opt("name") != null ? bean.get("name") : id;
    }

    /** The history's name of a changed approval column (for example approver_id is Approver). */
    public String getDisplayNameForDiffColumn(String operation, String column) {
        String name = column.replaceAll("(?i)_?id$", "").replace('_', ' ').trim();
        return name.isEmpty() ? column : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The designations that approval levels can name (OrgRoles). */
    public DataObject getOrgRoles() throws Exception {
        return DataAccess.get("OrgRoles", (Criteria) null);
    }

    /** Turns the store's plain values into the job's JSON input (the job keeps them if the store is lost). */
    public void persistJobInputObjectStore(JSONObject jobInput, JobInputObjectStore store) throws Exception {
        JSONObject persisted = new JSONObject();
        for (String key : new String[]{"helpdeskId", "userId", "backupUserId", "configId", "from", "operation", "email", "subject", "description"}) {
            Object value = store.getObject(key);
            if (value != null) {
                persisted.put(key, value);
            }
        }
        jobInput.put("JOB_INPUT_OBJECT_STORE", persisted);
        if (store.getObject("helpdeskId") != null) {
            jobInput.put("CURRENT_HELPDESKID", store.getObject("helpdeskId"));
        }
    }
}
