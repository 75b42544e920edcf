package com.calvodex.servicedesk.purchase.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-level approval handler for purchase orders. It ties approvals to a PO through the
 * Purchase_ApprovalLevel mapping table and refuses every action once the linked purchase request
 * is canceled.
 */
public class PurchaseApprovalHandler extends MLAModuleHandler {

    private static PurchaseApprovalHandler purchaseApprovalHandler = null;

    private PurchaseApprovalHandler() {

    }

    /**
     * Lazily creates the single shared instance. The private constructor means callers can only
     * get it through this method.
     */
    public static PurchaseApprovalHandler getInstance() {
        if (purchaseApprovalHandler == null) {
            purchaseApprovalHandler = new PurchaseApprovalHandler();
        }
        return purchaseApprovalHandler;
    }

    /**
     * getModuleMappingTable
     *
     * @return the PurchaseOrder module mapping table name
     */
    @Override
    public String getModuleMappingTable() {
        return "Purchase_ApprovalLevel";
    }

    /**
     * @param authInfo        user performing the approval actions
     * @param selectedColumns columns to be queried
     * @param approvalBean    approvalBean which holds the request data from client
     * @param apiRequest      handles request params
     * @return true/false based on if the user is allowed to perform approval operations in the module
     * @throws Exception
     */
    @Override
    public boolean approvalAuthorization(AuthInfo authInfo, JSONArray selectedColumns, EntityBeanObject approvalBean, APIRequest apiRequest) throws Exception {
        // On approval endpoints the PO id is the grandparent's parent. approvalLevelAuthorization
        // reads it one level higher, from getParentId.
        Long poID = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        Boolean isPRCanceled = new PurchaseRepository().isAssociatedPRCanceled(poID);

        Boolean canCreatePO = apiRequest.isUserInRole("CreatePurchaseOrder");
        Boolean canModifyPO = apiRequest.isUserInRole("ModifyPurchaseOrder");
        Boolean canViewPO = apiRequest.isUserInRole("ViewPurchaseOrder");

        PurchaseOrderBean poBean = (PurchaseOrderBean) SDPAPIUtil.getEntityBeanObject("purchase_order", poID);
        String status = poBean.getStatus();

        // Reads with the view role pass before the canceled and status checks, so a canceled or
        // closed PO stays viewable. The PR and status lookups above still run first.
        if (EntityOperation.GET.equals(apiRequest.operation) && canViewPO) {
            return true;
        }

        // isAssociatedPRCanceled must return non-null, because unboxing null here throws
        // NullPointerException.
        if (isPRCanceled) {
            return false;
        }
        // Approvals should not be performed if the status is canceled or closed
        if ("Canceled".equals(status) || "Closed".equals(status)) {
            return false;
        }
        // Any non-GET call, or a GET without the view role, needs the create or modify role. View
        // alone is not enough.
        if (!canCreatePO && !canModifyPO) {
            return false;
        }


        return true;
    }

    @Override
    public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray selectedColumns, EntityBeanObject approvalLevelBean, APIRequest apiRequest) throws Exception {
        // Level endpoints sit one nesting level shallower than approval endpoints, so the PO id is
        // the direct parent here.
        Long poID = apiRequest.navigationInfo.getParentId();
        Boolean isPRCanceled = new PurchaseRepository().isAssociatedPRCanceled(poID);

        Boolean canCreatePO = apiRequest.isUserInRole("CreatePurchaseOrder");
        Boolean canModifyPO = apiRequest.isUserInRole("ModifyPurchaseOrder");
        Boolean canViewPO = apiRequest.isUserInRole("ViewPurchaseOrder");

        PurchaseOrderBean poBean = (PurchaseOrderBean) SDPAPIUtil.getEntityBeanObject("purchase_order", poID);
        String status = poBean.getStatus();

        if (EntityOperation.GET.equals(apiRequest.operation) && canViewPO) {
            return true;
        }

        if (isPRCanceled) {
            return false;
        }
        // Approvals should not be performed if the status is canceled or closed
        if ("Canceled".equals(status) || "Closed".equals(status)) {
            return false;
        }
        if (!canCreatePO && !canModifyPO) {
            return false;
        }

        return true;
    }

    /**
     * @param apiRequest the navigation info holds the purchase order id
     * @return true if the purchase order can be sent for recommendation
     * @throws Exception
     */
    @Override
    public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
        Long poID = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        Boolean isPRCanceled = new PurchaseRepository().isAssociatedPRCanceled(poID);
        PurchaseOrderBean poBean = (PurchaseOrderBean) SDPAPIUtil.getEntityBeanObject("purchase_order", poID);
        String status = poBean.getStatus();
        Boolean canViewPO = apiRequest.isUserInRole("ViewPurchaseOrder");

        // Sending needs all three: the PR is not canceled, the user has the view role, and the
        // status is exactly "Open" or "Pending Approval".
        if (isPRCanceled || !(canViewPO && ("Open".equals(status) || "Pending Approval".equals(status)))) {
            return false;
        }
        return true;
    }


    /**
     * @param apiRequest entityID holds the approval entity id
     * @return always false; approval level actions are not allowed for purchase orders
     * @throws Exception
     */
    @Override
    public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
        return false;
    }

    @Override
    public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
        // Resetting approval levels is never allowed for purchase orders.
        return false;
    }

    @Override
    public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
        // Deleting action-taken entries depends only on the modify role. The PO status is not
        // checked.
        return apiRequest.isUserInRole("ModifyPurchaseOrder");
    }

    @Override
    public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception {
        // The approval summary is always viewable.
        return true;
    }

    /**
     * @param authInfo        user performing the approval actions
     * @param selectedColumns columns to be queried
     * @param approvalBean    approvalBean which holds the request data from client
     * @param apiRequest      handles request params
     * @return always false; clarifications are not allowed for purchase order approvals
     * @throws Exception
     */
    @Override
    public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray selectedColumns, EntityBeanObject approvalBean, APIRequest apiRequest) throws Exception {
        return false;
    }

    /**
     * getCurrentStageId
     * @param entityId
     * @return null, purchase orders have no stages
     */
    @Override
    public Long getCurrentStageId(Long entityId) throws Exception {
        return null;
    }

    /**
     * getSiteIdForEntity
     * @param entityId
     * @return null, no site is used for purchase orders
     */
    @Override
    public Long getSiteIdForEntity(Long entityId) {
        return null;
    }

    /**
     * @param entityId module entity id
     */
    @Override
    public Long getGroupIdForEntity(Long entityId) {
        return null;
    }

    /**
     * @param content
     * @param moduleId
     * @param key
     * @param userId
     * @param levelJson
     * @param approvalId
     * @return the content with the one-time link replaced, and the notification description
     */
    @Override
    public String[] replaceApprovalLink(String content, Long moduleId, String key, Long userId, JSONObject levelJson, Long approvalId) throws Exception {
        StringBuilder link = new StringBuilder();
        link.append(ServiceDeskUtil.getInstance().getScheme()).append("://").append(ServiceDeskUtil.getInstance().getSDWebUrl());
        String[] notificationContent = com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification",POUtil.getInstance().getPurchaseOrderDetails(moduleId));
        link.append("/POApproval?id=").append(moduleId).append("&approval_id=" +approvalId);
        String url =link.toString()+"&KEY=" + key + "&module=get&PORTALID=" + MDHThreadLocal.getHelpdesk();
        // If the template already has an href, $Link is taken to sit inside an anchor and gets the
        // bare URL. Otherwise the URL is wrapped in an anchor that opens a new tab. replaceAll
        // treats $ and \ in the replacement specially, so the URL must not contain them.
        if (content.contains("href")) {
            content = content.replaceAll("\\$Link", url);
        } else {
            url = "<a href='" + url + "' target='_blank' rel='noopener noreferrer' >" + url + "</a>";
            content = content.replaceAll("\\$Link", url);
        }
        // A purchase_request entry in the level JSON switches the module name and connector card
        // to the purchase request variants.
        JSONObject currJSON = levelJson.optJSONObject("purchase_request");
        String currModule = currJSON !=null ? "purchase_request" : "purchase_order";
        String connectorCard = currJSON !=null ? "Approval_purchase_request" : "Approval_purchase_order";
        // The HTML rewrite runs only on service desk builds with HTML notifications enabled. The
        // bridge class is loaded by name at runtime.
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
            AeSdpBridgeInterface sdpBridge =(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); //No I18N
            // This link carries only id and approval_id, without KEY or PORTALID.
            content = sdpBridge.getModifiedMailContent(content,currModule,moduleId.toString(),levelJson.optLong("id"),approvalId,userId,String.valueOf(link),connectorCard);
        }
        // The description always comes from the PO pending-approval template, even when the level
        // belongs to a purchase request.
        return new String[]{content,notificationContent[1]};
    }

    /**
     * @param apiRequest      handles request params
     * @param operation       approve/reject/recommend
     * @param levelId         current criterion
     * @param userId          user performing approval action
     * @param moduleId        approval linked module
     * @param module          approval linked module name
     * @param statusId        current approval status id
     * @param approvalLevel   current level JSON
     * @param configuredRule  AND/OR
     * @return
     * @throws Exception
     */
    @Override
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId, String module, Long statusId, JSONObject approvalLevel, String configuredRule) throws Exception {
        // Decides whether this action completes the level. Under "or", one approval is enough.
        // Under "and", every non-deleted entry in approvals must count as approved. Any other rule, or a
        // non-approve statusId, returns false.
        Long approvalId = apiRequest.entityId;
        JSONArray approvals = approvalLevel.getJSONArray("approvals");
        int approvalCount = approvals.length();
        int approvedCount = 0;
        // Loop through the other approval in the current approval level
        for (int i = 0; i < approvals.length(); i ++) {
            JSONObject approval = approvals.getJSONObject(i);
            Long currApprovalId = approval.getLong("id");
            boolean isDeleted = approval.getBoolean("deleted");
            if (isDeleted) {
                approvalCount--;
                continue;
            }
            Long currStatusId = approval.getJSONObject("status").getLong("id");
            // The current approval is skipped here and counted once below, so re-approving does
            // not count it twice.
            if (MultiLevelApprovalUtil.approved.equals(currStatusId) && !approvalId.equals(currApprovalId)) {
                approvedCount++;
            }
        }
        // Check if current operation is approve and proceed to next level based on configure rule
        if (statusId != null && statusId.equals(MultiLevelApprovalUtil.approved)) {
            // Example: 3 approvals, 2 others already approved, and this one approves: 2 + 1 = 3
            // equals approvalCount, so "and" passes.
            approvedCount++;
            if (configuredRule.equalsIgnoreCase("or")) {
                return true;
            } else if (configuredRule.equalsIgnoreCase("and") && approvalCount == approvedCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param moduleId module entity id
     * @param userId user performing the action
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject getNotificationJSON(Long moduleId, Long userId) throws Exception {
        JSONObject newJSON = new JSONObject();
        String[] notificationContent = com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification",POUtil.getInstance().getPurchaseOrderDetails(moduleId));
        newJSON.put("title",notificationContent[0]);
        // No comment applies to this notification, so the $Comment placeholder is cleared.
        newJSON.put("description",notificationContent[1].replaceAll("\\$Comment",""));
        return newJSON;
    }

    @Override
    public void notifyApprovalAction(Long entityId, JSONObject approvalLevel, Long approvalId) {

    }

    @Override
    public String getStageColumn() {
        return null;
    }

    @Override
    public void setStageColumn(String column) {

    }

    @Override
    public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
        Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        Boolean isPRCanceled = new PurchaseRepository().isAssociatedPRCanceled(parentEntityId);

        // The PR must not be canceled and canApprovePO must accept this user for the PO.
        if (!isPRCanceled && PurchaseOrderAPIUtil.getInstance().canApprovePO(parentEntityId, apiRequest.userId)) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param id Approval ID
     * @param operation insert/update/delete operation
     * @param desc api description
     * @param newdo The DataObject that needs to be updated with the history row
     * @param olddo The old data object retrieved from the database
     * @param info Navigation Info
     * @param oldBean The old bean object
     * @param newBean The new bean object
     * @throws Exception
     */
    @Override
    public void addHistoryForApprovalOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,
            EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Sub-requests use the parent request's transient values, so every approval in one batch
        // shares a single history entry.
        if(apiRequest.isSubRequest() ) {
            apiRequest = ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest();
        }
        Object fromClient = apiRequest.getTransientValue("fromClient");
        // History is written only when the fromClient transient value is unset.
        if (fromClient == null) {
            Object historyID = apiRequest.getTransientValue("HISTORYID");
            Row historyRow = new Row("POHistory");
            // The first approval in a request creates the POHistory row and caches its HISTORYID.
            // Later approvals in the same request attach their diff rows to it.
            if(historyID == null) {
                historyRow.set("PURCHASEORDERID", info.getGrandParentInfo().getParentId());
                historyRow.set("OPERATION", "approval_add");
                historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
                historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                newdo.addRow(historyRow);
                historyID = historyRow.get("HISTORYID");
                apiRequest.setTransientValue("HISTORYID", historyID);
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
            sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
            sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
            sql.addJoin(new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, Join.INNER_JOIN));
            sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "ID"));
            sql.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), info.getParentId(), QueryConstants.EQUAL));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            dObj.getFirstRow("ApprovalLevel").get("name").toString();
            Row historyDiffRow1 = new Row("POHistoryDiff");
            historyDiffRow1.set("COLUMNNAME", "APPROVERID");
            historyDiffRow1.set("OPERATION", "C");
            // The approver comes from the first ApprovalDetails row in newdo, so the row being
            // added must already be there.
            historyDiffRow1.set("CURRENT_VALUE", newdo.getFirstValue("ApprovalDetails", "APPROVERID"));
            historyDiffRow1.set("HISTORYID", historyID);
            newdo.addRow(historyDiffRow1);
        }
    }
    /**
     * @param apiRequest handles request params
     * @throws Exception
     */
    @Override
    public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
        // Unlike addition history, this writes through its own DataObject and commits it
        // immediately with update.
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("POHistory");
        historyRow.set("PURCHASEORDERID", apiRequest.navigationInfo.getGrandParentInfo().getParentId());
        historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", "approval_delete");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, Join.INNER_JOIN));
        sql.addJoin(new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
        sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "ID"));
        // Looks up the approval being deleted by the request's entity id to recover its approver
        // before removal.
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), apiRequest.entityId, QueryConstants.EQUAL));
        DataObject levelDObj = DataAccessUtil.getInstance().get(sql);
        levelDObj.getFirstRow("ApprovalLevel");
        Row approvalRow = levelDObj.getFirstRow("ApprovalDetails");
        Row historyDiffRow1 = new Row("POHistoryDiff");
        historyDiffRow1.set("COLUMNNAME", "APPROVERID");
        // Records the removed approver as the previous value. No current value is set.
        historyDiffRow1.set("PREV_VALUE", (Long)approvalRow.get("APPROVERID"));
        historyDiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));
        historyDiffRow1.set("OPERATION", "D");
        dObj.addRow(historyRow);
        dObj.addRow(historyDiffRow1);
        DataAccessUtil.getInstance().update(dObj);
    }

    @Override
    public String getBaseTableName() {
        return "PurchaseOrder";
    }

    @Override
    public String getBaseColumnName() {
        return "PURCHASEORDERID";
    }


    @Override
    public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName) throws Exception
    {
        Criteria moduleNotNullcrit=new Criteria(Column.getColumn("approval_level_purchase_order_PurchaseOrder", "PURCHASEORDERID"), null, QueryConstants.NOT_EQUAL);

        // Both pending-approval filters also limit results to POs whose status is "Pending
        // Approval".
        if("my_pending_approvals".equals(filterName) || "my_purchase_pending_approvals".equals(filterName)){
            Long statusID = POUtil.getPOStatusID("Pending Approval");
            Criteria addPOStatusCriteria = new Criteria(Column.getColumn("approval_level_purchase_order_PurchaseOrder", "STATUSID"),statusID, QueryConstants.EQUAL);
            moduleNotNullcrit = moduleNotNullcrit.and(addPOStatusCriteria);
        }

        return moduleNotNullcrit;
    }

    @Override
    public SelectQuery modifyQueryForModulePendingApprovals(SelectQuery query, String filterName, ArrayList<String> reqTables) throws Exception
    {
        // Only this filter widens the query to include the purchase request mapping and table, so
        // PR and PO pending approvals are listed together.
        if("my_purchase_pending_approvals".equals(filterName)){
            MLAModuleHandler prApprovalHandler= MultiLevelApprovalUtil.getInstance().getMlaModuleHandler("purchase_request");
            reqTables.addAll(Arrays.asList(getModuleMappingTable(), prApprovalHandler.getModuleMappingTable(), "PurchaseOrder", "PurchaseRequest"));
            return MultiLevelApprovalUtil.getInstance().ModifyQueryForModulePendingApprovals(query,reqTables);
        }
        return query;
    }

    /**
     * Returns the modified table join for fetching module data
     * @param query - The base select query
     * @param modifiedJoins - The existing joins
     * @param filterName - The filter for which the table joins are needed
     * @param reqTablesCommon - The tables to be modifed with the joins
     * @return
     * @throws Exception
     */
    @Override
    public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> modifiedJoins, String filterName, ArrayList<String> reqTablesCommon) throws Exception {
        query = modifyQueryForModulePendingApprovals(query, filterName, reqTablesCommon);
        // The return type carries only joins, so the modified query is passed back through a
        // request transient value. modifiedJoins is returned unchanged.
        APIContext.getAPIRequest().setTransientValue("modified_query_for_approvals", query);
        return modifiedJoins;
    }

    @Override
    public boolean isHistoryRequiredForApprovalOperation() {
        // Requests that skip authorization record no approval history.
        if (APIContext.getAPIRequest().requestPolicy.skipAuthorization) {
            return false;
        }
        return true;
    }

}
