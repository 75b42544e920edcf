/*
 * Plugs purchase requests into the multi-level approval framework by answering its authorization,
 * notification, history and query hooks. The authorization checks combine the caller's CreatePR,
 * ModifyPR and ViewPR roles with the purchase request's status name, and two of them also check
 * whether a purchase order already exists. The notification hooks fill the
 * "PRPendingApprovalNotification" template for the request and put an approval link into mail
 * content. The history hooks write PRHistory rows with PRHistoryDiff child rows. When one client
 * request adds several approvals, they share one PRHistory row whose id is kept as a transient
 * value on the top-level request.
 */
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
import com.adventnet.servicedesk.notification.util.NotificationFactory;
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
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PRApprovalHandler extends MLAModuleHandler {

	/**
	 * Shared instance, created by the first getInstance call and returned on every later call.
	 */
	private static PRApprovalHandler prApprovalHandler = null;

	/**
	 * Private, so instances come only through getInstance.
	 */
	private PRApprovalHandler() {

	}

	public static PRApprovalHandler getInstance() {
		if (prApprovalHandler == null) {
			prApprovalHandler = new PRApprovalHandler();
		}
		return prApprovalHandler;
	}

	/**
	 * The purchase request id is the grandparent of the navigation path, because the request
	 * targets an approval under a level under the request. A GET by a ViewPR holder passes
	 * whatever the status is. Any other operation needs CreatePR or ModifyPR, a status other than
	 * Canceled, Closed or Rejected, and no purchase order yet. For example, a POST by a ModifyPR
	 * user on an "Approved" request with no order returns true, and the same POST on a "Closed"
	 * request returns false.
	 */
	@Override
	public boolean approvalAuthorization(AuthInfo authInfo, JSONArray input, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		Long prID = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
		Boolean canCreatePR = apiRequest.isUserInRole("CreatePR");
		Boolean canModifyPR = apiRequest.isUserInRole("ModifyPR");
		Boolean canViewPR = apiRequest.isUserInRole("ViewPR");
		Boolean isPOCreated = new PurchaseRequestRepository().isPOAlreadyCreated(prID);
		// The request bean and its status are loaded before the GET check, so this lookup runs on
		// every call.
		EntityBeanObject prBean = SDPAPIUtil.getEntityBeanObject("purchase_request", prID);
		String status = prBean.optJSONObject("status").optString("name");
		
		if (EntityOperation.GET.equals(apiRequest.operation) && canViewPR) {
			return true;
		}
		
		if(!"Canceled".equals(status) && !"Closed".equals(status) && !"Rejected".equals(status) && !isPOCreated){
			if (canCreatePR || canModifyPR) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Applies the same rules as approvalAuthorization, but the request targets a level, so the
	 * purchase request id is the direct parent.
	 */
	@Override
	public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray input, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		Long prID = apiRequest.navigationInfo.getParentId();
		Boolean canCreatePR = apiRequest.isUserInRole("CreatePR");
		Boolean canModifyPR = apiRequest.isUserInRole("ModifyPR");
		Boolean canViewPR = apiRequest.isUserInRole("ViewPR");
		Boolean isPOCreated = new PurchaseRequestRepository().isPOAlreadyCreated(prID);
		EntityBeanObject prBean = SDPAPIUtil.getEntityBeanObject("purchase_request", prID);
		String status = prBean.optJSONObject("status").optString("name");

		if (EntityOperation.GET.equals(apiRequest.operation) && canViewPR) {
			return true;
		}

		if (!"Canceled".equals(status) && !"Closed".equals(status) && !"Rejected".equals(status) && !isPOCreated) {
			if (canCreatePR || canModifyPR) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Needs the ViewPR role and a status of Open, Pending Approval or Approved; every other status
	 * is refused.
	 */
	@Override
	public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
		Long prID = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
		EntityBeanObject prBean = SDPAPIUtil.getEntityBeanObject("purchase_request", prID);
		String status = prBean.optJSONObject("status").optString("name");

		Boolean canViewPR = apiRequest.isUserInRole("ViewPR");

		if (canViewPR && ("Open".equals(status) || "Pending Approval".equals(status) || "Approved".equals(status))) {
			return true;
		}

		return false;
	}

	/**
	 * This hook, and the reset and delete-on-action-taken hooks below it, refuse those actions for
	 * purchase requests.
	 */
	@Override
	public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
		return false;
	}

	@Override
	public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
		return false;
	}

	@Override
	public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
		return false;
	}

	/**
	 * Returns null for every id, so approvals here get no site or group scope.
	 */
	@Override
	public Long getSiteIdForEntity(Long purchase_request) {
		return null;
	}

	@Override
	public Long getGroupIdForEntity(Long purchase_request) {
		return null;
	}

	@Override
	public String[] replaceApprovalLink(String content, Long moduleId, String key, Long userID, JSONObject levelJson, Long approvalID) throws Exception {
		StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(ServiceDeskUtil.getInstance().getSDWebUrl());
		// Only index 1 of the filled template is used, as the second element of the returned
		// array.
		String[] notificationContent = NotificationFactory.getInstance().getNotificationContent("PRPendingApprovalNotification", new PurchaseRepository().getPRFullDetails(moduleId));
		link.append("/PRApproval?id=").append(moduleId).append("&approval_id=" + approvalID);
		String url = link.toString() + "&KEY=" + key + "&operation=get&PORTALID=" + MDHThreadLocal.getHelpdesk();
		if (content.contains("href")) {
			content = content.replaceAll("\\$Link", url);
		} else {
			url = "<a href='" + url + "' target='_blank' rel='noopener noreferrer' >" + url + "</a>";
			content = content.replaceAll("\\$Link", url);
		}
		JSONObject currJSON = levelJson.optJSONObject("purchase_request");
		// A level JSON with a "purchase_request" object selects the purchase request module and
		// card; any other level JSON selects purchase order.
		String currModule = (currJSON != null) ? "purchase_request" : "purchase_order";
		String connectorCard = (currJSON != null) ? "Approval_purchase_request" : "Approval_purchase_order";
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
			// The bridge class is loaded by name at runtime, so a missing class raises an
			// exception out of this method. The bridge receives the link without KEY, operation or
			// PORTALID.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			content = sdpBridge.getModifiedMailContent(content, currModule, moduleId.toString(), levelJson.optLong("id"), approvalID, userID, String.valueOf(link), connectorCard);
		}
		String[] contents = new String[2];
		contents[0] = content;
		contents[1] = notificationContent[1];
		return contents;
	}
	
	/**
	 * Decides whether the current level is complete once the caller's approval has status
	 * currStatus. Under "or", one approval is enough. Under "and", every approval that is not
	 * deleted must be approved. For example, take three live approvals, one other already
	 * approved, and the current one (id = apiRequest.entityId) being approved. The loop gives
	 * approvalCount 3 and approvedCount 1, and the line below raises approvedCount to 2. So "and"
	 * returns false and "or" returns true.
	 */
	@Override
	public boolean autoApproveLevelCriteria(APIRequest apiRequest, String type, Long prId, Long currentStage, Long moduleId, String baseColValue, Long currStatus, JSONObject currentLevelJSON, String operation) throws Exception
    {

        // The current approval is skipped in the loop and counted once below from currStatus, so
        // its stored status is never counted twice. Both approvalCount and approvedCount skip
        // deleted entries.
        Long approvalId = apiRequest.entityId;
        JSONArray approvals = currentLevelJSON.getJSONArray("approvals");
        int approvalCount=0;
        int approvedCount = 0;
        for (int i = 0; i < approvals.length(); i++) {
            JSONObject approval = approvals.getJSONObject(i);
            Long currApprovalId = approval.getLong("id");
            if(!approval.getBoolean("deleted")) {
            	approvalCount++;
            	Long currentStatus = approval.getJSONObject("status").getLong("id");
            	if(MultiLevelApprovalUtil.approved.equals(currentStatus)) {
            		if(!approvalId.equals(currApprovalId)) {
            			approvedCount++;
            		}
            	}
            }
        }
        // A null or non-approved currStatus, or an operation other than "or" or "and", returns
        // false.
        if (currStatus != null && currStatus.equals(MultiLevelApprovalUtil.approved)) {
            approvedCount++;
            if (operation.equalsIgnoreCase("or")) {
                return true;
            } else if (operation.equalsIgnoreCase("and")) {

                if (approvalCount == approvedCount)
                {
                    return true;
                }
            }
        }
        return false;
    }
	
	/**
	 * Clarification actions are always refused for purchase requests.
	 */
	@Override
	public boolean approvalClarificationAuthorization(AuthInfo info, JSONArray input, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		return false;
	}

	/**
	 * The title comes from index 0 of the pending-approval template and the description from index
	 * 1, with every $Comment placeholder removed.
	 */
	@Override
	public JSONObject getNotificationJSON(Long moduleId, Long userId) throws Exception {
		JSONObject newJSON = new JSONObject();
		PurchaseRepository repository = new PurchaseRepository();
		String[] notificationContent = NotificationFactory.getInstance().getNotificationContent("PRPendingApprovalNotification", repository.getPRFullDetails(moduleId));
		newJSON.put("title", notificationContent[0]);
		newJSON.put("description", (notificationContent[1].replaceAll("\\$Comment", "")));
		return newJSON;
	}

	/**
	 * The same mapping table the history queries below join through to limit levels to purchase
	 * requests.
	 */
	@Override
	public String getModuleMappingTable() {
		return "PR_ApprovalLevel";
	}

	/**
	 * There is no stage column for purchase requests; the setter below ignores its argument.
	 */
	@Override
	public String getStageColumn() {
		return null;
	}

	@Override
	public void setStageColumn(String stagecolumn) {
		
	}

	/**
	 * Refuses when the user cannot approve this request or its status is not "Pending Approval".
	 * Otherwise the total cost is divided by the vendor currency's exchange rate when that rate is
	 * positive, then compared with the approver's cost limit. A limit of -1 means no limit. Any
	 * other limit must be strictly above the total. For example, a total of 1000 at rate 2.0 gives
	 * 500, which a limit of 500 refuses and a limit of 600 allows.
	 */
	@Override
	public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
		Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
		EntityBeanObject prBean = SDPAPIUtil.getEntityBeanObject("purchase_request", parentEntityId);
		String status = prBean.optJSONObject("status").optString("name");
		
		if (!PurchaseOrderAPIUtil.getInstance().canApprovePR(parentEntityId, apiRequest.userId) || !"Pending Approval".equals(status)) {
			return false;
		}
		
		Double costLimit = POUtil.getApproverCostLimit(apiRequest.userId);
		Double totalcost = new PurchaseRepository().getTotalCost(parentEntityId);
		// Stays 0.0 when there is no vendor, and org.json's optDouble gives NaN for a missing
		// rate. Neither passes the "> 0" test, so the total is then compared unconverted.
		Double exchangeRate = 0.0;
		if(!prBean.isNull("vendor")) {
			Long vendorId = prBean.optJSONObject("vendor").optLong("id");
			JSONObject vendorObj = SDPAPIUtil.getEntityBeanObject("vendor", vendorId);
			exchangeRate = vendorObj.optJSONObject("currency").optDouble("exchange_rate");
		}
		if(exchangeRate > 0) {
			totalcost = totalcost / exchangeRate;
		}
		if (costLimit != -1 && (!(totalcost < costLimit))) {
			return false;
		}
		return true;
	}
	
	@Override
	public void addHistoryForApprovalOperation(Object id, String operation, String type, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// A sub-request is swapped for its parent, so all sub-requests of one client call share
		// one HISTORYID transient value.
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest.isSubRequest()) {
			apiRequest = ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest();
		}
		// History is recorded only for requests that come from a client.
		if (apiRequest.requestPolicy.fromClient) {
			Object historyID = apiRequest.getTransientValue("HISTORYID");
			Row historyrow = new Row("PRHistory");

			// Only the first approval added in a request creates the PRHistory row; later ones
			// reuse its id and add only diff rows.
			if (historyID == null) {
				historyrow.set("REQUESTID", info.getGrandParentInfo().getParentId());
				historyrow.set("OPERATION", "approval_add");
				historyrow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
				historyrow.set("OPERATIONTIME", System.currentTimeMillis());
				newdo.addRow(historyrow);
				// The id is read back from the row once it is in newdo, and is cached so later
				// diff rows point to the same history entry.
				historyID = historyrow.get("HISTORYID");
				apiRequest.setTransientValue("HISTORYID", historyID);
			}

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
			sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
			sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
			sql.addSelectColumn(Column.getColumn("ApprovalLevel", "level"));
			sql.addJoin(new Join("ApprovalLevel", "PR_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, Join.INNER_JOIN));
			sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "ID"));

			// The navigation parent is the level id. The inner join to PR_ApprovalLevel keeps only
			// levels mapped to a purchase request.
			sql.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), info.getParentId(), QueryConstants.EQUAL));

			DataObject dObj = DataAccessUtil.getInstance().get(sql);

			String level = dObj.getFirstRow("ApprovalLevel").get("level").toString();

			Row historyrow1 = new Row("PRHistoryDiff");

			historyrow1.set("COLUMNNAME", "APPROVERID");
			historyrow1.set("RELATIVECOLUMN", "level");
			historyrow1.set("RELATIVECOLUMN_VALUE", level);
			historyrow1.set("OPERATION", "C");
			// Records the newly added approver, taken from the approval row in the same
			// DataObject, under operation "C" relative to the level number.
			historyrow1.set("CURRENT_VALUE", newdo.getFirstValue("ApprovalDetails", "APPROVERID"));
			historyrow1.set("HISTORYID", historyID);
			newdo.addRow(historyrow1);
		}

	}
	
	/**
	 * Unlike the add path, this always writes a new "approval_delete" history row and saves it at
	 * once, instead of adding rows to the caller's DataObject. The approval row must still exist
	 * when this runs, because its approver and level are read from it.
	 */
	@Override
	public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {

		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();

		Row historyrow = new Row("PRHistory");
		historyrow.set("REQUESTID", apiRequest.navigationInfo.getGrandParentInfo().getParentId());
		historyrow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
		historyrow.set("OPERATIONTIME", System.currentTimeMillis());
		historyrow.set("OPERATION", "approval_delete");

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "id" }, Join.INNER_JOIN));
		sql.addJoin(new Join("ApprovalLevel", "PR_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
		sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
		sql.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
		sql.addSelectColumn(Column.getColumn("ApprovalLevel", "name"));
		sql.addSelectColumn(Column.getColumn("ApprovalLevel", "level"));
		sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "ID"));

		sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), apiRequest.entityId, QueryConstants.EQUAL));

		DataObject levelDObj = DataAccessUtil.getInstance().get(sql);

		Row levelRow = levelDObj.getFirstRow("ApprovalLevel");
		String level = levelRow.get("level").toString();

		Row approvalRow = levelDObj.getFirstRow("ApprovalDetails");

		Row historyrow1 = new Row("PRHistoryDiff");

		historyrow1.set("COLUMNNAME", "APPROVERID");
		historyrow1.set("RELATIVECOLUMN", "level");
		historyrow1.set("RELATIVECOLUMN_VALUE", level);
		historyrow1.set("CURRENT_VALUE", (Long) approvalRow.get("APPROVERID"));
		// Links the diff row to the history row built above before both are saved together.
		historyrow1.set("HISTORYID", historyrow.get("HISTORYID"));
		// "R" marks a removed approver, as "C" marks an added one in
		// addHistoryForApprovalOperation.
		historyrow1.set("OPERATION", "R");

		dObj.addRow(historyrow);
		dObj.addRow(historyrow1);

		DataAccessUtil.getInstance().update(dObj);
	}

	/**
	 * Together with getBaseColumnName, names PurchaseRequest.REQUESTID as the table and key the
	 * approvals belong to.
	 */
	@Override
	public String getBaseTableName() {
		return "PurchaseRequest";
	}
	
	@Override
	public String getBaseColumnName() {
		return "REQUESTID";
	}
	
	/**
	 * Always requires a non-null purchase request id on the joined table alias. Only the two
	 * "pending approvals" filters also require that request's status to equal the "Pending
	 * Approval" status id.
	 */
	@Override
	public Criteria getModuleCriteriaForAllApprovals(Criteria moduleCriteria,String filterbyColumn) throws Exception
    {
        Criteria moduleNotNullcrit =new Criteria(Column.getColumn("approval_level_purchase_request_PurchaseRequest", "REQUESTID"), null, QueryConstants.NOT_EQUAL);
        if(!("my_pending_approvals".equals(filterbyColumn)) && !("my_purchase_pending_approvals".equals(filterbyColumn))) {
        	return moduleNotNullcrit;
        }
        Long statusID = POUtil.getPOStatusID("Pending Approval");
        Criteria addPRStatusCriteria = new Criteria(Column.getColumn("approval_level_purchase_request_PurchaseRequest","STATUSID"), statusID, QueryConstants.EQUAL);
    	moduleNotNullcrit = moduleNotNullcrit.and(addPRStatusCriteria);
        return moduleNotNullcrit;
    }
	
	/**
	 * Leaves the pending-approvals query unchanged for purchase requests.
	 */
	@Override
	public SelectQuery modifyQueryForModulePendingApprovals(SelectQuery query,String filterBy,ArrayList<String> customReqTables) throws Exception {
		return query;
	}

	/**
	 * Stores the query on the current request under "modified_query_for_approvals" and returns the
	 * joins unchanged.
	 */
	@Override
	public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> listOfJoins, String filterBy, ArrayList<String> mladditionalJoins) throws Exception {
		APIContext.getAPIRequest().setTransientValue("modified_query_for_approvals", query);
		return listOfJoins;
	}
}
