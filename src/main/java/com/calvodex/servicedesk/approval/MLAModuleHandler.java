package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a module decides about its multi-level approvals: who may see and act on them, how its
 * records are linked to approval levels, and what its notifications say. This default serves the
 * custom modules; purchase requests and orders have their own subclasses.
 */
public class MLAModuleHandler {

    private String stageColumn;

    public MLAModuleHandler() {
    }

    private static String module() {
        return MultiLevelApprovalUtil.getInstance().getModule();
    }

    /** An administrator or an approver of the module record may see its approvals. */
    public boolean approvalAuthorization(AuthInfo authInfo, JSONArray input, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("SDAdmin") || MultiLevelApprovalUtil.getInstance().isApprover(module(), MultiLevelApprovalUtil.getInstance().getModuleId(), apiRequest.userId);
    }

    public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray input, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        return approvalAuthorization(authInfo, input, bean, apiRequest);
    }

    public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray input, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        return approvalAuthorization(authInfo, input, bean, apiRequest);
    }

    /** Only administrators configure (send, reset, delete) the approvals of a custom module. */
    public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("SDAdmin");
    }

    public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("SDAdmin");
    }

    public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("SDAdmin");
    }

    public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("SDAdmin");
    }

    public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception {
        return approvalAuthorization(null, null, null, apiRequest);
    }

    /** An approver acts on his own approvals; an administrator on any. */
    public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
        return approvalAuthorization(null, null, null, apiRequest);
    }

    /** Custom module records have no stages. */
    public Long getCurrentStageId(Long moduleId) throws Exception {
        return null;
    }

    /** Custom module records belong to no site. */
    public Long getSiteIdForEntity(Long moduleId) {
        return null;
    }

    /** Custom module records belong to no group. */
    public Long getGroupIdForEntity(Long moduleId) {
        return null;
    }

    /**
     * Puts the approval's link in place of $Link of the content. Slot 0 is the content with the
     * link, slot 1 the content of the module's notification.
     */
    public String[] replaceApprovalLink(String content, Long moduleId, String key, Long userId, JSONObject levelJson, Long approvalId) throws Exception {
        String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/ui/" + module() + "/" + moduleId
                + "/approvals?approval_id=" + approvalId + "&KEY=" + key;
        String replaced = content.replaceAll("\\$Link", java.util.regex.Matcher.quoteReplacement(content.contains("href") ? url : "<a href='" + url + "'>" + url + "</a>"));
        return new String[]{replaced, getNotificationJSON(moduleId, userId).getString("description")};
    }

    /** A level of a custom module is auto-approved by its rule alone. */
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String type, Long levelId, Long userId, Long moduleId, String module, Long statusId, JSONObject levelJSON, String operation) throws Exception {
        return true;
    }

    /** The title and description of the notification about the module record. */
    public JSONObject getNotificationJSON(Long moduleId, Long userId) throws Exception {
        String module = module();
        SDModule sdModule = module == null ? null : SDModuleUtil.getModuleDetails(module);
        String name = sdModule == null ? String.valueOf(module) : sdModule.getDisplayKey();
        return new JSONObject().put("title", "Approval needed for " + name + " #" + moduleId).put("description", "The " + name + " #" + moduleId + " awaits your approval. $Link");
    }

    /** The table linking the module's records to approval levels (EntityID, LevelID). */
    public String getModuleMappingTable() {
        return module() + "_ApprovalLevel";
    }

    public String getStageColumn() {
        return stageColumn;
    }

    public void setStageColumn(String stageColumn) {
        this.stageColumn = stageColumn;
    }

    public String getParentColumnName() {
        return "EntityID";
    }

    /** The table of the module's records. */
    public String getBaseTableName() {
        try {
            return SDModuleUtil.getModuleDetails(module()).getIdentifierField().getTableName();
        } catch (Exception e) {
            throw new IllegalStateException("No module in the request", e);
        }
    }

    /** The key column of the module's records. */
    public String getBaseColumnName() {
        try {
            return SDModuleUtil.getModuleDetails(module()).getIdentifierField().getColumnName();
        } catch (Exception e) {
            throw new IllegalStateException("No module in the request", e);
        }
    }

    public Criteria getModuleCriteriaForAllApprovals(Criteria moduleCriteria, String filterBy) throws Exception {
        return moduleCriteria;
    }

    public SelectQuery modifyQueryForModulePendingApprovals(SelectQuery query, String filterBy, ArrayList<String> requiredTables) throws Exception {
        return query;
    }

    public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> joins, String filterBy, ArrayList<String> additionalTables) throws Exception {
        // the all-approvals list reads the (modified) query back from the request
        APIContext.getAPIRequest().setTransientValue("modified_query_for_approvals", modifyQueryForModulePendingApprovals(query, filterBy, additionalTables));
        return joins;
    }

    public boolean isHistoryRequiredForApprovalOperation() {
        return true;
    }

    /** Records the approval operation in ApprovalHistory (MODULE, ENTITYID, OPERATION, DESCRIPTION, OPERATION_OWNER, ACTION_DATE). */
    public void addHistoryForApprovalOperation(Object id, String operation, String description, DataObject newDO, DataObject oldDO, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if (!isHistoryRequiredForApprovalOperation()) {
            return;
        }
        DataObject history = new WritableDataObject();
        Row row = new Row("ApprovalHistory");
        row.set("MODULE", module());
        row.set("ENTITYID", MultiLevelApprovalUtil.getInstance().getModuleId());
        row.set("APPROVALID", id);
        row.set("OPERATION", operation);
        row.set("DESCRIPTION", description);
        row.set("OPERATION_OWNER", ServiceDeskUtil.getInstance().getUserId());
        row.set("ACTION_DATE", System.currentTimeMillis());
        history.addRow(row);
        DataAccess.add(history);
    }

    public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
        addHistoryForApprovalOperation(apiRequest.entityId, "DELETE", apiRequest.entity.getName() + " deleted", null, null, apiRequest.navigationInfo, apiRequest.authInfo == null ? null : apiRequest.authInfo.oldBean, null);
    }

    /** Custom module notifications carry no attachments of the record. */
    public boolean allowCopyAttachmentsFromModule() {
        return false;
    }

    /** The attachments of the record by file name (none for custom module records). */
    public TreeMap<String, HashMap> getAllAttachments(Long moduleId) throws Exception {
        return new TreeMap<>();
    }

    /** The transient values of the approval's internal update: the module and record it belongs to. */
    public HashMap getTransientObjectForApprovalInternalOperation(HashMap transientValues, APIRequest apiRequest, EntityOperation operation) throws Exception {
        HashMap values = transientValues == null ? new HashMap() : transientValues;
        values.put("approval_module", MultiLevelApprovalUtil.getInstance().getModule());
        values.put("approval_module_id", MultiLevelApprovalUtil.getInstance().getModuleId());
        return values;
    }

    public HashMap getTransientObjectForApprovalLevelInternalOperation(HashMap transientValues, APIRequest apiRequest, EntityOperation operation) throws Exception {
        return getTransientObjectForApprovalInternalOperation(transientValues, apiRequest, operation);
    }

    public boolean includeTobeSentApprovalsInListAll() {
        return false;
    }

    /** Tells the record's owner in his notifications that an approval was acted on. */
    public void notifyApprovalAction(Long moduleId, JSONObject approvalLevel, Long approvalId) {
        try {
            APIRequest request = APIContext.getAPIRequest();
            Long userId = request == null ? ServiceDeskUtil.getInstance().getUserId() : request.userId;
            com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().populateNotificationTable(userId, ServiceDeskUtil.getInstance().getSystemUser(),
                    "Approval " + approvalId + " of level " + approvalLevel.opt("name") + " was acted on", "Record #" + moduleId, "approval_action", null, null);
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(MLAModuleHandler.class.getName()).log(java.util.logging.Level.SEVERE, "Approval action notification failed", e);
        }
    }

    /** A new approval records the module and the record it belongs to (MODULE, ENTITYID). */
    public void prePopulateData(Long moduleId, EntityBeanObject bean, String entityName, EntityOperation operation) throws Exception {
        if (EntityOperation.ADD.equals(operation) && MultiLevelApprovalUtil.getInstance().isDescendantOfApproval(Entity.getByName(entityName))) {
            bean.put("module", module()).put("entity_id", moduleId);
        }
    }
}
