/*
 * Drives multi-level approvals for a module's approval levels and their approvals. As an entity
 * listener it forwards DB lifecycle events to the MLAModuleListener that MultiLevelApprovalUtil
 * returns for the current module, and it re-evaluates level status when approvals are deleted,
 * rules change or levels are saved. The public handle* methods run each user action (send for
 * recommendation, act on an approval, act on a level, reset levels) in an SDTxHandler transaction,
 * with module pre-hooks inside it and post-hooks after commit. State passes between these steps
 * and the hooks through APIRequest transient values such as "postApprovalLevelAction",
 * "postSendForRecommendation", "updatedLevelJSON" and "approval_level".
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ApprovalLevelBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.ApprovalValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.internal_event.WorkFlowInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-instance state; each method looks up the module-specific MLAModuleListener or
 * MLAModuleHandler from the module name that MultiLevelApprovalUtil reports, so the behaviour is
 * decided per module at call time.
 */
public class ApprovalListener implements EntityListener {

	private static Logger logger = Logger.getLogger(ApprovalListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Requests that isFromCMSubEntityDelete flags are not passed to the module listener before
		// the DB write; every other request is delegated unchanged.
		if(!MultiLevelApprovalUtil.getInstance().isFromCMSubEntityDelete(event.request)) {
			String module = MultiLevelApprovalUtil.getInstance().getModule();
			MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
			mlaModuleListener.beforeDBEvent(event);
		}
	}

	@Override
	@ListenerEvent(eventType = EventType.ADD,policyType = PolicyType.ALL)
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		// The module name comes from MultiLevelApprovalUtil rather than from the event, so the
		// listener picked matches whatever module that utility reports for the running request.
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		APIRequest apiRequest = event.request;
		EntityOperation operation = apiRequest.operation;
		String entityName = event.getEntity().getName();
		Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
		MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
		mlaModuleListener.bulkCompletionEvent(event);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		String module = MultiLevelApprovalUtil.getInstance().getModule();
		MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);

		// For requests that isFromCMSubEntityDelete flags, only a mark-as-deleted of an
		// approval-level descendant reaches the module listener, and the level re-evaluation below
		// is skipped entirely.
		if(MultiLevelApprovalUtil.getInstance().isFromCMSubEntityDelete(event.request)) {
			if(MultiLevelApprovalUtil.getInstance().isDescendantOfApprovalLevel(event.getEntity()) && EventType.MARKED_AS_DELETED.equals(event.getType())) {
				mlaModuleListener.afterDBEvent(event);
			}
			return;
		}
		
		APIRequest apiRequest = event.request;
		EntityOperation operation = apiRequest.operation;
		String entityName = event.getEntity().getName();
		Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
		
		/*
		 * If Approval Deleted
		 * ->Check if level can be marked as Pending
		 * ->If yes, mark level as Pending
		 */

		if(MultiLevelApprovalUtil.getInstance().isDescendantOfApproval(event.getEntity()) && EventType.MARKED_AS_DELETED.equals(event.getType())) {

			// Sub-requests return before any re-evaluation and before the module listener's
			// afterDBEvent, so a deletion spread over many sub-requests re-evaluates the level
			// once, in the top-level request.
			if(apiRequest.isSubRequest()) {
				return;
			}

			// The old bean holds the approval as it was before deletion; its status id is null
			// when the bean has no "status" key.
			EntityBeanObject approval = apiRequest.authInfo.oldBean;
			Long approvalStatus = approval.has("status") ? approval.optJSONObject("status").optLong("id") : null;
			Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
			boolean handleAutoApprove = true;
			int pending_clarif_appr_count=MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module,moduleId,approvalLevelId,apiRequest);
			// When the deleted approval was awaiting clarification and the count of approvals
			// still awaiting clarification is above zero, the level must stay in pending
			// clarification, so auto-evaluation is skipped.
			if(approvalStatus!=null && approvalStatus.equals(MultiLevelApprovalUtil.pending_clarification) && pending_clarif_appr_count>0) {
				handleAutoApprove=false;
			}
			if(handleAutoApprove) {
				// The level is reloaded with its remaining approvals, and the fresh JSON is stored
				// as "updatedLevelJSON" so later hooks in this request see the state after the
				// delete.
				JSONObject approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId,apiRequest);
				if (approvalLevel!=null) {
					apiRequest.setTransientValue("updatedLevelJSON", approvalLevel);
					Long statusId = approvalLevel.getJSONObject("status").getLong("id");
					JSONArray approvals = approvalLevel.getJSONArray("approvals");
					// Comments and approval id are null here: for change, release and custom
					// modules handleAutoApprovalLevelAction then reloads the level itself, and for
					// other modules the approved percentage is computed without overriding any
					// single approval's status.
					handleAutoApprovalLevelAction(apiRequest, null, null, moduleId, apiRequest.userId, module, approvalLevel, approvals, statusId, approvalLevelId);
					JSONObject new_approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelPartialData(moduleId, module, approvalLevelId,apiRequest);
					Long level_new_status=new_approvalLevel.getJSONObject("status").getLong("id");
					// If the deleted approval was the one awaiting clarification and none other
					// was (count 0 before evaluation), yet the level still reads pending
					// clarification, it is moved back to Pending with "from" = "APPROVAL_DELETE".
					if(level_new_status.equals((MultiLevelApprovalUtil.pending_clarification)) && approvalStatus.equals((MultiLevelApprovalUtil.pending_clarification))) {
						if(pending_clarif_appr_count==0) {
							HashMap <String,String> transObj = new HashMap<String, String>();
							transObj.put("from", "APPROVAL_DELETE");
							MultiLevelApprovalUtil.getInstance().changeLevelStatusToPending(module,moduleId,approvalLevelId,null, transObj);
						}
					}
				}
			}
		}
		// A level update re-evaluates only when the rule value actually changed, and only for
		// levels that are not approved, to-be-sent or pending clarification; the "from" =
		// "RULE_UPDATE" marker reaches changeLevelStatusToPending if the new rule yields Pending.
		if(MultiLevelApprovalUtil.getInstance().isDescendantOfApprovalLevel(event.getEntity()) && EntityOperation.UPDATE.equals(operation)) {
			Long approvalLevelId = apiRequest.entityId;
			ApprovalLevelBean approvalLevel = (ApprovalLevelBean)event.new_beanobj;
			ApprovalLevelBean old_approvalLevel = (ApprovalLevelBean)event.old_ro_beanobj;
			// Both beans must carry a "rule" object with a "value"; org.json's getJSONObject and
			// getString throw JSONException otherwise.
			String rule = approvalLevel.getJSONObject("rule").getString("value");
			String old_rule = old_approvalLevel.getJSONObject("rule").getString("value");
			if(!old_rule.equals(rule)) {
				Long statusId = approvalLevel.getStatus();
				if(!statusId.equals(MultiLevelApprovalUtil.approved) && !statusId.equals(MultiLevelApprovalUtil.to_be_sent) && !statusId.equals(MultiLevelApprovalUtil.pending_clarification)) {
					JSONArray approvals = approvalLevel.getJSONArray("approvals");
					apiRequest.setTransientValue("from", "RULE_UPDATE");
					handleAutoApprovalLevelAction(apiRequest, null, null, moduleId, apiRequest.userId, module, approvalLevel, approvals, null, approvalLevelId);
				}
			}

		}
		// During a bulk add of approvals, each new approval bean is appended to the
		// "approval_level" transient JSON, so the level snapshot collects every approval the bulk
		// call adds. Only top-level requests do this; sub-requests would append twice.
		if(MultiLevelApprovalUtil.getInstance().isDescendantOfApproval(event.getEntity()) && EntityOperation.ADD.equals(operation) && apiRequest.isBulkOperation() && !apiRequest.isSubRequest()) {
			JSONObject levelJSON = (JSONObject)apiRequest.getTransientValue("approval_level");

			if(levelJSON!=null) {
				JSONArray approvalsArr = new JSONArray();
				// An existing non-empty approvals array is extended in place; a missing or empty
				// one is replaced by a fresh array.
				if(levelJSON.has("approvals") && levelJSON.getJSONArray("approvals").length()>0) {
					approvalsArr = levelJSON.getJSONArray("approvals");
				}
				approvalsArr.put(event.new_beanobj);
				levelJSON.put("approvals", approvalsArr);
				apiRequest.setTransientValue("approval_level", levelJSON);
			}
		}
		
		// After a level add or update, the new bean is cached under "approval_level" and
		// "updatedLevelJSON", and copied into the workflow internal event's additional data when
		// that event is a WorkFlowInternalEvent, so workflow rules read the saved level.
		if(MultiLevelApprovalUtil.getInstance().isDescendantOfApprovalLevel(event.getEntity()) && (EntityOperation.UPDATE.equals(operation) || EntityOperation.ADD.equals(operation))) {
			JSONObject approvalLevel = event.new_beanobj;
			apiRequest.setTransientValue("approval_level", approvalLevel);
			apiRequest.setTransientValue("updatedLevelJSON", approvalLevel);
			
			Optional<EntityInternalEvent> workFlowInternalEvent = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).entityInternalEvent;
			if(workFlowInternalEvent.isPresent() && workFlowInternalEvent.get() instanceof WorkFlowInternalEvent) {
				((WorkFlowInternalEvent)workFlowInternalEvent.get()).setInAdditionalData("updatedLevelJSON", approvalLevel);
			}
		}
		// The module listener runs last, after every transient value above has been set.
		mlaModuleListener.afterDBEvent(event);
	}

	/**
	 * Any exception while resolving the module or its listener is logged and answered with false,
	 * so callers never see it.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		String module = null;
		try {
			module = MultiLevelApprovalUtil.getInstance().getModule();
			MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
			return mlaModuleListener.isNotificationNeededForDeleteFailure();
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting module",e);
		}
		return false;
	}


	public void handleSendForRecommendation(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener,
			APIRequest apiRequest,Long approvalLevelId, String module,Long moduleId) throws Exception {

		// Ids come from the bulk id list, or else from the single entity id; when both are absent
		// the list stays empty, which sendForRecommendation treats as every approval of the level.
		Long ids[] = apiRequest.inputData.getEntityIDs();
		if (ids==null && apiRequest.inputData.getEntityId()!=null) {
			ids = new Long[] {apiRequest.inputData.getEntityId()};
		}
		List<Long> approvalIds = new ArrayList<>();
		if(ids !=null){
			Collections.addAll(approvalIds, ids);
		}
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		JSONObject notification;
		// The notification template is the input's "approval" object, or the first input bean's
		// "approval" object when the request carries beans instead of raw JSON.
		if(inputJSON!=null){
			notification = inputJSON.getJSONObject("approval");
		}else
			notification = apiRequest.inputData.getBeanObjectArrayInInput()[0].getJSONObject("approval");
		// Filled inside the transaction by role resolution and read by postDB after commit; it
		// stays the same map object so the lambda can populate it.
		Map<String,List<String>> unresolvedRoles = new HashMap<>();
		// Only a non-null DataObject is written; sendForRecommendation returns null when the
		// filtered approver list is empty.
		SDTxHandler.runInTransaction(() -> {
			DataObject dObj = doSendForRecommendation(apiRequest, approvalIds, approvalLevelId, moduleId, notification, module, unresolvedRoles, mlaModuleListener, mlaModuleHandler);
			if(dObj!=null)
				DataAccessUtil.getInstance().update(dObj);
		});
		// postDB runs after commit with the same approval ids and the unresolved-role names
		// gathered inside the transaction.
		mlaModuleListener.postDB(apiRequest, approvalIds, approvalLevelId, moduleId, apiRequest.userId, module, apiRequest.convenienceOperationName,unresolvedRoles);

	}

	private DataObject doSendForRecommendation(APIRequest apiRequest, List<Long> approvalIds, Long approvalLevelId,
			Long moduleId, JSONObject notification, String module, Map<String,List<String>> unresolvedRoles, MLAModuleListener mlaModuleListener, MLAModuleHandler mlaModuleHandler) throws Exception {

		// Org-role resolution may replace this JSON's "approvals" array with refreshed data, so
		// the later send sees the newly assigned approvers.
		JSONObject levelJSON= MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId,apiRequest);
		// Boolean.TRUE.equals treats a missing thread-local flag as false, so roles are resolved
		// unless the flag is set to TRUE.
		if(!Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo("SKIP_RESOLVE_ORG_ROLES"))){
			unresolvedRoles.putAll(resolveOrgRolesToApprovers(apiRequest, approvalIds, approvalLevelId, module, moduleId, levelJSON, mlaModuleListener));
		}
		// The backup map travels as a transient value rather than a parameter;
		// sendForRecommendation reads it back by key, so this put must happen before that call.
		HashMap<Long, JSONObject> approverToBackupApproverMap = BackupApproverUtil.getInstance().getApproverToBackupApproverMapAPI(apiRequest, null);

		apiRequest.setTransientValue("APPROVER_TO_BACKUP_APPROVER_MAP",approverToBackupApproverMap);

		// Despite the name the returned list is matched against approval ids: null applies no
		// filter, empty makes sendForRecommendation send nothing and return null.
		List<Long> approverList = mlaModuleListener.approverListForRecommendation(apiRequest,approvalIds,approvalLevelId,moduleId,apiRequest.userId,module,apiRequest.convenienceOperationName);
		mlaModuleListener.preDB(apiRequest, approvalIds, approvalLevelId, moduleId, apiRequest.userId, module, apiRequest.convenienceOperationName);
		return sendForRecommendation(apiRequest, approvalIds, approvalLevelId, moduleId, apiRequest.userId, notification,module,approverList,levelJSON, unresolvedRoles,mlaModuleListener, mlaModuleHandler);
	}

	public void handleApprovalActions(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener,
			APIRequest apiRequest, Long moduleId, String module, Long approvalLevelId, JSONObject approvalLevel, JSONObject approval, JSONArray approvals, Long approvalId, Long statusId) throws Exception {

		// getJSONObject throws when the input has no "approval" object; optString yields "" when
		// there are no comments.
		String comments = apiRequest.inputData.getInputJSON().getJSONObject("approval").optString("comments");
		Long userId = apiRequest.userId ;

		// Cleared before the transaction so that only an automatic level action taken during this
		// call can set it to true.
		apiRequest.setTransientValue("postApprovalLevelAction",false);
		// The pre-hook, the approval update, history and reminder rows, and any automatic level
		// action all share one transaction; null DataObjects in the returned list are skipped.
		SDTxHandler.runInTransaction(() -> {
			mlaModuleListener.preApprovalAction(apiRequest, comments, approvalId, moduleId, userId, module, approvalLevel,statusId);
			ArrayList<DataObject> DObjs = takeApprovalAction(apiRequest, comments, approvalId, moduleId, userId, module, approvalLevel,approvals,statusId,approvalLevelId,mlaModuleHandler,mlaModuleListener);
			for(DataObject dObj:DObjs) {
				if(dObj != null) {
					ResourcesUtil.getInstance().update(dObj);
				}
			} 
		});
		// Post-hooks run after commit, so they see the approval and level as persisted.
		mlaModuleListener.postApprovalAction(apiRequest,comments, approvalId,moduleId, userId, module,approvalLevel,statusId);
		// The key was set to false before the transaction, so it holds a Boolean here. It turns
		// true when handleAutoApprovalLevelAction approved or denied the level; that method defers
		// the level post-hook because takeApprovalAction set "postApprovalActionTaken" to "false",
		// so it fires here once.
		boolean isPostApprovalLevelAction = (boolean)apiRequest.getTransientValue("postApprovalLevelAction");
		if(isPostApprovalLevelAction){
			mlaModuleListener.postApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName, comments, userId, moduleId, module, statusId);
			apiRequest.setTransientValue("postApprovalLevelAction", false);
		}
		// The module handler is told about the action only after commit and after both post-hooks.
		mlaModuleHandler.notifyApprovalAction(moduleId, approvalLevel, approvalId);
		// An approval acted on for someone else (obo_approver set) notifies that original
		// approver, telling it whether the status was approved.
		if(approval.has("obo_approver") && approval.optJSONObject("obo_approver") !=null) {
			Long orgApprId=approval.optJSONObject("obo_approver").getLong("id");
			BackupApproverUtil.getInstance().notifyOriginalApprover(orgApprId,userId, module, moduleId,true,statusId.equals(MultiLevelApprovalUtil.approved));
		} 
		// This is the approval's status before the action, taken from the JSON passed in, not from
		// the updated record.
		Long approval_old_status = approval.getJSONObject("status").getLong("id");
		JSONObject new_approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelPartialData(moduleId, module, approvalLevelId,apiRequest);
		
		Long level_new_status=new_approvalLevel.getJSONObject("status").getLong("id");
		// An approver answering a clarification request leaves the level in pending clarification;
		// once no approval remains in that state the level returns to Pending with "from" =
		// "APPROVAL_ACTION".
		if(level_new_status.equals((MultiLevelApprovalUtil.pending_clarification)) && approval_old_status.equals((MultiLevelApprovalUtil.pending_clarification))) {
			int pending_clarif_appr_count=MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module,moduleId,approvalLevelId,apiRequest);
			if(pending_clarif_appr_count==0) {
				HashMap <String,String> transObj = new HashMap<String, String>();
				transObj.put("from", "APPROVAL_ACTION");
				MultiLevelApprovalUtil.getInstance().changeLevelStatusToPending(module,moduleId,approvalLevelId,null, transObj);
			}
		}
		// Set by takeApprovalLevelAction when approving this level auto-sent the next one; the
		// wrapper is null-checked because the key may never have been set in this request.
		Boolean ispostSendForRecommendation = (Boolean)apiRequest.getTransientValue("postSendForRecommendation");
		if(ispostSendForRecommendation != null && ispostSendForRecommendation){
			// Key is module name plus id, e.g. module "change" with id 42 gives key "change42"
			// holding {"id":42}.
			apiRequest.setTransientValue(module+moduleId, new JSONObject().put("id", moduleId));
			// The next level is found relative to the current level within the stage stored under
			// "stageid", and its notification is sent as the system user.
			Long nextLevelId = MultiLevelApprovalUtil.getInstance().getNextLevelIdAPI(moduleId, module,(Long)apiRequest.getTransientValue("stageid"), apiRequest,approvalLevelId);
			mlaModuleListener.postDB(apiRequest, null, nextLevelId, moduleId, ServiceDeskUtil.getInstance().getSystemUser() , module,"send_notification",null);
			// Cleared so a later check in the same request does not resend the next-level
			// notification.
			apiRequest.setTransientValue("postSendForRecommendation", false);
		}
	}

	public void handleApprovalLevelActions(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener,
			APIRequest apiRequest, Long moduleId, String module, Long approvalLevelId, String convenienceOperation, JSONObject approvalLevel, Long statusId) throws Exception {

		// getString throws when the level input has no comments, so level actions require a
		// "comments" value.
		String comments = apiRequest.inputData.getInputJSON().getJSONObject("approval_level").getString("comments");
		Long userId = apiRequest.userId ;
		// Pre-hook, level update, history and reminder cleanup and any auto-send of the next level
		// commit together; null DataObjects, such as a missing next-level send, are skipped.
		SDTxHandler.runInTransaction(() -> {
			mlaModuleListener.preApprovalLevelAction(apiRequest, convenienceOperation, comments, userId, moduleId, module,statusId);
			ArrayList<DataObject> addDOs=takeApprovalLevelAction(apiRequest,comments, approvalLevelId, userId,approvalLevel,moduleId, module,statusId);
			for(DataObject dObj:addDOs) {	
				if(dObj != null)
					ResourcesUtil.getInstance().update(dObj);
			} 
		});
		// Unlike approval actions, the level post-hook here fires unconditionally once the
		// transaction commits.
		mlaModuleListener.postApprovalLevelAction(apiRequest, convenienceOperation, comments, userId, moduleId, module, statusId);

		// Same deferred next-level notification as in handleApprovalActions, sent after commit as
		// the system user.
		Boolean ispostSendForRecommendation = (Boolean)apiRequest.getTransientValue("postSendForRecommendation");
		if(ispostSendForRecommendation != null && ispostSendForRecommendation){

			Long nextLevelId = MultiLevelApprovalUtil.getInstance().getNextLevelIdAPI(moduleId, module,(Long)apiRequest.getTransientValue("stageid"), apiRequest,approvalLevelId);
			mlaModuleListener.postDB(apiRequest, null, nextLevelId, moduleId, ServiceDeskUtil.getInstance().getSystemUser() , module,"send_notification",null);
			apiRequest.setTransientValue("postSendForRecommendation", false);
		}
	}

	public void handleResetLevels(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener,APIRequest apiRequest,Long moduleId, String module) throws Exception {

		// Reset of approvals, levels, history and clarifications happens between the pre- and
		// post-reset hooks in one transaction.
		SDTxHandler.runInTransaction(() -> {
			mlaModuleListener.preResetLevels(apiRequest,module,moduleId);
			DataObject dObj = resetLevelStatus(apiRequest,module,moduleId);
			ResourcesUtil.getInstance().update(dObj);
		});
		mlaModuleListener.postResetLevels(apiRequest,module,moduleId);
	}

	/**
	 * Returns {approverId, oboApproverId, backupApproverId} and writes the display name and
	 * original approver name into approverInfo[0] and [1]. Example: approver 7 with backup 9 and
	 * no obo gives {9, 7, 9}, the backup's name and user 7's name.
	 */
	private Long[] resolveBackupApprover(JSONObject approvalJSON, Long approverId,
			HashMap<Long, JSONObject> approverToBackupApproverMap, String[] approverInfo) throws Exception {
		Long oboApproverId = null;
		Long backupApproverId = null;
		String approverName = approvalJSON.getJSONObject("approver").get("name").toString();
		String originalApproverName = "";
		if (approvalJSON.has("obo_approver") && approvalJSON.optJSONObject("obo_approver")!=null) {
			oboApproverId = approvalJSON.optJSONObject("obo_approver").getLong("id");
		}
		if(oboApproverId == null) { // original User Approval
			// No obo approver yet: if the current approver has a backup, the mail goes to the
			// backup and the current approver becomes the one acted for.
			backupApproverId = approverToBackupApproverMap.containsKey(approverId)?approverToBackupApproverMap.get(approverId).optLong("id"):null;
			if(backupApproverId != null) {
				oboApproverId = approverId;
				approverId = backupApproverId;
				approverName = approverToBackupApproverMap.get(oboApproverId).optString("name");
			}
		}else { //if OBO Approval Exists
			/**
			 * Scenario where the module is request user switches to Backup Approval after he is already added as Approver
			 */
			backupApproverId = approverToBackupApproverMap.containsKey(oboApproverId)?approverToBackupApproverMap.get(oboApproverId).optLong("id"):null;
			// An obo approver exists: the original approver's backup, if any, takes over;
			// otherwise the approval reverts to the original approver and the obo link is dropped.
			if(backupApproverId != null) {
				approverId = backupApproverId;
				approverName = approverToBackupApproverMap.get(oboApproverId).optString("name");
			}else {
				approverId = oboApproverId;
				oboApproverId = null;
				approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
			}
		}
		// The original approver's name is filled only when someone acts for them, so it stays ""
		// otherwise.
		if(oboApproverId != null) {
			originalApproverName = ServiceDeskUtil.getInstance().getUserName(oboApproverId);
		}

		approverInfo[0] = approverName;
		approverInfo[1] = originalApproverName;

		return new Long[]{approverId,oboApproverId,backupApproverId};
	}

	private String sendNotificationForApproval(JSONObject inputJson, String module, Long moduleId, Long userId, Long approverId, Long approvalId, String approverName, String originalApproverName, String key, String email, JSONObject levelJSON, AeSdpBridgeInterface sdpBridge, MLAModuleListener mlaModuleListener, MLAModuleHandler mlaModuleHandler, String[] notificationInfo, JSONArray mailSentFailedArray) throws Exception {
		String messageId = null;

		String inputJsonString = inputJson.toString();
		// Reparsing the string gives a deep copy, so per-approver substitutions never leak into
		// the shared template inputJson used for the next approver.
		JSONObject notificationForSingleUser = new JSONObject(inputJsonString);
		// notification is the same object held inside notificationForSingleUser, so edits to it
		// land in the payload the legacy path persists.
		JSONObject notification = notificationForSingleUser.getJSONObject("notification");
		// When the system user sends, "fromID" is set to that user on the copy.
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			notificationForSingleUser.put("fromID", userId);
		}
		String notifyType = mlaModuleListener.getNotificationType(module);
		notification.put("type", notifyType.toLowerCase());

		String description = notification.getString("description");    			
		String approvalReplyInfo = mlaModuleListener.getApprovalReplyInfo();
		String subject = notification.getString("title");
		// The subject receives raw names while the description receives HTML-encoded ones because
		// it is HTML; Matcher.quoteReplacement keeps any "$" or "\" in a name literal in the regex
		// replacement.
		subject = RegExUtils.replaceAll(subject, "\\$ApproverName", Matcher.quoteReplacement(approverName));
		subject = RegExUtils.replaceAll(subject, "\\$OriginalApprover", Matcher.quoteReplacement(originalApproverName));
		notification.put("title", subject);
		description = RegExUtils.replaceAll(description, "\\$ApproverName", Matcher.quoteReplacement(APIFrameworkUtil.encodeHTML(approverName)));
		description = RegExUtils.replaceAll(description, "\\$OriginalApprover", Matcher.quoteReplacement(APIFrameworkUtil.encodeHTML(originalApproverName)));
		// The email-action placeholder receives the module listener's reply info only when that
		// info exists, the build check passes and the bridge flag is true; in every other case the
		// placeholder is removed.
		if(approvalReplyInfo!=null && ServiceDeskUtil.getInstance().isServiceDeskBuild() && Boolean.valueOf(sdpBridge.isZiaApprovalEnabled())) {
			description = RegExUtils.replaceAll(description, "\\$ApprovalEmailAction", Matcher.quoteReplacement(approvalReplyInfo));
		}else {
			description = RegExUtils.replaceAll(description, "\\$ApprovalEmailAction", "");
		}
		// The parser-info placeholder is filled only for the "request" module and only when a
		// bridge instance exists; elsewhere it is left as written.
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && "request".equalsIgnoreCase(module) && sdpBridge != null)		
			description = RegExUtils.replaceAll(description, "\\$ZiaParserInfo", Matcher.quoteReplacement(sdpBridge.getZiaParserInfoContentForDollarVariable(true)));

		// replaceApprovalLink returns two texts: descs[0] is the mail body carrying the approval
		// link and descs[1] the stored description, and both senders use them in that order.
		String[] descs = mlaModuleHandler.replaceApprovalLink(description, moduleId, key, approverId, levelJSON, approvalId);

		// A module whose entity has a "notifications" field sends through the notifications add
		// API on that field's reference entity; modules without it use the legacy notification
		// factory.
		Field field = Entity.getByName(module).getFieldByName("notifications");
		String notification_entity = field!=null ? field.getRefEntityName() : "notification"; 
		if(field!=null){
			messageId = sendV3Notification(notification,email,descs,module,moduleId,userId, notification_entity,mlaModuleHandler,inputJson,notificationInfo,mailSentFailedArray,approverName);
		}
		else{
			messageId = sendLegacyNotification(notificationForSingleUser,notification,email,descs,module,moduleId);
		}
		return messageId;
	}

	private String sendV3Notification(JSONObject notification, String email, String[] descs, String module, Long moduleId, Long userId, String notification_entity, MLAModuleHandler mlaModuleHandler, JSONObject inputJson, String[] notificationInfo,JSONArray mailSentFailedArray,String approverName) throws Exception {

		// The notification goes to one recipient, the approver's address, as an array with a
		// single {"email_id": ...} entry.
		JSONObject to_mail = new JSONObject();
		to_mail.put("email_id", email);
		JSONArray to_email_arr = new JSONArray().put(to_mail);
		notification.put("to", to_email_arr);
		String title = notification.getString("title");
		// The add API expects "subject", so "title" is moved there and removed.
		notification.put("subject", title);
		notification.remove("title");

		HashMap transientObj = new HashMap();
		transientObj.put("approval_link",true);
		transientObj.put("mail_desc_appvl_link",descs[0]);
		notification.put("description", descs[1]);
		// notificationInfo is shared across the approver loop: [0] holds the id of the first
		// notification created with attachments ("0" until then) and [1] its entity name.
		long notificationId = Long.parseLong(notificationInfo[0]);

		if (notification.has("attachments") && notification.getJSONArray("attachments").length() > 0) {
			JSONObject copiedFromObj = new JSONObject();
			// Later approvers copy attachments from that first notification; the first copies them
			// from the module record only when the handler allows it, and otherwise copied_from
			// stays an empty object.
			if(notificationId!=0L){
				copiedFromObj.put("module", notificationInfo[1]);
				copiedFromObj.put("id",notificationId);
			}
			else if(mlaModuleHandler.allowCopyAttachmentsFromModule()){
				copiedFromObj.put("module", module);
				copiedFromObj.put("id", moduleId);
			}
			notification.put("copied_from", copiedFromObj);
		}

		// Posted under the module record, e.g. "<module path>/42/notifications".
		String url1 = Entity.getByName(module).getPath() + "/" + moduleId + "/notifications";
		notification.put("content_type", "text/html");

		NotificationTransientObject notifyTrans = new NotificationTransientObject();
		notifyTrans.setSkipReplaceNotificationTypes(true);
		notifyTrans.setIsModuleHistoryNeeded(false);
		// System notifications are sent with the system user as sender.
		if(notification.optString("type").equals("system_notification")) {
			notifyTrans.setIsSystemUserForSender(true);
		}
		transientObj.put("notification_transient_object", notifyTrans);

		// The add runs as userId with the transient map, which carries the link flag, the mail
		// body with the approval link and the notification transient object.
		APIRequest notifAppiReq = SDPAPIUtil.invokeAddAPI(notification_entity, url1, notification, userId, true , false,false,false,transientObj,false,false);
		String messageId = null;
		if(SDPAPIUtil.isAPICallSuccessfull(notifAppiReq)) {
			JSONObject notification_response = notifAppiReq.result.getResultJSON(EntityOperation.ADD).getJSONObject("notification");
			messageId = notification_response.getString("message_id");

			// After the first notification with attachments, its id and entity are recorded and
			// the template's attachments are replaced by the stored ones, so each later approver's
			// notification references those.
			if(notificationId == 0L && notification_response.has("attachments")) {
				notificationInfo[0] = notification_response.getString("id");
				notificationInfo[1] = notifAppiReq.entity.getName();
				JSONArray attachmentArray = notification_response.getJSONArray("attachments");
				inputJson.getJSONObject("notification").put("attachments", attachmentArray);
			}
		}else{
			JSONObject notification_err_response = notifAppiReq.er.getResultJSON(EntityOperation.ADD);
			logger.log(Level.INFO, "Error while sending approval mail using v3 api ::: {0}", new Object [] {notification_err_response});
			// A failed add is logged and thrown with the error JSON; sendForRecommendation catches
			// it and records the approver as a mail failure.
			throw new Exception(notification_err_response.toString());
		}
		return messageId;
	}

	private String sendLegacyNotification(JSONObject notificationForSingleUser,JSONObject notification, String email, String [] descs, String module, Long moduleId) throws Exception {

		JSONArray mailArray = new JSONArray();
		mailArray.put(email);
		notification.put("to", mailArray);
		// The legacy factory receives URL-encoded UTF-8 text: descs[0] as description, descs[1] as
		// db_description, and the title.
		notification.put("description", URLEncoder.encode(descs[0], "UTF-8"));
		notification.put("db_description", URLEncoder.encode(descs[1], "UTF-8"));
		String title = notification.getString("title");
		notification.put("title", URLEncoder.encode(title, "UTF-8"));
		// Attachments are dropped on this path, so legacy notifications go out without them.
		if (notification.has("attachments")) {
			notification.remove("attachments"); 
		}
		// The factory persists the whole copy, including its top-level fields, and the "messageId"
		// it returns is used for the approval's message id row.
		return NotificationFactory.getInstance().persistNotificationJSON(notificationForSingleUser, module, moduleId).get("messageId").toString();
	}

	private void updateApprovalStatusAndHistory(JSONObject approvalJSON, Long approvalId, Long currentStatus, String key, Long approverId, Long oboApproverId, Long backupApproverId, Long oldApproverId, Long userId, Long currentTime, String url, String module, Long levelId, APIRequest apiRequest, JSONObject levelJSON, MLAModuleHandler mlaModuleHandler,DataObject dObj, ArrayList<Long> approvedORRejectedApprovals) throws Exception {

		JSONObject approvalUpdateJSON = new JSONObject();

		// Re-sending an approved or denied approval clears its comments and action fields and
		// records its id so sendForRecommendation later deletes its clarification rows.
		if(currentStatus.equals(MultiLevelApprovalUtil.approved) || currentStatus.equals(MultiLevelApprovalUtil.denied)) {
			approvedORRejectedApprovals.add(approvalId);	
			approvalUpdateJSON.put("comments","");
			approvalUpdateJSON.put("action_by","");
			approvalUpdateJSON.put("action_taken_on","");
		}

		JSONObject approverJson = new JSONObject();
		approverJson.put("id", approverId);
		approvalUpdateJSON.put("approver", approverJson);
		// obo_approver is written only when a backup is acting; otherwise JSONObject.NULL clears
		// any obo link left from an earlier send.
		if(backupApproverId !=null) {
			JSONObject obo_approverJson = new JSONObject();
			obo_approverJson.put("id", oboApproverId);
			approvalUpdateJSON.put("obo_approver", obo_approverJson);
		}else {
			approvalUpdateJSON.put("obo_approver",JSONObject.NULL);
		}
		approvalUpdateJSON.put("key", key);
		// An approval awaiting clarification keeps that status; every other approval is put back
		// to Pending when sent.
		if(!currentStatus.equals(MultiLevelApprovalUtil.pending_clarification)) {
			approvalUpdateJSON.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.pending));
		}
		JSONObject userJson = new JSONObject();
		userJson.put("id", userId);
		approvalUpdateJSON.put("sent_by", userJson);			
		approvalUpdateJSON.put("sent_on", currentTime);

		String approvalUrl = url + "/approvals/" + approvalId;			
		HashMap transientObj = new HashMap();
		// The handler may return a different map, so the entries below go into the returned one.
		transientObj = mlaModuleHandler.getTransientObjectForApprovalInternalOperation(transientObj, apiRequest,EntityOperation.UPDATE);
		transientObj.put("approval_level", levelJSON);
		transientObj.put("from","sendForRecommendation");

		// The module id is read from the level JSON object keyed by the module name.
		Long moduleId = levelJSON.optJSONObject(module).optLong("id");
		if(moduleId != null) {
			transientObj.put(module+moduleId, new JSONObject().put("id", moduleId));
		}

		// The current helpdesk and user thread-locals are saved here so the finally block can
		// restore them after the approver-change call clears them.
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		Long threadLocaluserId = MDHThreadLocal.getUserId();
		try {
			APIRequest updateAPIReq = null;
			String approvalEntity = MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module);

			// A change of approver goes through invokeAPICall with both ids in the transient map,
			// and the helpdesk and user thread-locals are cleared around it. They are restored in
			// finally even when the call throws. A thrown failure is logged and rethrown, so no
			// history or reminder follows.
			if (!oldApproverId.equals(approverId)) {
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(approvalUrl);
				transientObj.put("oldApproverId",oldApproverId);
				transientObj.put("approverId",approverId);
				MDHThreadLocal.setHelpdeskId(null);
				MDHThreadLocal.setUserId(null);
				updateAPIReq= SDPAPIUtil.invokeAPICall(approvalEntity, approvalId, EntityOperation.UPDATE, approvalUpdateJSON, navInfo, null, true, userId, false, transientObj);         
			}
			else{
				updateAPIReq = SDPAPIUtil.invokeUpdateAPI(approvalEntity, approvalId, approvalUrl,approvalUpdateJSON, userId, true, true, false, false, transientObj,false,false);
			}
			// Only the response status is logged; a failed update does not stop the history row
			// below.
			JSONObject result = updateAPIReq.er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.UPDATE);
			logger.log(Level.INFO, " update approval api result :: {0}", result.optJSONObject("response_status"));
		}catch(Exception ex) {
			logger.log(Level.SEVERE, "update approval api exception",ex );
			throw ex;
		}finally {
			MDHThreadLocal.setHelpdeskId(helpdeskId);
			MDHThreadLocal.setUserId(threadLocaluserId);
		}

		/**
		 * Ignore Entry in ApprovalHistory DataTable for Status as Pending Clarification
		 */
		if(!currentStatus.equals(MultiLevelApprovalUtil.pending_clarification)) {
			Row historyRow2 = new Row("ApprovalHistory");
			historyRow2.set("ACTION_DATE", currentTime);
			historyRow2.set("APPROVALID", approvalId);
			historyRow2.set("APPROVAL_LEVEL_ID", levelId);
			historyRow2.set("APPROVEDBY", userId);
			historyRow2.set("STATUSID", MultiLevelApprovalUtil.pending);
			dObj.addRow(historyRow2);
		}

	}

	private void updateApprovalReminders(Long approvalId, String messageId, Long moduleId, Long currentTime, AeSdpBridgeInterface sdpBridge, MLAModuleHandler mlaModuleHandler, DataObject dObj, JSONObject approvalJSON) throws Exception {

		// Outside the asset build, the mail's message id is linked to the approval so replies to
		// that mail can be matched to it; no row is added when the send gave no message id.
		if(ServiceDeskUtil.getInstance().isAssetBuild() == false) {
			if(messageId != null) {
				Row approvalMessageIdRow = new Row("Approval_Messageid");
				approvalMessageIdRow.set("APPROVALID", approvalJSON.get("id"));
				approvalMessageIdRow.set("MESSAGEID", messageId);
				dObj.addRow(approvalMessageIdRow);
			}
		}

		//Reminder
		DataObject reminderDO=  MultiLevelApprovalUtil.getInstance().getApprRemindersDO(new Long [] {approvalId});
		// The approval's existing reminder row, if any, is looked up from the loaded reminder
		// DataObject.
		Row reminderRow=reminderDO.getRow("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder","APPROVALID"),approvalId,QueryConstants.EQUAL));
		// The build check short-circuits first, and sdpBridge is only created in that build, so
		// the bridge is never called when it is null.
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && sdpBridge.isApprovalReminderEnabled()){
			Long siteId = mlaModuleHandler.getSiteIdForEntity(moduleId);
			Long groupId = mlaModuleHandler.getGroupIdForEntity(moduleId);
			boolean newReminderRow = false;
			if(reminderRow == null) {
				newReminderRow = true;
				reminderRow = new Row("ApprovalReminder");
			}
			reminderRow.set("APPROVALID", approvalId);
			// The reminder time is computed from the send time and the module record's site and
			// group; an existing row is updated, otherwise a new one is added.
			reminderRow.set("APPR_REMIND_TIME",sdpBridge.getApprovalReminderTime(currentTime, siteId, groupId));

			if(newReminderRow) {
				reminderDO.addRow(reminderRow);
			}else {
				reminderDO.updateRow(reminderRow);
			}
		}
		// The reminder DataObject is written right away rather than through dObj, so reminders are
		// saved even when the caller later drops dObj.
		DataAccessUtil.getInstance().update(reminderDO);
	}

	private void updateApprovalLevelStatus(Long levelId, Long moduleId, Long userId, Long currentTime, String url,
			String module, JSONObject levelJSON, JSONArray emptyMailArray, JSONArray mailSentFailedArray,
			JSONArray mailSentSuccessArray, Map<String, List<String>> unresolvedRoles, JSONObject responseJson,
			ArrayList<Long> pendingClarificationApprovals, APIRequest apiRequest, MLAModuleListener mlaModuleListener,
			MLAModuleHandler mlaModuleHandler, DataObject dObj) throws Exception {

		// Both the rule and the current status are read from the level JSON passed in, which
		// reflects the level before this send.
		String configuredRule = levelJSON.getJSONObject("rule").getString("value");
		Long statusId = levelJSON.getJSONObject("status").getLong("id");

		// responseJson lists approver names with no email, names whose mail failed, approval ids
		// that mailed successfully, and org-role names unresolved or already resolved.
		responseJson.put("empty_email_approvals", emptyMailArray);
		responseJson.put("mail_sent_failed_approvals",mailSentFailedArray);
		responseJson.put("mail_sent_success_approvals",mailSentSuccessArray);
		responseJson.put("unresolved_org_roles", unresolvedRoles.get("unresolved"));
		responseJson.put("org_roles_already_resolved", unresolvedRoles.get("already_resolved"));
		boolean canMarkPending = mlaModuleListener.canMarkActionedLevelAsPending(moduleId, levelId, configuredRule, statusId);

		// Reads as (not pending clarification and (to-be-sent, or denied and re-markable) and
		// (some mail sent or failure ignored)) or (approved and re-markable). Example: a
		// to-be-sent level with two successful mails moves to Pending; an approved level moves
		// back only if canMarkPending, even with no mail sent.
		if( !statusId.equals(MultiLevelApprovalUtil.pending_clarification) && 
				((statusId.equals(MultiLevelApprovalUtil.to_be_sent) || (statusId.equals(MultiLevelApprovalUtil.denied) && canMarkPending)) 
						&&  (mailSentSuccessArray.length() != 0 || mlaModuleListener.ignoreNotificationFailure(responseJson))) || 
				(MultiLevelApprovalUtil.approved.equals(statusId) && canMarkPending)) {

			Long status_to_be_changed = MultiLevelApprovalUtil.pending;
			int pending_clarif_appr_count=pendingClarificationApprovals.size();
			// If any approval in the level was awaiting clarification, e.g. 1 of 3, the level
			// becomes pending clarification instead of Pending.
			status_to_be_changed = pending_clarif_appr_count>0 ?MultiLevelApprovalUtil.pending_clarification:status_to_be_changed;

			JSONObject approvalLevelUpdateJson = new JSONObject();
			JSONObject userJson = new JSONObject();
			userJson.put("id", userId);
			approvalLevelUpdateJson.put("action_taken_by", userJson);
			approvalLevelUpdateJson.put("action_taken_on", currentTime);
			approvalLevelUpdateJson.put("status", new JSONObject().put("id", status_to_be_changed));

			HashMap transientObj = new HashMap();
			transientObj = mlaModuleHandler.getTransientObjectForApprovalLevelInternalOperation(transientObj, apiRequest, EntityOperation.UPDATE);
			transientObj.put("from","APPROVAL_TRIGGER");
			// The level is updated through the API with "from" = "APPROVAL_TRIGGER"; on success
			// the returned level is stored as "updatedLevelJSON".
			APIRequest levelUpdateRequest = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, transientObj,false,false);
			logger.log(Level.INFO, " update approval status to {0}",status_to_be_changed);
			if(SDPAPIUtil.isAPICallSuccessfull(levelUpdateRequest)){
				JSONObject updatedLevelJSON = (JSONObject)levelUpdateRequest.result.er.getData();
				apiRequest.setTransientValue("updatedLevelJSON", updatedLevelJSON);
			}
			else {
				logger.log(Level.INFO, " update approval status Failed : {0}", levelUpdateRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
			}

			// The history row is added whether or not the API update succeeded.
			Row historyRow1 = new Row("ApprovalHistory");
			historyRow1.set("ACTION_DATE", currentTime);
			historyRow1.set("APPROVAL_LEVEL_ID", levelId);
			historyRow1.set("APPROVEDBY", userId);
			historyRow1.set("STATUSID", status_to_be_changed);
			dObj.addRow(historyRow1);
		}
		else if(mailSentSuccessArray.length() != 0 || mlaModuleListener.ignoreNotificationFailure(responseJson)){
			JSONObject approvalLevelUpdateJson = new JSONObject();
			JSONObject userJson = new JSONObject();
			userJson.put("id", userId);
			approvalLevelUpdateJson.put("action_taken_by", userJson);
			approvalLevelUpdateJson.put("action_taken_on", currentTime);
			HashMap transientObj = new HashMap();
			transientObj = mlaModuleHandler.getTransientObjectForApprovalLevelInternalOperation(transientObj, apiRequest, EntityOperation.UPDATE);
			APIRequest levelUpdateRequest = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, transientObj,false,false);
			if(SDPAPIUtil.isAPICallSuccessfull(levelUpdateRequest)){
				logger.log(Level.INFO, "update for approval levelJSON for level {0}", levelId);
			}else{
				logger.log(Level.INFO,"update for approval levelJSON failed, Response : {0}", levelUpdateRequest.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
			}
			if(SDPAPIUtil.isAPICallSuccessfull(levelUpdateRequest)){
				JSONObject updatedLevelJSON = (JSONObject)levelUpdateRequest.result.er.getData();
				apiRequest.setTransientValue("updatedLevelJSON", updatedLevelJSON);
			}

		}
	}

	private DataObject sendForRecommendation(APIRequest apiRequest, List<Long> approvalIdsList, Long levelId, Long moduleId,
			Long userId, JSONObject inputJson, String module, List<Long> approverList, JSONObject levelJSON, Map<String,List<String>> unresolvedRoles, MLAModuleListener mlaModuleListener, MLAModuleHandler mlaModuleHandler) throws Exception {


		// An empty, non-null approver list sends nothing and returns null; if an earlier step left
		// "mailSentFailedArray", the response reports those failures with empty success and
		// empty-email lists.
		if (approverList != null && approverList.isEmpty()) {
			if(apiRequest.getTransientValue("mailSentFailedArray") != null) {
				EntityOrRelationshipResponse entityResponse = apiRequest.er;
				JSONObject responseJson = new JSONObject();
				responseJson.put("empty_email_approvals", new JSONArray());
				responseJson.put("mail_sent_success_approvals", new JSONArray());
				responseJson.put("mail_sent_failed_approvals", (JSONArray)apiRequest.getTransientValue("mailSentFailedArray"));
				responseJson.put("unresolved_org_roles", unresolvedRoles.get("unresolved"));
				responseJson.put("org_roles_already_resolved", unresolvedRoles.get("already_resolved"));
				entityResponse.setData(responseJson);
			}
			return null;
		}

		HashMap<Long, JSONObject> approverToBackupApproverMap = (HashMap<Long, JSONObject>)apiRequest.getTransientValue("APPROVER_TO_BACKUP_APPROVER_MAP");
		Long currentTime = System.currentTimeMillis();

		//SDP Functionalities
		AeSdpBridgeInterface sdpBridge=null;
		// The bridge is created by reflection only in that build; elsewhere it stays null and each
		// use is guarded by the build check.
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
			sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}

		String url = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels" + "/" + levelId;
		JSONArray approvalJSONArray = levelJSON.getJSONArray("approvals");
		EntityOrRelationshipResponse entityResponse = apiRequest.er;
		JSONObject responseJson = new JSONObject();
		JSONArray emptyMailArray = new JSONArray();
		JSONArray mailSentFailedArray = new JSONArray();
		JSONArray mailSentSuccessArray = new JSONArray();
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		long notificationId = 0;
		String notificationModule = "notification";
		ArrayList<Long> approvedORRejectedApprovals = new ArrayList<Long>();
		ArrayList<Long> pendingClarificationApprovals = new ArrayList<Long>();
		// Shared with sendV3Notification, which rewrites it after the first notification with
		// attachments so later approvers reference that notification.
		String [] notificationInfo = {String.valueOf(notificationId),notificationModule};
		int approvalCount = approvalJSONArray.length();
		for(int i=0;i<approvalCount;i++) {
			JSONObject approvalJSON = approvalJSONArray.getJSONObject(i);			
			Long currentStatus = approvalJSON.getJSONObject("status").getLong("id");
			// Approvals without an approver object are skipped entirely: they get no mail and are
			// not counted in pendingClarificationApprovals.
			if(approvalJSON.get("approver") instanceof JSONObject) {

				String messageId = null;
				Long approverId = approvalJSON.getJSONObject("approver").getLong("id");
				String approverName = approvalJSON.getJSONObject("approver").get("name").toString();

				Long approvalId = approvalJSON.getLong("id");
				// Counted before the id filter, so an approval awaiting clarification that was not
				// selected still turns the level status into pending clarification.
				if(currentStatus.equals(MultiLevelApprovalUtil.pending_clarification)) {
					pendingClarificationApprovals.add(approvalId);
				}
				// An approval is sent when it is listed, or when the list is empty, and when it is
				// in approverList or that list is null.
				if((approvalIdsList.contains(approvalId) || approvalIdsList.isEmpty()) && (approverList == null || approverList.contains(approvalId))) {

					// A deleted approval aborts the whole send with error 4201 unless it was
					// already sent once and the module listener ignores deletions on resend; in
					// that case it is just skipped.
					if(approvalJSON.getBoolean("deleted")) {
						// isResend is true only when "sent_on" holds a real value: for
						// JSONObject.NULL, isNull is true and NULL.equals(null) is true, so both
						// sides are false.
						boolean isResend = (approvalJSON.has("sent_on") && (!approvalJSON.isNull("sent_on") || !approvalJSON.get("sent_on").equals(null)));
						if(!isResend || (isResend && !mlaModuleListener.ignoreApprovalDeletedExceptionForResend())) {
							throw new SDPAPIException("api.mla.common.approval.deleted",4201,"approval");
						}
						continue;
					}
					Long oldApproverId = approverId;
					String[] approverInfo = new String[2];

					Long[] resolvedApprover = resolveBackupApprover(approvalJSON, approverId, approverToBackupApproverMap, approverInfo);
					Long oboApproverId = resolvedApprover[1];
					Long backupApproverId = resolvedApprover[2];
					String originalApproverName = oboApproverId != null ? ServiceDeskUtil.getInstance().getUserName(oboApproverId) : "";
					approverId = resolvedApprover[0];
					approverName = approverInfo[0];

					String email = ServiceDeskUtil.getInstance().getUserEMailID(approverId);
					// A missing or blank address is recorded by approver name; the approval is
					// skipped unless the module listener ignores notification failures, in which
					// case the send is still attempted.
					if(email == null || email.trim().equals("")) {  // if mail id is not there add apprver to array and continue the loop
						emptyMailArray.put(approverName);
						if(mlaModuleListener.ignoreNotificationFailure(null)) {
						}
						else {
							continue;
						}
					}

					String key = approvalJSON.has("key") ? approvalJSON.optString("key") : null;
					// An existing key is reused; a missing, empty or literal "null" key gets a
					// fresh random UUID, which goes into the approval link and onto the approval.
					if (key == null || key.equals("null") || "".equals(key)) {
						key = UUID.randomUUID().toString();
					}

					try { 	

						messageId = sendNotificationForApproval(inputJson, module, moduleId, userId, approverId, approvalId, approverName, originalApproverName, key, email, levelJSON, sdpBridge, mlaModuleListener, mlaModuleHandler, notificationInfo, mailSentFailedArray);

					} catch (Exception e) {
						logger.log(Level.SEVERE, "Error while sending approval mail - {0}",e);
						mailSentFailedArray.put(approverName);
						if(mlaModuleListener.ignoreNotificationFailure(null)) {
						}
						else
							continue;
					}

					// Status and history are updated before reminders, and both use the same
					// currentTime, so the sent time and the reminder base agree.
					updateApprovalStatusAndHistory(approvalJSON, approvalId, currentStatus, key, approverId, oboApproverId, backupApproverId, oldApproverId, userId, currentTime, url, module, levelId, apiRequest, levelJSON, mlaModuleHandler, dObj,approvedORRejectedApprovals);
					updateApprovalReminders(approvalId, messageId, moduleId, currentTime, sdpBridge, mlaModuleHandler, dObj, approvalJSON);


					// When a backup received the mail, the original approver is told.
					if(backupApproverId != null) {
						BackupApproverUtil.getInstance().notifyOriginalApprover(oboApproverId, backupApproverId, module, moduleId, false,false);	
					}

					// Success entries are approval ids, while the empty-email and failed lists
					// hold approver names.
					if (messageId != null) {
						mailSentSuccessArray.put(approvalId);
					}
				}
			}	
		}

		// Runs once after the loop, so the level status reflects all mails sent in this call.
		updateApprovalLevelStatus(levelId, moduleId, userId, currentTime, url, module, levelJSON, emptyMailArray,
				mailSentFailedArray, mailSentSuccessArray, unresolvedRoles, responseJson, pendingClarificationApprovals,
				apiRequest, mlaModuleListener, mlaModuleHandler, dObj);
		// Clarification rows of approvals that were approved or denied and now re-sent are deleted
		// directly, outside the returned DataObject.
		if(approvedORRejectedApprovals.size()>0)
			DataAccessUtil.getInstance().delete(new Criteria(new Column("ApprovalClarification","APPROVALID"),approvedORRejectedApprovals.toArray(),QueryConstants.IN));
		entityResponse.setData(responseJson);
		return dObj;
	}


	private ArrayList<DataObject> takeApprovalLevelAction(APIRequest apiRequest,String comments,Long levelId,Long userId,JSONObject approvalLevel,Long moduleId,String module,Long statusId) throws Exception {

		MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
		MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
		Long time = System.currentTimeMillis();
		String url = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels" + "/" + levelId;
		// The navigation info returned here is not kept.
		SDPAPIUtil.getNavigationInfo(url);

		JSONObject approvalLevelUpdateJson = new JSONObject();
		JSONObject userJson = new JSONObject();
		userJson.put("id", userId);
		approvalLevelUpdateJson.put("action_taken_by", userJson);
		approvalLevelUpdateJson.put("action_taken_on", time);
		approvalLevelUpdateJson.put("comments", comments);
		approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));

		HashMap transientObj = new HashMap();
		transientObj = mlaModuleHandler.getTransientObjectForApprovalLevelInternalOperation(transientObj, apiRequest, EntityOperation.UPDATE);
		APIRequest updateReq = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, transientObj,false,false);

		// User audit entries are written only for external calls and only when the level update
		// succeeded.
		if(SDPAPIUtil.isAPICallSuccessfull(updateReq)) {
			if (!apiRequest.isInternalCall()) {
				JSONObject userAudit = new JSONObject();
				userAudit.put("action", apiRequest.convenienceOperationName);
				userAudit.put("module", module);
				userAudit.put("module_id", moduleId);
				userAudit.put("sub_module", "approval_level");
				userAudit.put("sub_module_id", levelId);
				UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
			}

			logger.log(Level.INFO, "update approval level action for approvallevel id : {0}",approvalLevel.getLong("id"));
		} else {
			logger.log(Level.INFO,"update approval level action failed, Response : {0}", updateReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
		}
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		// The history row is built regardless of the update's outcome and is written by the
		// caller.
		Row historyRow = new Row("ApprovalHistory");
		historyRow.set("ACTION_DATE", time);
		historyRow.set("APPROVAL_LEVEL_ID", levelId);
		historyRow.set("APPROVEDBY", userId);
		historyRow.set("COMMENTS", comments);
		historyRow.set("STATUSID", statusId);
		dObj.addRow(historyRow);
		JSONArray approvalArray = approvalLevel.getJSONArray("approvals");
		// Deleted approvals leave null entries in the array, so only non-deleted ids reach the
		// reminder lookup.
		Long[] approvalIds = new Long[approvalArray.length()];
		for (int i = 0; i < approvalArray.length(); i++) {
			JSONObject approval = approvalArray.getJSONObject(i);
			if(!approval.getBoolean("deleted")) {
				approvalIds[i] = approval.getLong("id");
			}
		}
		DataObject reminderDO=  MultiLevelApprovalUtil.getInstance().getApprANDClarifRemindersDO(approvalIds);
		// REMINDER_COUNT >= 0 matches every approval reminder row with a non-negative count;
		// clarification reminder rows in the same DataObject are kept.
		reminderDO.deleteRows("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder","REMINDER_COUNT"),0,QueryConstants.GREATER_EQUAL));

		DataObject dObjNext = null;

		if(mlaModuleListener.isAutoTriggerNeededForNextApprovalLevel()) {
			Long nextLevelId = null;
			// The next level is sent automatically only when the module listener asks for it and
			// this level is being approved.
			if(MultiLevelApprovalUtil.approved.equals(statusId)) {
				nextLevelId = MultiLevelApprovalUtil.getInstance().getNextLevelIdAPI(moduleId, module,(Long)apiRequest.getTransientValue("stageid"), apiRequest, levelId);
				if(nextLevelId != null) {
					apiRequest.setTransientValue("nextLevelId", nextLevelId);
					JSONObject notificationContent = mlaModuleHandler.getNotificationJSON(moduleId, ServiceDeskUtil.getInstance().getSystemUser());
					JSONObject notification = new JSONObject();
					notification.put("notification", notificationContent);
					Map<String,List<String>> unresolvedRoles = new HashMap<>();
					Long existingUserId = apiRequest.userId;
					// The nested send runs as the system user; the caller's user id is restored at
					// the end of this block.
					apiRequest.userId = ServiceDeskUtil.getInstance().getSystemUser();
					// For the "change" module, when the handler allows copying, every attachment
					// id of the module record is added to the next level's notification.
					if(mlaModuleHandler.allowCopyAttachmentsFromModule() && module.equals("change")){
						JSONArray attachments = new JSONArray();
						TreeMap<String, HashMap> attchList = mlaModuleHandler.getAllAttachments(moduleId);
						if(attchList !=null){
							for (Map.Entry<String,HashMap> attachmentMap: attchList.entrySet()) {
								JSONObject attachment = new JSONObject();
								attachment.put("id",Long.valueOf(attachmentMap.getKey()));
								attachments.put(attachment);
							}
							notification.getJSONObject("notification").put("attachments", attachments);
						}
					}
					// An empty id list sends to every approval of the next level; its DataObject
					// is returned so the caller writes it in the same transaction.
					dObjNext =doSendForRecommendation(apiRequest, new ArrayList<Long>(), nextLevelId, moduleId, notification, module, unresolvedRoles, mlaModuleListener, mlaModuleHandler);
					// Read by handleApprovalActions or handleApprovalLevelActions after commit to
					// send the next level's notification.
					apiRequest.setTransientValue("postSendForRecommendation", true);
					apiRequest.userId = existingUserId;

				}
			}
		}
		ArrayList<DataObject> addDOs = new ArrayList<DataObject>();
		addDOs.add(dObj);
		addDOs.add(reminderDO);
		addDOs.add(dObjNext);
		return addDOs;
	}

	private ArrayList<DataObject> takeApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId,
			Long userId, String module, JSONObject approvalLevel, JSONArray approvals, Long statusId, Long approvalLevelId, MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener) throws Exception {

		Long time = System.currentTimeMillis();
		String mode = null;
		// The action mode is taken from "approval_mode", falling back to "mode"; it stays null
		// when the input has no "approval" object.
		if (apiRequest!=null && apiRequest.inputData.getInputJSON()!=null && apiRequest.inputData.getInputJSON().isNull("approval")==false ) {
			JSONObject approvalObject = apiRequest.inputData.getInputJSON().getJSONObject("approval");
			if (approvalObject.keySet().contains("approval_mode")) {
				mode = approvalObject.getString("approval_mode");
			}
			else if (approvalObject.has("mode")) {
				mode = approvalObject.getString("mode");
			}
		}
		
		JSONObject approvalUpdateJSON = new JSONObject();
		JSONObject userJson = new JSONObject();
		userJson.put("id", userId);
		approvalUpdateJSON.put("action_by", userJson);
		approvalUpdateJSON.put("comments", comments);
		approvalUpdateJSON.put("action_taken_on", time);		
		approvalUpdateJSON.put("status", new JSONObject().put("id", statusId));	

		String approvalUrl = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels/" + approvalLevelId + "/approvals/" + approvalId;
		SDPAPIUtil.getNavigationInfo(approvalUrl);
		HashMap transientObj = new HashMap();
		// Keyed by module name plus id, e.g. "change42", as in the other internal updates.
		transientObj.put(module+moduleId, new JSONObject().put("id", moduleId));
		if (mode!=null) {
			transientObj.put("mode", mode);
		}
		transientObj = mlaModuleHandler.getTransientObjectForApprovalInternalOperation(transientObj, apiRequest,EntityOperation.UPDATE);
		APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, transientObj,false,false);
		logger.log(Level.INFO, "update approval action for approval id : {0}",approvalId);

		if(SDPAPIUtil.isAPICallSuccessfull(updateRequest)) {
			JSONObject newApprovalJSON = updateRequest.er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.UPDATE).optJSONObject("approval");
			apiRequest.setTransientValue("UPDATED_APPROVAL_OBJECT", newApprovalJSON);
			// Audit logs skip actions taken by the system user; purchase order and purchase
			// request audits are tagged with mode "application".
			if(!ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
				JSONObject userAudit = new JSONObject();
				userAudit.put("action", apiRequest.convenienceOperationName);
				userAudit.put("module", module);
				userAudit.put("module_id", moduleId);
				userAudit.put("sub_module", "approval");
				userAudit.put("sub_module_id", approvalId);
				if(module.equals("purchase_order") || module.equals("purchase_request")) {
					userAudit.put("mode", "application");
				}
				UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
			}
		} else {
			logger.log(Level.INFO,"update approval action , Failed : {0}", updateRequest.result.er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.UPDATE).optJSONObject("response_status"));
		}
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		DataObject reminderDO=  MultiLevelApprovalUtil.getInstance().getApprANDClarifRemindersDO(new Long [] {approvalId});
		// All reminder rows of this approval are removed once it is acted on.
		reminderDO.deleteRows("ApprovalReminder", new Criteria(Column.getColumn("ApprovalReminder","REMINDER_COUNT"),0,QueryConstants.GREATER_EQUAL));
		Row historyRow = new Row("ApprovalHistory");
		historyRow.set("ACTION_DATE", time);
		historyRow.set("APPROVALID", approvalId);
		historyRow.set("APPROVAL_LEVEL_ID", approvalLevelId);
		historyRow.set("APPROVEDBY", userId);
		historyRow.set("COMMENTS", comments);
		historyRow.set("STATUSID", statusId);
		if(mode!=null) {
			historyRow.set("ACTION_MODE", mode);
		}
		dObj.addRow(historyRow);
		// The list ends up as reminder DataObject then history DataObject; handleApprovalActions
		// writes both inside the transaction.
		ArrayList<DataObject> addDOs=new ArrayList<DataObject>();
		addDOs.add(reminderDO);
		// "postApprovalActionTaken" = "false" makes handleAutoApprovalLevelAction defer the level
		// post-hook until after commit, and "from" marks any move back to Pending as coming from
		// an approval action.
		apiRequest.setTransientValue("postApprovalActionTaken","false");
		apiRequest.setTransientValue("from","APPROVAL_ACTION");

		// Any level approval or rejection this triggers is written immediately inside the current
		// transaction.
		handleAutoApprovalLevelAction(apiRequest, comments, approvalId, moduleId, userId, module, approvalLevel, approvals, statusId, approvalLevelId);

		addDOs.add(dObj);    
		return addDOs;
	}


	public void handleAutoApprovalLevelAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, JSONArray approvals, Long statusId, Long approvalLevelId) throws Exception {
		MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
		MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
		String configuredRule = approvalLevel.getJSONObject("rule").getString("value");
		// A numeric rule from 0 to 100 is the required percentage; anything else, such as "all",
		// gives -1, so the percentage test passes for any computed value of at least -1.
		int percentage_rule = -1;
		if(StringUtil.isNumeric(configuredRule)){
			percentage_rule = Integer.parseInt(configuredRule);
			if(percentage_rule<0 || percentage_rule>100)
				percentage_rule = -1;
		}

		ArrayList<DataObject> DObjs = new ArrayList<>();
		// Reset so only this evaluation can set it; the flag tells handleApprovalActions to fire
		// the deferred level post-hook.
		apiRequest.setTransientValue("postApprovalLevelAction",false);
		boolean hasApprovedORRejected=false;
		
		Long updated_status = null;
		ApprovalLevelBean approvalLevelBean = (ApprovalLevelBean)approvalLevel; 
		Long current_status = approvalLevelBean.getStatus();

		// Change, release and custom modules derive the level status from all approvals with
		// getCalculatedApprovalLevelStatus and may approve or deny; other modules only
		// auto-approve, by percentage plus the handler's criteria.
		if(!module.equals("change") && !module.equals("release") && !SDModuleUtil.getModuleDetails(module).isCustomModule()) {

			float approvedPercent = MultiLevelApprovalUtil.getInstance().getApprovedPercent(approvals, statusId, approvalId);

			if(approvedPercent >= percentage_rule && mlaModuleHandler.autoApproveLevelCriteria(apiRequest,"approve",approvalLevelId, userId, moduleId, module, statusId, approvalLevel,configuredRule)){

				updated_status= MultiLevelApprovalUtil.approved;
				Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
				String levelautoaprvmsg = mlaModuleListener.getLevelAutoApproveMsg(apiRequest); 
				mlaModuleListener.preApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName, comments, userId, moduleId, module, updated_status);
				// The automatic level action is taken by the system user, with the module
				// listener's auto-approve message as its comment.
				DObjs =takeApprovalLevelAction(apiRequest,levelautoaprvmsg, approvalLevelId, systemUser,approvalLevel,moduleId, module,updated_status);
				apiRequest.setTransientValue("postApprovalLevelAction",true);
				hasApprovedORRejected = true;	

			}
		}
		else {
			// With an approval id, that approval's status in the level bean is set in memory to
			// the new status, so the calculation counts this action before the stored data
			// changes.
			if(approvalId != null) {
				JSONArray approvals1 = approvalLevelBean.optJSONArray("approvals");

				int approvals_ize = approvals.length();
				for(int i = 0 ; i < approvals_ize ; i++) {
					JSONObject approval = approvals1.getJSONObject(i);
					if(approvalId.equals(approval.getLong("id"))) {
						JSONObject status = approval.getJSONObject("status");
						status.put("id", statusId);
						break;
					}
				}
			}
			else {
				// Without an approval id the level is reloaded, as after a deletion or rule
				// change.
				approvalLevel = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelId,apiRequest);
			}
			updated_status = getCalculatedApprovalLevelStatus(approvalLevelId,(EntityBeanObject)approvalLevel);
			
			// Only a change to approved or denied acts on the level; Pending is handled below.
			if((!current_status.equals(updated_status)) && (updated_status.equals(MultiLevelApprovalUtil.approved) || updated_status.equals(MultiLevelApprovalUtil.denied))){
				Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
				String levelautoaction_msg = updated_status.equals(MultiLevelApprovalUtil.approved) ? mlaModuleListener.getLevelAutoApproveMsg(apiRequest) : mlaModuleListener.getLevelAutoRejectMsg(apiRequest); 
				mlaModuleListener.preApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName, comments, userId, moduleId, module, updated_status);
				DObjs =takeApprovalLevelAction(apiRequest,levelautoaction_msg, approvalLevelId, systemUser,approvalLevel,moduleId, module,updated_status);
				apiRequest.setTransientValue("postApprovalLevelAction",true);
				hasApprovedORRejected = true;
			}
		}
		// DataObjects from the level action are written here at once rather than returned.
		if(hasApprovedORRejected) {
			Iterator<DataObject> itr = DObjs.iterator();
			while(itr.hasNext()) {
				DataObject dObj= itr.next();
				if(dObj != null) {
					ResourcesUtil.getInstance().update(dObj);
				}
			}
			boolean isPostApprovalLevelAction = (boolean)apiRequest.getTransientValue("postApprovalLevelAction");
			// A missing value counts as taken, so calls from afterDBEvent fire the level post-hook
			// now; only takeApprovalAction's "false" defers it to handleApprovalActions.
			boolean isPostApprovalActionTaken = !"false".equals(apiRequest.getTransientValue("postApprovalActionTaken"));
			if(isPostApprovalLevelAction && isPostApprovalActionTaken){
				apiRequest.setTransientValue("postApprovalLevelAction", false);
				mlaModuleListener.postApprovalLevelAction(apiRequest, apiRequest.convenienceOperationName, comments, userId, moduleId, module, statusId);
			}
		}
		else if(updated_status!= null && !current_status.equals(updated_status) && updated_status.equals(MultiLevelApprovalUtil.pending)) {
			HashMap <String,String> transObj = new HashMap<String, String>();
			if(apiRequest.getTransientValue("from") != null) {
				transObj.put("from", (String)apiRequest.getTransientValue("from"));
			}
			MultiLevelApprovalUtil.getInstance().changeLevelStatusToPending(module,moduleId,approvalLevelId,null, transObj);
		}
	}


	private DataObject resetLevelStatus(APIRequest apiRequest, String module, Long moduleId) throws Exception {
		// "stageid" holds a bracketed list, e.g. "[11, 12]"; the brackets are stripped and the
		// text is split on commas with optional spaces into {11, 12}. When it is null the lookup
		// gets a null stage array.
		String stageId = (String)apiRequest.getTransientValue("stageid");
		Long currentTime = System.currentTimeMillis();
		Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
		SDResourceBundle bnd = new SDResourceBundle(systemUser);
		String levelComment = bnd.getString("api.mla.common.level.reset.msg");
		String approvalComment = bnd.getString("api.mla.common.approval.reset.msg");
		// Every approval and level is reset to to-be-sent, as the system user, with the reset
		// messages from the system user's resource bundle as comments.
		Long statusId = MultiLevelApprovalUtil.to_be_sent;
		Long stageIdsArray[] = null;
		if(stageId != null) {
			List<String> stageIds = Arrays.asList(stageId.substring(1, stageId.length()-1).split("\\s*,\\s*"));
			stageIdsArray = new Long[stageIds.size()];
			for(int i=0; i<stageIds.size(); i++) {
				stageIdsArray[i] = Long.parseLong(stageIds.get(i));
			}
		} 

		DataObject dObj = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsReminderDO((MultiLevelApprovalUtil.getInstance().getLevelIdsDerivedColumn(moduleId, module, stageIdsArray,null)),true,true);
		JSONObject userJson = new JSONObject();
		userJson.put("id", systemUser);

		JSONObject approvalUpdateJSON = new JSONObject();
		approvalUpdateJSON.put("action_by", userJson);
		approvalUpdateJSON.put("comments", approvalComment);
		// action_taken_on is set to "" so the earlier action time is blanked.
		approvalUpdateJSON.put("action_taken_on", "");
		approvalUpdateJSON.put("status", new JSONObject().put("id", statusId));

		ArrayList<Long> levelIds = new ArrayList<Long>();
		// For each level, all its approvals are bulk-updated through the API and one level history
		// row is added.
		Iterator<Row> levelIter = dObj.getRows("ApprovalLevel");
		while(levelIter.hasNext()) {
			Row row = levelIter.next();
			Long levelId = (Long)row.get("id");
			levelIds.add(levelId);
			String approvalUrl = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels" + "/" + levelId + "/approvals";
			ArrayList<Long> approvalIds = new ArrayList<Long>();
			Iterator<Row> iter = dObj.getRows("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL));
			while(iter.hasNext()) {
				approvalIds.add((Long)iter.next().get("APPROVALID"));
			}
			Long [] idsArray = new Long[approvalIds.size()];	
			SDPAPIUtil.invokeBulkUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module),  approvalIds.toArray(idsArray), approvalUrl, approvalUpdateJSON, systemUser, true, true, false, false, null, false, false);

			Row historyRow = new Row("ApprovalHistory");
			historyRow.set("ACTION_DATE", currentTime);
			historyRow.set("APPROVAL_LEVEL_ID", levelId);
			historyRow.set("APPROVEDBY", systemUser);
			historyRow.set("COMMENTS", levelComment);
			historyRow.set("STATUSID", statusId);
			dObj.addRow(historyRow);
		}

		String url = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels" ;
		JSONObject approvalLevelUpdateJson = new JSONObject();
		approvalLevelUpdateJson.put("action_taken_by", userJson);
		approvalLevelUpdateJson.put("action_taken_on", currentTime);
		approvalLevelUpdateJson.put("comments", levelComment);
		approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));		
		Long [] idsArray = new Long[levelIds.size()];	
		// All levels are reset in one bulk call after their approvals.
		SDPAPIUtil.invokeBulkUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelIds.toArray(idsArray), url, approvalLevelUpdateJson, systemUser, true, true, false, false, null, false, false);

		// One history row is added per approval with the approval reset comment.
		Iterator<Row> approvalIter = dObj.getRows("ApprovalDetails");
		while(approvalIter.hasNext()) {
			Row row = approvalIter.next();
			Row historyRow = new Row("ApprovalHistory");
			historyRow.set("ACTION_DATE", currentTime);
			historyRow.set("APPROVAL_LEVEL_ID", (Long)row.get("approval_level_id"));
			historyRow.set("APPROVALID", (Long)row.get("APPROVALID"));
			historyRow.set("APPROVEDBY", systemUser);
			historyRow.set("COMMENTS", approvalComment);
			historyRow.set("STATUSID", statusId);
			dObj.addRow(historyRow);
		}
		// idsArray now holds the reset level ids, kept for the post-reset hook.
		apiRequest.setTransientValue("RESET_LEVEL_IDS", idsArray);
		// Clarifications for the reset levels are deleted directly rather than through the
		// returned DataObject.
		MultiLevelApprovalUtil.getInstance().deleteApprovalClarifications(levelIds);
		return dObj;
	}
	
	private Map<String, List<String>> resolveOrgRolesToApprovers(APIRequest apiRequest, List<Long> approvalIds,
			Long levelId, String module, Long moduleId, JSONObject levelJSON, MLAModuleListener mlaModuleListener) throws Exception {

		// Unselected approvals that have both an approver and an org role become already-resolved
		// candidates; selected org-role approvals with no approver are queued for resolution.
		JSONArray approvalsArray = levelJSON.getJSONArray("approvals");
		ArrayList<Long> orgRoleIds = new ArrayList<>();
		ArrayList<Long> alreadyResolvedRoles=new ArrayList<>();
		Map<Long,JSONObject> orgRoleApprovalsMap = new HashMap<Long,JSONObject>();
		int approvalsLength = approvalsArray.length();
		for (int i = 0; i < approvalsLength; i++) {
			JSONObject approval = approvalsArray.getJSONObject(i);
			Long approvalId = approval.getLong("id");
			Object approver= approval.get("approver");
			if(!(approvalIds.isEmpty() || approvalIds.contains(approvalId)) || !(approval.get("org_role") instanceof JSONObject)) {
				if((approver instanceof JSONObject) && (approval.get("org_role") instanceof JSONObject)) {
					alreadyResolvedRoles.add(approval.getJSONObject("org_role").getLong("id"));
				}
				continue;
			}
			if(approval.optJSONObject("approver")==null){
				orgRoleIds.add(approval.getJSONObject("org_role").getLong("id"));
				// Keyed by role id, so when two approvals share a role the map keeps the later
				// one.
				orgRoleApprovalsMap.put(approval.getJSONObject("org_role").getLong("id"), approval);
			}

		}
		List<String> unresolvedRoles = new ArrayList<>();
		List<String> rolesAlreadyResolved = new ArrayList<>();
		ArrayList<Long> allApprovalRoleIds = new ArrayList<>();
		allApprovalRoleIds.addAll(orgRoleIds);
		allApprovalRoleIds.addAll(alreadyResolvedRoles);
		// Nothing is looked up when no approval involves an org role; both returned lists are then
		// empty.
		if(allApprovalRoleIds.size() > 0) {
			Map<Long, String> orgRoleIdVsNameMap = RoleUtils.getInstance().getAllRoleIDVsNameMap();
			ApprovalValidator aapprovalValidator= ( ApprovalValidator) EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("approval"));
			// The validator maps role ids to user ids using the module listener's user and queue
			// context for this record.
			Map<Long, Long> roleVsUser = aapprovalValidator.getUserIdforOrgRole(allApprovalRoleIds, mlaModuleListener.getUserIdForOrgRoles(apiRequest, module, moduleId, levelJSON), mlaModuleListener.getQueueIdForOrgRoles(apiRequest, module, moduleId));
			// Already-resolved roles are reported by name only if they still resolve to a user.
			for(Long orgRoleId : alreadyResolvedRoles) {
				if(roleVsUser.containsKey(orgRoleId)) {
					rolesAlreadyResolved.add(orgRoleIdVsNameMap.get(orgRoleId));
				}
			}	
			// Reused to hold update payloads: each is the original approval JSON with the resolved
			// approver id and email added.
			approvalsArray = new JSONArray();
			for(Long orgRoleId: orgRoleIds) {  
				if(roleVsUser.containsKey(orgRoleId)) {
					JSONObject approvalJson = orgRoleApprovalsMap.get(orgRoleId);
					JSONObject approverJson = new JSONObject();
					Long approverId = roleVsUser.get(orgRoleId);
					approverJson.put("id", approverId);
					approvalJson.put("approver", approverJson);
					approvalJson.put("email", ServiceDeskUtil.getInstance().getUserEMailID(approverId));
					approvalsArray.put(approvalJson);
				}else {
					unresolvedRoles.add(orgRoleIdVsNameMap.get(orgRoleId));
				}

			}
			if(!approvalsArray.isEmpty()) {
				for(int index = 0; index < approvalsArray.length(); index++) {
					JSONObject approvalUpdateJSON =  (JSONObject)approvalsArray.get(index);
					Long approvalId = approvalUpdateJSON.getLong("id");
					String approvalsUrl = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels" + "/" + levelId +"/approvals/"+approvalId;
					
					HashMap transientObj = new HashMap();
					MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
					transientObj.put(module+moduleId, new JSONObject().put("id", moduleId));
					transientObj = mlaModuleHandler.getTransientObjectForApprovalInternalOperation(transientObj, apiRequest,EntityOperation.UPDATE);
					// Each resolved approval is updated separately as the request user; a failure
					// is logged and the loop continues.
					APIRequest updateReq = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalsUrl, approvalUpdateJSON, apiRequest.userId, true, true, false, false, transientObj,false,false);
					
					if(SDPAPIUtil.isAPICallSuccessfull(updateReq)) {
						logger.log(Level.INFO, "update resolve for orgroles to approvers for approvalID : {0}",approvalId);
					} else {
						logger.log(Level.INFO,"update resolve for orgroles to approvers failed, Response : {0}", updateReq.result.er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.UPDATE).optJSONObject("response_status"));
					}
				}
				String url = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels" + "/" + levelId;
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
				// The level is re-read and its approvals replace those in levelJSON, which the
				// caller uses to send mail, so new approvers are included.
				JSONObject updatedLevelJSON = SDPAPIUtil.getJSONObjectForEntity("approval_level", levelId, com.calvodex.sdpod.v3api.EntityOperation.GET, null, navInfo, true,null);
				levelJSON.put("approvals", updatedLevelJSON.getJSONArray("approvals"));
				
			}
			// Unresolved role names are sent to the module listener together with the level name.
			if(!unresolvedRoles.isEmpty()) {
				mlaModuleListener.notifyUsersWhenOrgRoleNotResolved(moduleId, levelJSON.getString("name"), unresolvedRoles);
			}
		}
		Map<String, List<String>> roles = new HashMap<>();
		roles.put("unresolved", unresolvedRoles);
		roles.put("already_resolved", rolesAlreadyResolved);
		// The possibly updated level is also stored as the "levelJSON" transient value.
		apiRequest.setTransientValue("levelJSON", levelJSON);
		return roles;
	}
	
	public APIResult getNotificationContent(APIRequest apiRequest) throws Exception{
		// The module comes from the "approval_module" transient value, and the record id from the
		// grandparent of the navigation path.
		String module = apiRequest.getTransientValue("approval_module").toString();
		MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
		EntityMessages em = new EntityMessages();
		Long parentEntityId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
		Long userId = apiRequest.userId;
		try {
			JSONObject notificationContent = mlaModuleHandler.getNotificationJSON(parentEntityId,userId);
			er.setData(notificationContent);
		}catch (Exception e) {
			em.addFailure(e);
		}
		finally {
			er.addMessages(em);
		}
		return new APIResult(er);
		
	}
	
	
	public Long getCalculatedApprovalLevelStatus (Long approvalLevelId, EntityBeanObject levelBean ) throws Exception{
		
		// A null bean yields null, not the current status.
		if(levelBean == null)
			return null;
		
		ApprovalLevelBean approvalLevelBean = (ApprovalLevelBean)levelBean;
		Long current_status = approvalLevelBean.getStatus();
		JSONArray approvals = approvalLevelBean.optJSONArray("approvals");


		int approvals_ize = approvals.length();
		float approvedCount =0;
		float rejectedCount =0;
		float pendingCount =0;
		float pendingClarificationCount =0;
		float toBeSentCount =0;
		// Only non-deleted approvals are counted, one counter per status; other status ids are
		// ignored.
		for(int i = 0 ; i < approvals_ize ; i++) {
			JSONObject approval = approvals.getJSONObject(i);
			if(!approval.getBoolean("deleted")) {
				Long approval_status = approval.getJSONObject("status").getLong("id");

				if(approval_status.equals(MultiLevelApprovalUtil.approved)) {
					approvedCount++;
				}
				else if(approval_status.equals(MultiLevelApprovalUtil.denied)) {
					rejectedCount++;
				}
				else if(approval_status.equals(MultiLevelApprovalUtil.pending)) {
					pendingCount++;
				}
				else if(approval_status.equals(MultiLevelApprovalUtil.pending_clarification)) {
					pendingClarificationCount++;
				}
				else if(approval_status.equals(MultiLevelApprovalUtil.to_be_sent)) {
					toBeSentCount++;
				}
			}
		}

		// To-be-sent approvals are left out of the active count; when nothing is active, e.g. only
		// to-be-sent approvals, the current status is returned unchanged.
		float activeCount = approvedCount + rejectedCount + pendingCount + pendingClarificationCount;
		Long updated_status = null;

		Long final_status = current_status;

		if(activeCount != 0) { // If no active approvals exist, we don't need to calculate Status


			Long approved = MultiLevelApprovalUtil.approved;
			Long rejected = MultiLevelApprovalUtil.denied;
			Long pending = MultiLevelApprovalUtil.pending;
			Long pending_clarification= MultiLevelApprovalUtil.pending_clarification;
			Long to_be_sent= MultiLevelApprovalUtil.to_be_sent;	
			String rule			   = approvalLevelBean.getJSONObject("rule").getString("value");

			// To-be-sent approvals join the active count, so a level is approved only when every
			// non-deleted approval is. Example: 3 approved and 1 to-be-sent gives active 4 against
			// 3 approved, so to_be_sent; any rejection wins first.
			if("all".equals(rule) || "everyone_approves".equals(rule)) {

				activeCount += toBeSentCount; 

				if(rejectedCount > 0) {
					updated_status = rejected;
				}
				else if(pendingClarificationCount > 0) {
					updated_status = pending_clarification;
				}
				else if(pendingCount > 0) {
					updated_status = pending;
				}
				else if(activeCount == approvedCount){
					updated_status = approved;
				}
				else {
					updated_status = to_be_sent;
				}
			}
			else if("anyone".equals(rule) || "anyone_approves".equals(rule)) {

				// Here to-be-sent approvals count so a level is rejected only when every approval
				// rejects. Example: 2 rejected and 1 to-be-sent gives active 3 against 2, so
				// to_be_sent; 2 rejected alone gives rejected.
				activeCount += toBeSentCount;


				if(approvedCount > 0) {
					updated_status = approved;
				}
				else if(pendingClarificationCount > 0) {
					updated_status = pending_clarification;
				}
				else if(pendingCount > 0) {
					updated_status = pending;
				}
				else if(activeCount == rejectedCount) {
					updated_status = rejected;
				}
				else {
					updated_status = to_be_sent;
				}
			}			
			else if("first_response".equals(rule) || "first_response_action".equals(rule)) {	

				// One approval approves the level whatever order the responses came in, and
				// approval is checked before rejection; to-be-sent approvals are not counted.
				if(approvedCount > 0) {
					updated_status = approved;
				}
				else if(rejectedCount > 0) {
					updated_status = rejected;
				}
				else if(pendingClarificationCount > 0) {
					updated_status = pending_clarification;
				}
				else if(pendingCount > 0) {
					updated_status = pending;
				}
				else {
					updated_status = to_be_sent;
				}
			}
			else if("majority".equals(rule)) {

				// Needs strictly more than half approved. Example: 2 approved and 1 rejected gives
				// 66.7 > 50, approved; 1 approved and 1 rejected gives 50, not above, and
				// (1+0+0)/2*100 = 50 <= 50, so rejected.
				final int percentage_rule = 50;

				if((approvedCount/activeCount)*100 > percentage_rule) {
					updated_status = approved;
				}
				else if((rejectedCount > 0) && (((approvedCount + pendingCount + pendingClarificationCount)/activeCount)*100 <= percentage_rule)){
					updated_status = rejected;
				}
				else if(pendingClarificationCount > 0) {
					updated_status = pending_clarification;
				}
				else if(pendingCount > 0) {
					updated_status = pending;
				}
				else {
					updated_status = to_be_sent;
				}
			}
			else if(StringUtil.isNumeric(rule)) {

				// An out-of-range rule becomes -1, and since the ratio is never negative with
				// active above 0, such a level is approved. Example with rule 60: 3 approved and 2
				// pending give 60 >= 60, approved; 1 approved, 2 rejected and 1 pending give 25,
				// and (1+1)/4*100 = 50 < 60, so rejected.
				int percentage_rule = Integer.parseInt(rule);
				if(percentage_rule<0 || percentage_rule>100)
					percentage_rule=-1;

				if((approvedCount/activeCount)*100 >= percentage_rule) { 
					updated_status = approved;
				}
				else if((rejectedCount > 0) && (((approvedCount + pendingCount + pendingClarificationCount)/activeCount)*100 < percentage_rule)){
					updated_status = rejected;
				}
				else if(pendingClarificationCount > 0) {
					updated_status = pending_clarification;
				}
				else if(pendingCount > 0) {
					updated_status = pending;
				}
				else {
					updated_status = to_be_sent;
				}
			}
			// A rule matching none of the branches leaves updated_status null, so the current
			// status is kept.
			final_status =  updated_status!=null ? updated_status : current_status;
		}
		return final_status;
	}	

}
