/*
 * Validates approval clarifications and their replies, which are comments tied to one level of a
 * multi-level approval. validateAndPreProcess sends the convenience actions mark_as_resolved,
 * mark_as_pending and get_approvers_having_clarifications to their own checks, and everything else
 * to the comment validator. validate then checks that the level is current and that statuses allow
 * the change, and enforces content, user and count limits before the module-specific
 * MLAModuleValidator has the last word. The approval, level and module identifiers come from
 * transient values on the APIRequest.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.ApprovalClarificationUtil;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalClarificationValidator extends CommentValidator {

	public ApprovalClarificationValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		String convenienceOperation = apiRequest.convenienceOperationName;
		// For reply paths the request's navigation moves to the grandparent. The original is saved
		// first because setParentCommentBean needs it to find the clarification being replied to.
		if(apiRequest != null && apiRequest.reqPath.endsWith("replies")) {
			apiRequest.setTransientValue("original_navigation_info", apiRequest.navigationInfo);
			apiRequest.navigationInfo = apiRequest.navigationInfo.getGrandParentInfo(); 
		}
		// These actions skip the inherited comment preprocessing entirely.
		if(convenienceOperation != null && (convenienceOperation.equals("mark_as_resolved") || convenienceOperation.equals("mark_as_pending") || convenienceOperation.equals("get_approvers_having_clarifications"))) {
			validateApprovalClarificationActions(apiRequest.entityId, apiRequest, convenienceOperation);
		}
		else {
			super.validateAndPreProcess(oldBean, newBean);
		}
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		boolean isValidated = super.validate(diff, currentBean, apiRequest);
		if (!isValidated) {
			return isValidated;
		}
		// Requests whose policy skips basic validation pass after the inherited checks alone, with
		// no status or limit checks.
		if (apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
		Long apporvalLevelId = (Long) apiRequest.getTransientValue("level_id");
		Long apporvalId = (Long) apiRequest.getTransientValue("approval_id");
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		String module = (String) apiRequest.getTransientValue("approval_module");
		JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest,
				apporvalId);
		JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");
		// Only the level that is current for the module record may take clarifications; any other
		// level fails with code 4301.
		boolean isCurrentLevel =  MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest, moduleId, levelJSON.getLong("id"), module);
		if (!isCurrentLevel) {
			throw new SDPAPIException("api.approval.clarification.current.level.notmatched",
					4301, "approval_level");
		}

		Long levelStatus = levelJSON.getJSONObject("status").getLong("id");
		Long approvalStatus = approvalJSON.getJSONObject("status").getLong("id");
		MLAModuleValidator mlaModuleValidator = MultiLevelApprovalUtil.getInstance().getMlaModuleValidator(module);

		// Adding or editing requires both the level and the approval to be pending or pending
		// clarification.
		if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
			ArrayList<Long> allowedStatus = new ArrayList<>();
			allowedStatus.add(MultiLevelApprovalUtil.pending_clarification);
			allowedStatus.add(MultiLevelApprovalUtil.pending);
			validateApprovalORLevelStatus(levelStatus, allowedStatus);
			validateApprovalORLevelStatus(approvalStatus, allowedStatus);
			// Content is required on every add and update. A diff without content fails, and so
			// does content that is blank after trimming, such as three spaces.
			if ((diff != null && !diff.containsKey("content")) || currentBean.getString("content").trim().equals("")) {
				throw new SDPAPIException(4012, "content");
			}
			if (apiRequest.operation == EntityOperation.ADD) {
				int max_allowed_count = MLAModuleValidator.getInstance().getMaxAllowedApprovalClarification();
				int clarification_and_reply_count = MultiLevelApprovalUtil.getInstance()
						.getClarificationsAndRepliesCountForLevel(module, moduleId, apporvalLevelId, apiRequest);
				// Clarifications and replies share one limit per level; with a limit of 5 and a
				// count of 5, the next add fails.
				if (clarification_and_reply_count >= max_allowed_count) {
					throw new SDPAPIException("api.max.approval.clarification.error", Integer.valueOf(max_allowed_count),
							4301, "approval_clarification");
				}
				if ((apiRequest != null && apiRequest.reqPath.endsWith("replies")) || (apiRequest.convenienceOperationName!=null && apiRequest.convenienceOperationName.equals("reply"))) {
					Long clarificationId = MultiLevelApprovalUtil.getInstance().getClarificationId(apiRequest);
					// The reply count comes from the stored parent comment bean when one is
					// present, otherwise from a lookup by clarification id.
					int reply_count = apiRequest.getTransientValue("parentCommentBean") != null ? ((CommentBean)apiRequest.getTransientValue("parentCommentBean")).optInt("reply_count") : MultiLevelApprovalUtil.getInstance().getReplyCount(clarificationId, apiRequest);
					// The first reply, with a count of 0, is allowed only while both the level and
					// the approval are in pending clarification status.
					if (reply_count == 0 && (!levelStatus.equals(MultiLevelApprovalUtil.pending_clarification)
							|| !approvalStatus.equals(MultiLevelApprovalUtil.pending_clarification))) {
						throw new SDPAPIException("api.approval.claification.action.approval.status.error",
								4301);
					}
					int max_allowed_replies = MLAModuleValidator.getInstance().getMaxAllowedClarificationReplies();
					if (reply_count >= max_allowed_replies) {
						throw new SDPAPIException("api.max.approval.clarification.reply.error",
								Integer.valueOf(max_allowed_replies), 4301, "approval_clarification");
					}
				} else {

					// A new clarification must name at least one user, none of them rejected by
					// the module validator, and no more users than the module's limit; with a
					// limit of 3, four users fail.
					JSONArray users = currentBean.optJSONArray("users");
					if (users == null || users.length() == 0) {
						throw new SDPAPIException(4012, "users");
					}
					ArrayList<Long> not_allowed_users = mlaModuleValidator.getNotAllowedUsers(users, apiRequest);

					if (not_allowed_users != null && not_allowed_users.size() >= 1) {
						throw new SDPAPIException("api.approval.clarification.users.error", not_allowed_users.toString(),
								4301, "users");
					}

					int maxAllowedUsers = mlaModuleValidator.getMaxAllowedUsersForClarification();

					if (users.length() > maxAllowedUsers) {
						throw new SDPAPIException("api.approval.clarification.users.length.error", Integer.valueOf(maxAllowedUsers),4301, "users");
					}
				}

			} else if (apiRequest.operation == EntityOperation.UPDATE) {
				// A clarification can be edited only before it has replies, and a reply can be
				// edited only if it is the current reply of its clarification.
				if (ApprovalClarificationUtil.getInstance().isClarification(apiRequest.entityId)) {
					int reply_count = apiRequest.authInfo.oldBean.optInt("reply_count");
					if (reply_count > 0) {
						throw new SDPAPIException("api.approval.clarification.update.error", 4301);
					}
				} else if (!isCurrentReply(apiRequest)) {
					throw new SDPAPIException("api.approval.clarification.reply.current.reply.notmatched",
							4301);
				}
				// An update may never change is_resolved, approval or users.
				if ( diff.containsKey("is_resolved") || diff.containsKey("approval") || diff.containsKey("users")) {
					throw new SDPAPIException("api.approval.clarification.update.field.error", "is_resolved ,approval and users", 4301, "approval_clarification");
				}
			}
		}
		// Runs for every operation that gets this far, including operations other than add and
		// update.
		mlaModuleValidator.validateApprovalClarification(diff, currentBean, apiRequest);
		return true;

	}

	/**
	 * For the resolve and pending actions, the entity must be a clarification, its is_resolved
	 * flag must differ from the target state, and its level must be current.
	 * get_approvers_having_clarifications skips these checks and goes straight to the module
	 * validator.
	 */
	private void validateApprovalClarificationActions(Long entityId, APIRequest apiRequest, String convenienceOperation)
			throws Exception {
		if (convenienceOperation.equals("mark_as_resolved") || convenienceOperation.equals("mark_as_pending")) {
			Long apporvalId = (Long) apiRequest.getTransientValue("approval_id");
			Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
			String module = (String) apiRequest.getTransientValue("approval_module");
			validateIsClarificationParent(entityId, apiRequest);
			EntityBeanObject commentBean = apiRequest.authInfo.oldBean;
			boolean is_resolved = commentBean.getBoolean("is_resolved");
			if (is_resolved && convenienceOperation.equals("mark_as_resolved")) {
				throw new SDPAPIException("api.approval.clarification.resolved", 4301);
			} else if (!is_resolved && convenienceOperation.equals("mark_as_pending")) {
				throw new SDPAPIException("api.approval.clarification.pending", 4301);
			}
			JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest,
					apporvalId);
			JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");
			boolean isCurrentLevel =  MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest, moduleId, levelJSON.getLong("id"), module);
			if (!isCurrentLevel) {
				throw new SDPAPIException("api.approval.clarification.current.level.notmatched",
						4301, "approval_level");
			}

			Long levelStatus = levelJSON.getJSONObject("status").getLong("id");
			Long approvalStatus = approvalJSON.getJSONObject("status").getLong("id");
			// Stores the level JSON on the request for later steps of the action.
			apiRequest.setTransientValue("approval_level", levelJSON);
			// Resolving needs both statuses to be pending clarification, while marking as pending
			// accepts either pending or pending clarification.
			if (convenienceOperation.equals("mark_as_resolved")
					&& (!levelStatus.equals(MultiLevelApprovalUtil.pending_clarification)
							|| !approvalStatus.equals(MultiLevelApprovalUtil.pending_clarification))) {

				throw new SDPAPIException("api.approval.claification.action.approval.status.error",
						4301);
			} else if (convenienceOperation.equals("mark_as_pending")) {
				ArrayList<Long> allowedStatus = new ArrayList<>();
				allowedStatus.add(MultiLevelApprovalUtil.pending_clarification);
				allowedStatus.add(MultiLevelApprovalUtil.pending);
				validateApprovalORLevelStatus(levelStatus, allowedStatus);
				validateApprovalORLevelStatus(approvalStatus, allowedStatus);
			}
		}
		String module = (String) apiRequest.getTransientValue("approval_module");
		MLAModuleValidator mlaModuleValidator = MultiLevelApprovalUtil.getInstance().getMlaModuleValidator(module);
		mlaModuleValidator.validateApprovalClarificationActions(entityId, apiRequest, convenienceOperation);
	}
	
	/**
	 * Ignores the given parentId and takes the parent from the navigation saved in
	 * validateAndPreProcess, because the live navigation now points to the grandparent. It relies
	 * on that saved navigation being present.
	 */
	@Override
	protected void setParentCommentBean(APIRequest apiRequest, Long parentId, Entity entity) throws Exception {
		NavigationInfo originalNavigationInfo = (NavigationInfo) apiRequest.getTransientValue("original_navigation_info");
		Long parentClarificationId = originalNavigationInfo.getParentId();
		super.setParentCommentBean(apiRequest, parentClarificationId, entity);
	}

	private void validateIsClarificationParent(Long entityId, APIRequest apiRequest) throws Exception {
		if (!ApprovalClarificationUtil.getInstance().isClarification(entityId)) {
			throw new SDPAPIException(4001, "id");
		}

	}

	/**
	 * Used for both level and approval statuses, whatever the parameter name says.
	 */
	private void validateApprovalORLevelStatus(Long levelStatus, ArrayList<Long> allowedStatus) throws Exception {
		if (!allowedStatus.contains(levelStatus)) {
			throw new SDPAPIException("api.approval.clarification.approval.level.status.error", 4301);
		}
	}

	/**
	 * Compares this reply with the one the clarification reports as current; a null current reply
	 * never matches.
	 */
	private boolean isCurrentReply(APIRequest apiRequest) throws Exception {
		Long clarificationId = ApprovalClarificationUtil.getInstance().getParentId(apiRequest.entityId);
		Long currentReplyId = MultiLevelApprovalUtil.getInstance().getCurrentReply(clarificationId, apiRequest);
		return apiRequest.entityId.equals(currentReplyId);

	}

}
