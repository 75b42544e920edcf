/*
 * Tracks backup-approver configurations in the BackupApproverDetails table and the purchase
 * approvers they cover, and sends the mail that goes with them. Date-range criteria find the
 * configurations active now or overlapping a new range, and deleted backup users are cleared from
 * them. movePendingApprovals and movePendingIfRequired page through an approver's pending
 * approvals and pass each purchase request or purchase order approval to
 * movePurchaseApprovalsToAppropriateApprover. The two notify methods fill $-placeholders in
 * notification templates and then either queue a job or send the mail at once. Thread-local
 * helpdesk, user and flag values are changed only inside try/finally blocks that put them back.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackupApproverUtil {
	/**
	 * Shared instance that getInstance creates lazily and every later call returns.
	 */
	private static BackupApproverUtil backupApprUtil =  null;
	private static final Logger LOGGER = Logger.getLogger(BackupApproverUtil.class.getName());
	
	/**
	 * Asks ServiceDeskUtil.getUtilClassInstance for an object under BACKUP_APPR_UTIL and falls
	 * back to a plain instance when that gives null. The result is stored in the static field, so
	 * the lookup runs only until the first non-null instance exists.
	 */
	public static BackupApproverUtil getInstance() throws Exception{
		if(backupApprUtil == null) {
			backupApprUtil = (BackupApproverUtil)ServiceDeskUtil.getUtilClassInstance("BACKUP_APPR_UTIL",null);
			if(backupApprUtil == null) {
				backupApprUtil = new BackupApproverUtil();
			}
		}
		return backupApprUtil;
	}

	/**
	 * Tables the cached approver list is registered against when getAllApproversList stores it;
	 * both tables feed the query in getApproversList.
	 */
	public static final ArrayList<String> TABLES_FOR_APPROVER_CACHE = new ArrayList<String>();
	
	static {
		TABLES_FOR_APPROVER_CACHE.add("SDUser");
		TABLES_FOR_APPROVER_CACHE.add("POApproverDetails");
	}
	
	/**
	 * Returns the list cached under ALL_APPROVERS_LIST. On a cache miss it runs getApproversList
	 * once and stores the result with TABLES_FOR_APPROVER_CACHE as its tables.
	 */
	public ArrayList getAllApproversList() throws Exception{
		ArrayList approversList = (ArrayList) CacheUtil.getFromCache("ALL_APPROVERS_LIST");
		if(approversList == null){
			approversList = getApproversList();
			CacheUtil.addToCache("ALL_APPROVERS_LIST", approversList,TABLES_FOR_APPROVER_CACHE);
		}
		return approversList;
	}
	
	/**
	 * Builds the list of approver user ids straight from the database, one entry per matching
	 * POApproverDetails row. A row counts only when its approver joins to an SDUser whose STATUS
	 * is ACTIVE and its APPROVERSTATUS is true.
	 */
	public ArrayList getApproversList() throws Exception{
		
		ArrayList approversList = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
		Join joinWithSDUsers = new Join("POApproverDetails", "SDUser",
        new String[]{"APPROVER"}, new String[]{"USERID"}, Join.INNER_JOIN);
		sq.addJoin(joinWithSDUsers);
		sq.addSelectColumn(Column.getColumn("POApproverDetails", "*"));
		
		Criteria activerUserCri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL,false);
		activerUserCri = activerUserCri.and(new Criteria(Column.getColumn("POApproverDetails", "APPROVERSTATUS"), true, QueryConstants.EQUAL,false));
		
		sq.setCriteria(activerUserCri);
		// Only POApproverDetails columns are selected, so the rows are read from that table alone;
		// the join only filters them.
		DataObject purchaseApproversDO = ResourcesUtil.getInstance().get(sq);
		Iterator purchaseApprIter = purchaseApproversDO.getRows("POApproverDetails");
		
		while(purchaseApprIter.hasNext()){
			Row row = (Row)purchaseApprIter.next();
			approversList.add((Long)row.get("APPROVER"));
		}
		return approversList ; 
	}
	
	/**
	 * Finds configurations that clash with a proposed one. A row matches when it involves the user
	 * as approver or backup, or has the backup approver as its approver. It must also have the
	 * given cancelled flag, overlap the range from..to, and not have ended before currentTime.
	 */
	public DataObject getBackupApproverDO(Long from ,Long to , Long userId ,Long backupApproverId , Long configId,Boolean is_cancelled , Long currentTime) throws Exception{
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
		
		// The three user tests are OR-ed together, and every later condition is AND-ed onto the
		// whole group.
		Criteria userCri = new Criteria(Column.getColumn("BackupApproverDetails","USER_ID"),userId, QueryConstants.EQUAL);
		userCri = userCri.or(new Criteria(Column.getColumn("BackupApproverDetails","USER_ID"),backupApproverId, QueryConstants.EQUAL));
		userCri = userCri.or(new Criteria(Column.getColumn("BackupApproverDetails","BACKUP_APPROVERID"),userId, QueryConstants.EQUAL));
		
		// The stored range contains the new start. Example: stored 10..20 and new 15..25 gives
		// 10<=15 and 20>=15, so it matches.
		Criteria fromCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"), from, QueryConstants.LESS_EQUAL);
		fromCri = fromCri.and(new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"), from, QueryConstants.GREATER_EQUAL));
		
		// The stored range contains the new end. Example: stored 10..20 and new 5..12 matches here
		// because 10<=12 and 20>=12.
		Criteria toCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"), to, QueryConstants.LESS_EQUAL);
		toCri = toCri.and(new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"), to, QueryConstants.GREATER_EQUAL));
		
		// The stored range lies wholly inside the new one, which the two tests above miss.
		// Example: stored 10..20 and new 5..30.
		Criteria fromToCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"), from, QueryConstants.GREATER_EQUAL);
		fromToCri = fromToCri.and(new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"), to, QueryConstants.LESS_EQUAL));
		
		Criteria notPastConfigCri = new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"), currentTime, QueryConstants.GREATER_EQUAL);
		
		// A non-null configId leaves that configuration out of the check.
		if(configId != null) {
			userCri = userCri.and(new Criteria(Column.getColumn("BackupApproverDetails","BACKUP_CONFIG_ID"),configId, QueryConstants.NOT_EQUAL));
		}
		userCri = userCri.and(new Criteria(Column.getColumn("BackupApproverDetails","IS_CANCELLED"), is_cancelled, QueryConstants.EQUAL));
		userCri = userCri.and(fromCri.or(toCri).or(fromToCri));
		userCri = userCri.and(notPastConfigCri);
		
		sq.setCriteria(userCri);
		sq.addSelectColumn(Column.getColumn("BackupApproverDetails", "*"));
		
		return ResourcesUtil.getInstance().get(sq);
	}
	
	/**
	 * Gives true when the user id is in the cached approver list, and also when that list is null.
	 */
	public boolean isApprover(Long userID) throws Exception {
		ArrayList approversList = getAllApproversList();
		if(approversList == null || approversList.contains(userID)){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the backup approver of the first uncancelled row for this user whose range includes
	 * the current millisecond, with both ends inclusive. Returns null when no such row exists.
	 */
	public Long getBackupApproverID(Long userid) throws Exception{
		Long backupUserId = null;
		Long time = System.currentTimeMillis();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
		
		Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails", "USER_ID"),userid, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "IS_CANCELLED"), false, QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), time, QueryConstants.LESS_EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), time, QueryConstants.GREATER_EQUAL));
			
		sq.setCriteria(cri);
		sq.addSelectColumn(Column.getColumn("BackupApproverDetails", "*"));
		
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		
		if(!dob.isEmpty()){
				Row backupUserRow = dob.getFirstRow("BackupApproverDetails");
				backupUserId = (Long) backupUserRow.get("BACKUP_APPROVERID");
		}
		
		return backupUserId;
		
	}
	
	/**
	 * Needs both an admin-type role from hasAdminRole and organization-admin status from
	 * MDHSettings.
	 */
	public boolean hasOrgAdminAndSDAdminRoles() throws Exception{
		if(hasAdminRole() && MDHSettings.getInstance().isOrganizationAdmin()){
			return true;
		}
		return false;
	}
	
	/**
	 * Passes when the current user has at least one of SDAdmin, SDSiteAdmin or SDCo-ordinator.
	 */
	public boolean hasAdminRole() throws Exception{
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")
				&& !ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator")){
			return false;
		}
		return true;

	}
	
	public boolean isBackupApprovalConfiguredForUsers() throws Exception{
		// Boolean.valueOf gives true only for the text true in any letter case; a null or other
		// value gives false.
		return Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED", "Backup_Approval_Config"));
	}
	/**
	 * Allowed when the user has an admin-type role or backup approval is enabled for users.
	 */
	public boolean hasBackupApprovalPermission() throws Exception{
		if(!hasAdminRole() && !isBackupApprovalConfiguredForUsers()){
			return false;
		}
		return true;
	}
	
	/**
	 * This method will update the all possible approval to corresponding backup approver
	 * @throws Exception
	 */
	public void movePendingApprovals() throws Exception{
		
		// One timestamp is used for both date bounds, so every row is judged against the same
		// moment.
		Long time = System.currentTimeMillis();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
		
		// Picks rows that asked for pending approvals to be moved, have not been moved yet, are
		// not cancelled and are active at this moment.
		Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails", "MOVE_PENDING_APPROVALS"), true, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "IS_PENDING_MOVED"), false, QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "IS_CANCELLED"), false, QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "FROM_DATE"), time, QueryConstants.LESS_EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("BackupApproverDetails", "TO_DATE"), time, QueryConstants.GREATER_EQUAL));
		
		sq.setCriteria(cri);
		sq.addSelectColumn(Column.getColumn("BackupApproverDetails", "*"));
		
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		
		if(!dob.isEmpty()){
			
			Iterator iter = dob.getRows("BackupApproverDetails");
			
			while(iter.hasNext()){
				
				Row row = (Row) iter.next();
				
				Long apprId = (Long) row.get("USER_ID");
				Long backupApprId = (Long) row.get("BACKUP_APPROVERID");
				
				// Moves the pending approvals of the configured approver (USER_ID); no obo filter
				// is passed.
				movePendingApprovalsToAppropriateApprover(apprId,null);
				
				// Flags are changed only on the in-memory DataObject. A single update after the
				// loop writes them all, so if any move throws, no row in this run is marked as
				// moved.
				row.set("IS_PENDING_MOVED", true);
				dob.updateRow(row);
				
			}
			DataAccessUtil.getInstance().update(dob);
		}
	}
	
	/**
	 * Fetches one page of at most 100 of the approver's pending approvals through the approvals
	 * list API, called as apprId with the my_pending_approvals filter. When oboApprId is given,
	 * only approvals whose obo_approver id equals it are kept. A successful call gives its result
	 * JSON and a failed one gives the error JSON, so callers always get an object with
	 * response_status.
	 */
	public JSONObject getPendingApprovalsForBackupConfig(Long apprId, Long oboApprId, Long startIdx) throws Exception{
		
		MultiLevelApprovalUtil mlaUtil = MultiLevelApprovalUtil.getInstance();
		JSONObject searchCriteria = null;
		if(oboApprId != null) {
			searchCriteria = mlaUtil.getChildCriteria("obo_approver.id", oboApprId, "=", "AND");
		}
		
		String url = "/approvals";
		NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
		JSONObject filter = new JSONObject().put("name", "my_pending_approvals");
		JSONObject list = new JSONObject().put("filter_by", filter).put("row_count", "100");
		// startIdx is 1-based here; the caller steps it by 100, giving 1, 101, 201 and so on.
		list.put("start_index", startIdx);
		
		if(searchCriteria != null) {
			list.put("search_criteria", searchCriteria);
		}
		
		JSONObject input = new JSONObject().put("list_info", list);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("all_modules_approval", input , nav, url, null, apprId, true, false, null, null, null, true);

		JSONObject json = SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.er.getResultJSON(EntityOperation.GET) : apiRequest.er.getResultJSON(EntityOperation.GET);

		LOGGER.log(Level.INFO,"API response status for getPendingApprovalsForBackupConfig:: {0}" , json.optJSONObject("response_status"));
		
		return json;	
	}
	
	/**
	 * Hands one pending purchase approval to the purchase code: purchase orders to
	 * POUtil.sendTOApprove and purchase requests to PurchaseFactory.sendApprovalNotification. Both
	 * run with apprId, apprId's email address and the approval level id. The system user is the
	 * acting user for the purchase order path.
	 */
	public void movePurchaseApprovalsToAppropriateApprover(JSONObject pendingApproval , Long apprId) throws Exception{
		String assoEntity = pendingApproval.getString("associated_entity");
		JSONObject approvalLevel = pendingApproval.getJSONObject("approval_level");
		
		// The approval_level object holds the entity under a key named by associated_entity, for
		// example approval_level.purchase_order.id.
		JSONObject entityInfo = approvalLevel.getJSONObject(assoEntity);
		Long entityId = entityInfo.getLong("id");
		
		Long userID = ServiceDeskUtil.getInstance().getSystemUser();
		String emailId = ServiceDeskUtil.getInstance().getUserEMailID(apprId);
		
		// The helpdesk is switched to the approval's portal_id while the purchase code runs. The
		// finally block puts the caller's helpdesk back even when the call throws.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(pendingApproval.getLong("portal_id"));
			if(assoEntity.equals("purchase_order")) {
				POUtil.getInstance().sendTOApprove(entityId, "Pending Approval", null, userID, "", emailId, null, ServiceDeskUtil.getInstance().getScheme(), true, null, "sendApprovalNotification", apprId, approvalLevel.getLong("id"));
			} else if (assoEntity.equals("purchase_request")) {
				PurchaseApprovalForm formObj = new PurchaseApprovalForm();
				formObj.setModule("sendApprovalNotification");
				formObj.setApprovalLevelId(approvalLevel.getLong("id"));
				formObj.setRequestId(entityId);
				formObj.setEnableMailNotify(true);
				formObj.setMailIds(emailId);
		
				new PurchaseFactory("PurchaseRequest").sendApprovalNotification(formObj, "Pending Approval",apprId);
			}
		} finally {
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
	}
	
	/**
	 * Pages through apprId's pending approvals 100 at a time until the list API reports no more
	 * rows. Each purchase request or purchase order approval is passed on, and other entity types
	 * are skipped. cancelApprId is used as the obo approver filter.
	 */
	public void movePendingApprovalsToAppropriateApprover(Long apprId, Long cancelApprId) throws Exception{
		Long startIdx = 1L;
		boolean hasMoreRows = false;
		try{
			do{
				JSONObject json = getPendingApprovalsForBackupConfig(apprId, cancelApprId, startIdx);
				JSONArray allPendingApprovals = json.optJSONArray("approvals");
				hasMoreRows = json.getJSONObject("list_info").getBoolean("has_more_rows");
				// The index moves on before the current page is handled; the page already fetched
				// is still processed below.
				if(hasMoreRows) {
					startIdx += 100;
				}
				// SKIP_RESOLVE_ORG_ROLES stays set to true for the whole loop. The finally block
				// sets it to false even if a page or an approval throws.
				MDHThreadLocal.setAdditionalInfo("SKIP_RESOLVE_ORG_ROLES",Boolean.TRUE);
				for(int i=0; i < allPendingApprovals.length() ;i++){
					JSONObject pendingApproval = allPendingApprovals.getJSONObject(i);
					String assoEntity = pendingApproval.getString("associated_entity");
					JSONObject approvalLevel = pendingApproval.getJSONObject("approval_level");
					if(assoEntity.equals("purchase_request") || assoEntity.equals("purchase_order")) {
						movePurchaseApprovalsToAppropriateApprover(pendingApproval ,apprId);
					}
				}
			} while(hasMoreRows);
		} finally {
			MDHThreadLocal.setAdditionalInfo("SKIP_RESOLVE_ORG_ROLES",Boolean.FALSE);
		}
	}

	/**
	 * Moves pending approvals right away when the configuration starts no later than the end of
	 * today. Then it marks every row of that configuration as moved, so movePendingApprovals does
	 * not pick it up again.
	 */
	public void movePendingIfRequired(Long configId, Long approverId, Long fromTime) throws Exception {
		Calendar today = new GregorianCalendar();
		// Sets today's date at 23:59:59.999 in the default time zone. A fromTime at any moment
		// today, or earlier, passes the check below; one from tomorrow on does not.
		today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		today.set(Calendar.MILLISECOND, 999);
		Long todayEndInLong = today.getTime().getTime();
		if(fromTime <= todayEndInLong){
			BackupApproverUtil.getInstance().movePendingApprovalsToAppropriateApprover(approverId, null);
			UpdateQueryImpl uql = new UpdateQueryImpl("BackupApproverDetails");
			Criteria cri = new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_CONFIG_ID"), configId, QueryConstants.EQUAL);
			uql.setCriteria(cri);
			uql.setUpdateColumn("IS_PENDING_MOVED",true);
			ResourcesUtil.getInstance().update(uql);
		}
	}

	/**
	 * Mails the approver and the backup approver about a configuration being made or cancelled.
	 * The template is chosen by is_cancelled, which must be present in the JSON. Nothing is sent
	 * when the template is disabled. The subject is filled as plain text and the body with
	 * HTML-encoded values.
	 */
	public void notifyUsersForBackupConfig(JSONObject backupUserInfo) throws Exception{
		String notificationName = "";
		DataObject dob = null;
		if(Boolean.TRUE.equals(backupUserInfo.get("is_cancelled"))){
			notificationName = "BackupApproverConfigCancelled";
		}
		else{
			notificationName = "BackupApproverConfig";
		}
		dob = NotificationFactory.getInstance().getNotificationDetails(notificationName);
		Row nRow = dob.getRow("NotificationContent");
		Boolean isNotificationEnabled = (Boolean)nRow.get("ISENABLED");
		
		if(isNotificationEnabled) {

			
			String subject= (String)nRow.get("SUBJECT");
			String description =  (String)nRow.get("CONTENT");

			subject = replaceBackupConfigValues(subject, backupUserInfo, false);
			description = replaceBackupConfigValues(description, backupUserInfo, true);
			// The approver comes first and then the backup user; both objects must be present.
			JSONObject[] userJSONS = {backupUserInfo.getJSONObject("user"), backupUserInfo.getJSONObject("backup_user")};
			Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
			for(JSONObject userJSON : userJSONS){
				String mailId= null;
				Long userId = userJSON.getLong("id");
				String email = null;
				// The logged-in user gets no mail because email stays null. A user whose email_id
				// is blank is also skipped.
				if(!userId.equals(loggedInUserId)){
					mailId = userJSON.getString("email_id");
					if (mailId == null || "".equals(mailId.trim())) {
						continue;
					}
					email = mailId;
				}
				
				if (email != null) {
					
					// With the job scheduler running, the mail data is stored and queued as a
					// one-time APPROVAL_NOTIFICATION_JOB. Otherwise the mail is sent at once as
					// text/html.
					if (JobScheduler.isJobSchedulerRunning()) {

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("ENTITY_NAME", "BackUp_Approving");
						JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
						jobInputObjectStore.addObject("email", email);
						jobInputObjectStore.addObject("subject", subject);
						jobInputObjectStore.addObject("description", description);

						MultiLevelApprovalUtil.getInstance().persistJobInputObjectStore(jsonObject, jobInputObjectStore);
						JobInput jobInput = new JobInput(jsonObject);
						JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore,
								JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);

					} else {
						NotificationFactory.getInstance().sendMailNotification(email, subject, description, null,
								"text/html");
					}
				}
			}
		}
	}

	/**
	 * Fills the placeholders of a backup configuration template, replacing each one only when it
	 * is present. A null template becomes an empty string. Names and comments are HTML-encoded
	 * when encodeHTML is set, and dates are formatted from the millisecond values under from and
	 * to.
	 */
	private String replaceBackupConfigValues(String message, JSONObject backupUserInfo, boolean encodeHTML) throws Exception {
		if(message == null){
			return "";
		}
		String value = null;
		if(message.contains("$FromDate")) {
			ServiceDeskUtil sdUtil= ServiceDeskUtil.getInstance();
			value = sdUtil.getDateAsString(backupUserInfo.getJSONObject("from").getLong("value"), "-");
			// quoteReplacement stops a $ or backslash in the value from being read as a group
			// reference by replaceAll.
			message =RegExUtils.replaceAll(message,"\\$FromDate",Matcher.quoteReplacement(value));
		}
		if(message.contains("$ToDate")) {
			ServiceDeskUtil sdUtil= ServiceDeskUtil.getInstance();
			value = sdUtil.getDateAsString(backupUserInfo.getJSONObject("to").getLong("value"), "-");
			message =RegExUtils.replaceAll(message,"\\$ToDate",Matcher.quoteReplacement(value));
		}
		// $Approver does not occur inside $BackupApprover, because the $ there comes before
		// Backup, so the two placeholders do not interfere.
		if(message.contains("$Approver")) {
			value = getValueForNotificationContext(backupUserInfo.getJSONObject("user").getString("name"), encodeHTML);
			message =RegExUtils.replaceAll(message,"\\$Approver",Matcher.quoteReplacement(value));
		}
		if(message.contains("$BackupApprover")) {
			value = getValueForNotificationContext(backupUserInfo.getJSONObject("backup_user").getString("name"), encodeHTML);
			message =RegExUtils.replaceAll(message,"\\$BackupApprover",Matcher.quoteReplacement(value));
		}
		String comments = "";
		// Missing or null comments fill $Comments with an empty string, so the placeholder never
		// stays in the text.
		if(backupUserInfo.has("comments") && !backupUserInfo.isNull("comments")){
			comments = getValueForNotificationContext(backupUserInfo.getString("comments"), encodeHTML);
		}
		if(message.contains("$Comments")) {
			message =RegExUtils.replaceAll(message,"\\$Comments",Matcher.quoteReplacement(comments));
		}
		String cancelComments = "";
		// Same handling for cancel_comments: absent or null gives an empty $CancelComments.
		if(backupUserInfo.has("cancel_comments") && !backupUserInfo.isNull("cancel_comments")){
			cancelComments = getValueForNotificationContext(backupUserInfo.getString("cancel_comments"), encodeHTML);
		}
		if(message.contains("$CancelComments")) {
			message =RegExUtils.replaceAll(message,"\\$CancelComments",Matcher.quoteReplacement(cancelComments));
		}
		return message;
	}
	
	/**
	 * Tells the approver that an approval went to the backup approver, or, when forApprovalAction
	 * is set, what the backup approver did, approved when action is true. Errors while loading or
	 * filling the template are thrown to the caller. Errors while queuing or sending are caught,
	 * printed and written to the system log instead.
	 */
	public void notifyOriginalApprover(Long approverId,Long backupApproverId,String module, Long id, boolean forApprovalAction, boolean action) throws Exception{
		
		DataObject dob;
		if(forApprovalAction){
			dob = NotificationFactory.getInstance().getNotificationDetails("BackupApproverAction");
		}else{
			dob = NotificationFactory.getInstance().getNotificationDetails("ApprovalSendToBackupApprover");
		}
		Row nRow = dob.getRow("NotificationContent");
		Boolean isNotificationEnabled = (Boolean)nRow.get("ISENABLED");
		
		if(isNotificationEnabled) {
			
			String subject= (String)nRow.get("SUBJECT");
			String description =  (String)nRow.get("CONTENT");
			
			subject = replaceBackupApprover(subject, backupApproverId,module,id,action, false);
			description = replaceBackupApprover(description, backupApproverId,module,id,action,true);
			
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			String  email = sdUtil.getUserEMailID(approverId);
			String approverName= sdUtil.getUserName(approverId);
		
			// $ApproverName is filled only in the body and is always HTML-encoded, whatever the
			// HTML setting.
			description = RegExUtils.replaceAll(description, "\\$ApproverName", Matcher.quoteReplacement(IAMEncoder.encodeHTML(approverName)));
			// The return comes after the template is filled, so a blank address still costs the
			// lookups above but sends nothing.
			if (email == null || "".equals(email.trim())) {
				return;
			}
			try {
				if(JobScheduler.isJobSchedulerRunning()) {

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ENTITY_NAME", "BackUp_Approving");
					JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
					jobInputObjectStore.addObject("email", email);
					jobInputObjectStore.addObject("subject", subject);
					jobInputObjectStore.addObject("description", description);
					// The queued job also carries the helpdesk id of the module record.
					jobInputObjectStore.addObject("helpdeskId", MultiLevelApprovalUtil.getInstance().getPortalId(module,id));
					MultiLevelApprovalUtil.getInstance().persistJobInputObjectStore(jsonObject, jobInputObjectStore);
					JobInput jobInput = new JobInput(jsonObject);
					JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore,JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);

				} else {
					NotificationFactory.getInstance().sendMailNotification(email, subject, description, null, "text/html");
				}
			}catch (Exception ex) {
				ex.printStackTrace();
				String failedMsg = "Failed to send notification to " + email + " for "
						+ (forApprovalAction ? "backup approver action taken" : "approval send to backup approver")
						+ " due to " + ex.getCause();
				sdUtil.populateSystemLog("Request","Approval", "Failed to notify approver",failedMsg, 1, 1);
			}
			
		}
	}
	
	/**
	 * Fills the placeholders of the approval-side templates for a record of the given module and
	 * id. When encodeHTML is set, the backup approver name is HTML-encoded and the link may become
	 * an anchor tag.
	 */
	private String replaceBackupApprover(String message, Long backupApproverId, String module, Long id, boolean action, boolean encodeHTML) throws Exception {
		if(message == null){
			return "";
		}
		String value = null;
		if(message.contains("$BackupApprover")) {
			value = ServiceDeskUtil.getInstance().getUserName(backupApproverId);
			value = getValueForNotificationContext(value, encodeHTML);
			message =RegExUtils.replaceAll(message,"\\$BackupApprover",Matcher.quoteReplacement(value));
		}
		if(message.contains("$ApprovalAction")) {
			if(action){
				value ="Approved";
			}
			else	{
				value ="Rejected";
			}
			message =RegExUtils.replaceAll(message,"\\$ApprovalAction",Matcher.quoteReplacement(value));
		}
		if(message.contains("$Link")){
			
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(ServiceDeskUtil.getInstance().getScheme()).append("://").append(ServiceDeskUtil.getInstance().getSDWebUrl());
			// request and change match in any letter case, but PO, purchase_order, release, PR and
			// purchase_request must match exactly. Any other module name goes to the SDModule
			// lookup.
			if("request".equalsIgnoreCase(module)) {
				urlBuilder.append("/WorkOrder.do?woMode=viewWO&woID=").append(id);
			}
			else if("change".equalsIgnoreCase(module)) {
				urlBuilder.append("/ui/changes?entity_id=").append(id).append("&mode=detail");
			}
			else if("PO".equals(module) || "purchase_order".equals(module)) {
				urlBuilder.append("/PurchaseOrder.do?module=view&poID=").append(id);
			}
			else if ("release".equals(module)) {
				urlBuilder.append("/ui/releases?entity_id=").append(id).append("&mode=detail");
			}
			else if("PR".equals(module) || "purchase_request".equals(module)) {
				// Purchase requests link to the list page, and id is not added.
				urlBuilder.append("/PurchaseOrderList.do");
			}
			else {
				SDModule sdModule = SDModuleUtil.getModuleDetails(module);
				urlBuilder.append("/ui/modules/").append(sdModule.getApiPluralName()).append("/").append(id);
			}
	
			value = urlBuilder.toString();
			String url = value;
			try {
				// The anchor form is used only for HTML bodies when HTML mail is enabled. If the
				// setting cannot be read, the error is logged and the plain URL is kept.
				if(encodeHTML && ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
					StringBuilder anchorBuilder = new StringBuilder();
					anchorBuilder.append("<a href=").append("'").append(value).append("'").append(">").append(value).append("</a>");
					url= anchorBuilder.toString();
				}
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while fetching HTML email configuration.",e);
			}
			// This is checked before the href replacements below, which remove the href='$Link'
			// text it looks for.
			boolean linkAlreadyAnchored  = message.contains("href='$Link'") || message.contains("href=\"$Link\"");
			// In HTML bodies, $Link inside href attributes gets the raw URL, so no anchor is
			// nested inside an attribute.
			if(encodeHTML){						
				message =RegExUtils.replaceAll(message,"href=\"\\$Link\"",Matcher.quoteReplacement("href=\"" + value +"\""));
				message =RegExUtils.replaceAll(message,"href='\\$Link'",Matcher.quoteReplacement("href='" + value +"'"));
			}
			// When the template already wraps $Link in an href, the remaining $Link text gets the
			// raw URL. Otherwise it gets the anchor, or the plain URL when no anchor was built.
			String linkReplacement = linkAlreadyAnchored ? value : url;
			message =RegExUtils.replaceAll(message,"\\$Link",Matcher.quoteReplacement(linkReplacement));
		}
		
		if(message.contains("$ModuleDetails")){ 
			// The label comes from the resource bundle for the backup approver's locale. The
			// result is label-id, for example <label>-42.
			ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(backupApproverId));
			if("request".equalsIgnoreCase(module)) {
				value = bnd.getString("sdp.requests.common.requestid");
			}
			else if("change".equalsIgnoreCase(module)) {
				value = bnd.getString("sdp.change.changeId");
			}
			else if("PO".equals(module) || "purchase_order".equals(module)) {
				value = bnd.getString("common.newpo");
			}
			else if ("release".equals(module)) {
				value = bnd.getString("common.release");
			}
			else if("PR".equals(module) || "purchase_request".equals(module)) {
				value = bnd.getString("common.purchase.request");
			}
			else {
				SDModule sdModule = SDModuleUtil.getModuleDetails(module);
				value = sdModule.getDisplayPluralName();
			}
			
			StringBuilder moduleDetailsBuilder = new StringBuilder();
			moduleDetailsBuilder.append(value);
			moduleDetailsBuilder.append("-").append(id);
			value = moduleDetailsBuilder.toString();
			message = RegExUtils.replaceAll(message, "\\$ModuleDetails" , Matcher.quoteReplacement(value));
		}
		
		return message;
	}

	/**
	 * Used to encode only the text that goes into HTML bodies; subject lines pass false and keep
	 * raw text.
	 */
	private String getValueForNotificationContext(String value, boolean encodeHTML) {
		return encodeHTML ? IAMEncoder.encodeHTML(value) : value;
	}
	
	/**
	 * Removes the given users as backup approvers. Configurations starting now or later are
	 * deleted, and those in progress are cut short to end now. Example with now=1000: a row
	 * 1200..2000 is deleted, a row 800..1500 gets TO_DATE 1000, and a row 500..900 is left as it
	 * is.
	 */
	public void updateBackupApprovalForDeletedUsers(Long[] userIds) throws Exception{
		Long currentTime = System.currentTimeMillis();
		
		Criteria userCriteria = new Criteria(Column.getColumn("BackupApproverDetails","BACKUP_APPROVERID"), userIds, QueryConstants.IN);
		Criteria deleteCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"), currentTime, QueryConstants.GREATER_EQUAL);
		ResourcesUtil.getInstance().delete(userCriteria.and(deleteCri));
		
		// Strict bounds here, so a row with FROM_DATE equal to now was already deleted above, and
		// a row ending exactly now is left alone.
		Criteria updateCri = new Criteria(Column.getColumn("BackupApproverDetails","FROM_DATE"), currentTime, QueryConstants.LESS_THAN);
		updateCri = updateCri.and(new Criteria(Column.getColumn("BackupApproverDetails","TO_DATE"), currentTime, QueryConstants.GREATER_THAN));
		UpdateQuery uQuery = new UpdateQueryImpl("BackupApproverDetails");
		uQuery.setCriteria(userCriteria.and(updateCri));
		uQuery.setUpdateColumn("TO_DATE", currentTime);
		ResourcesUtil.getInstance().update(uQuery);
	}

	/**
	 * Maps each approver id to the backup_user JSON of its active, uncancelled configuration,
	 * using the backup_approver list API as the system user. With null approverIds every active
	 * configuration is included. A configuration counts as active when from < now < to, both
	 * bounds strict. If an approver has more than one row, the last one read wins.
	 */
	public HashMap<Long, JSONObject> getApproverToBackupApproverMapAPI(APIRequest apiRequest, Long[] approverIds) throws Exception {
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		Long currUserId = MDHThreadLocal.getUserId();
		Boolean isSkipUserValidation = MDHThreadLocal.skipUserValidation();
		try {
			// The helpdesk and user are cleared and user validation is skipped for the list calls.
			// The finally block puts back all three earlier values.
			MDHThreadLocal.setHelpdeskId(null);
			MDHThreadLocal.setUserId(null);
			MDHThreadLocal.setUserSkipValidation(true);

			JSONObject searchCriteria = new JSONObject();
			JSONArray children_criteria = new JSONArray();
			
			MultiLevelApprovalUtil mlaUtil = MultiLevelApprovalUtil.getInstance();
			Long time = System.currentTimeMillis();
			
			// The first condition forms the root criterion. With ids given, the user.id filter is
			// the root and the from condition moves into children.
			if (approverIds == null) {
				searchCriteria = mlaUtil.getChildCriteria("from", time, "lt", "AND");
			} else {
				searchCriteria = new JSONObject().put("field", "user.id").put("values", new JSONArray(approverIds)).put("condition", "=");
				children_criteria.put(mlaUtil.getChildCriteria("from", time, "lt", "AND"));
			}
			children_criteria.put(mlaUtil.getChildCriteria("is_cancelled", false, "=", "AND"));
			children_criteria.put(mlaUtil.getChildCriteria("to", time, "gt", "AND"));
			searchCriteria.put("children", children_criteria);
			JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("row_count", 100);

			HashMap<Long,JSONObject> approverToBackupApproverMap = new HashMap<Long,JSONObject>();
			int startIdx = 1;
			boolean hasMoreRows = false;
			do {
				listInfo.put("start_index", startIdx);
				JSONObject resultJson = SDPAPIUtil.invokeListAPICall("backup_approver", listInfo, null, ServiceDeskUtil.getInstance().getSystemUser(), true, true).er.getResultJSON(EntityOperation.GET);
				JSONArray allBackupApprovers = resultJson.optJSONArray("backup_approvers");
				JSONObject resultListInfo = resultJson.optJSONObject("list_info");
				// A response without list_info ends the paging after this page.
				hasMoreRows = resultListInfo != null && resultListInfo.optBoolean("has_more_rows");
				startIdx += 100;

				for (int i=0; i < allBackupApprovers.length(); i++) {
					Long approverId = allBackupApprovers.getJSONObject(i).optJSONObject("user").getLong("id");
					JSONObject backupApproverJSON =allBackupApprovers.getJSONObject(i).optJSONObject("backup_user");
					approverToBackupApproverMap.put(approverId,backupApproverJSON);
				}
			} while(hasMoreRows);
			return approverToBackupApproverMap;
		}
		finally {
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
			MDHThreadLocal.setUserId(currUserId);
			MDHThreadLocal.setUserSkipValidation(isSkipUserValidation);
		}	
	}
	
	/**
	 * Asks the user allowed_values API at /backup_approvers/<userConstant>, as loggedInUserId,
	 * which users may be chosen for that field. When userIds is given and not empty, the query is
	 * limited to those ids. The array under the userConstant key of the result is returned,
	 * whether that result came from success or failure.
	 */
	public JSONArray getAllowedUsersList(Long loggedInUserId, String userConstant, List<Long> userIds) throws Exception {
		JSONArray usersList = new JSONArray();
		JSONObject listInfo = new JSONObject();
		JSONObject searchCriteria = new JSONObject();
		if(userIds != null && userIds.size() > 0) {
			searchCriteria.put("field","id");
			searchCriteria.put("values",userIds);
			searchCriteria.put("condition","in");
			searchCriteria.put("logical_operator","and");
			
			listInfo.put("search_criteria",searchCriteria);
		}
		JSONObject input = new JSONObject().put("list_info",listInfo);
		String reqPath = "/backup_approvers/"+userConstant;
		APIRequest usersApi = SDPAPIUtil.invokeConvenienceOperation("user", null,reqPath, EntityOperation.GET, input, loggedInUserId, "allowed_values" , null , false , false , false , false , null , Boolean.FALSE);
		JSONObject resultJson = SDPAPIUtil.isAPICallSuccessfull(usersApi) ? usersApi.result.er.getResultJSON(EntityOperation.GET) : usersApi.er.getResultJSON(EntityOperation.GET);
		usersList.putAll(resultJson.getJSONArray(userConstant));
		return usersList;
	}

	/**
	 * True only when the allowed-values list, filtered to this single id, comes back with at least
	 * one entry.
	 */
	public boolean canAccessUser(Long loggedInUserId, String userConstant, Long userId) throws Exception {
		JSONArray usersList = getAllowedUsersList(loggedInUserId, userConstant, Arrays.asList(new Long[]{userId}));
		if(usersList.length() == 0){
			return false;
		}
		return true;
	}
	
}
