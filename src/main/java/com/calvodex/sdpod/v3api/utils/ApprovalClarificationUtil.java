/*
 * Drives the approval clarification workflow: marking a clarification resolved or pending again,
 * moving the approval and its level into or out of the pending-clarification status, and notifying
 * the right person by email. Status changes go through the internal update API, with history rows
 * and optional reminder rows written through data objects. The handler methods read the module,
 * module id, level id and approval id from the request's transient values, so a caller must set
 * "approval_module", "approval_module_id", "level_id" and "approval_id" first. Helpers also page
 * through the approvers who have clarifications, check approver and view permission, and tell a
 * top-level clarification from a reply through the Comments parent id.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalClarificationUtil {

    static private Logger logger = Logger.getLogger(ApprovalClarificationUtil.class.getName());
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static ApprovalClarificationUtil clarificationUtil;

    private ApprovalClarificationUtil() {

    }

    /**
     * Returns the shared instance and creates it only when none exists yet.
     */
    public static ApprovalClarificationUtil getInstance() throws Exception {
        if (clarificationUtil == null) {
            clarificationUtil = new ApprovalClarificationUtil();
        }
        return clarificationUtil;
    }

    /**
     * Order matters here: the listener's pre hook runs, then the clarification is flagged
     * resolved, then the approval is returned to pending only if it has no open clarifications
     * left, then the level is returned to pending only if none of its approvals still wait on
     * clarification, and the post hook runs last. The approval change passes a null request, so
     * changeApprovalStatusToPending records the system user as the actor, not the user who
     * resolved the clarification.
     */
    public void handleMarkAsResolved(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, Long approvalClarificationId, APIRequest apiRequest) throws Exception {

        // get approval Clarification details from APIRequest
        mlaModuleListener.preApprovalClarificationAction(approvalClarificationId, apiRequest);
        // These casts expect the transient values set by the caller; the pre hook runs first and
        // may be what populates them.
        String module = (String) apiRequest.getTransientValue("approval_module");
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        Long approvalLevelId = (Long) apiRequest.getTransientValue("level_id");
        Long approvalId = (Long) apiRequest.getTransientValue("approval_id");

        JSONObject clarificationJSON = new JSONObject();
        clarificationJSON.put("is_resolved", "true");
        // The resolver is the calling user, and the resolved time is the current epoch time in
        // milliseconds.
        clarificationJSON.put("resolved_by", new JSONObject().put("id", apiRequest.userId));
        clarificationJSON.put("resolved_time", System.currentTimeMillis());

        // Builds the nested clarification collection path, for example module id 5, level 7 and
        // approval 9 give "<module path>/5/approval_levels/7/approvals/9/clarifications".
        String approvalUrl = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels/" + approvalLevelId + "/approvals/" + approvalId + "/clarifications";
        APIRequest ar = SDPAPIUtil.invokeUpdateAPI("approval_clarification", approvalClarificationId, approvalUrl, clarificationJSON, apiRequest.userId, true, true, false, false, null, false, false);

        // A failed update is only logged; the status recount below still runs.
        if (SDPAPIUtil.isAPICallSuccessfull(ar)) {
            logger.log(Level.INFO,"update approval clarification is_resolved status to true");
        } else {
            logger.log(Level.INFO,"update for approval clarification is_resolved status to true - failed, Response : {0}",ar.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
        }

        // get count of ongoing clarifications at the level
        int pending_clarifications = MultiLevelApprovalUtil.getInstance().getPendingClarificationCount(module, moduleId, approvalLevelId, approvalId, apiRequest);
        if (pending_clarifications == 0) {
            // change approval status to pending
            logger.log(Level.INFO,"Changing approval status to pending");
            changeApprovalStatusToPending(module, moduleId, approvalLevelId, approvalId, approvalClarificationId, null);
        }

        // Counted per level, so the level returns to pending only when every approval at it is
        // free of open clarifications.
        int clarificationApprovals = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId, apiRequest);
        if (clarificationApprovals == 0) {
            // change Approval Level status to pending
            logger.log(Level.INFO,"Changing approval level status to pending");
            changeApprovalLevelStatus(module, moduleId, approvalLevelId, MultiLevelApprovalUtil.pending, apiRequest);
        }

        mlaModuleListener.postApprovalClarificationAction(approvalClarificationId, apiRequest);
    }

    /**
     * Reopens a clarification: it is flagged unresolved, the approval and level are pushed back to
     * pending clarification, and when the approver is the one reopening it the clarification user
     * is emailed again. Unlike handleMarkAsResolved, nothing is counted; the status change always
     * runs.
     */
    public void handleMarkAsPending(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, Long approvalClarificationId, APIRequest apiRequest) throws Exception {

        // get approval Clarification details from APIRequest
        mlaModuleListener.preApprovalClarificationAction(approvalClarificationId, apiRequest);
        String module = (String) apiRequest.getTransientValue("approval_module");
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        Long approvalLevelId = (Long) apiRequest.getTransientValue("level_id");
        Long approvalId = (Long) apiRequest.getTransientValue("approval_id");

        JSONObject clarificationJSON = new JSONObject();
        clarificationJSON.put("is_resolved", false);
        // Empty strings clear the resolver and resolved time that handleMarkAsResolved set.
        clarificationJSON.put("resolved_by", "");
        clarificationJSON.put("resolved_time", "");

        String approvalUrl = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels/" + approvalLevelId + "/approvals/" + approvalId + "/clarifications";
        APIRequest ar = SDPAPIUtil.invokeUpdateAPI("approval_clarification", approvalClarificationId, approvalUrl, clarificationJSON, apiRequest.userId, true, true, false, false, null, false, false);

        if (SDPAPIUtil.isAPICallSuccessfull(ar)) {
            logger.log(Level.INFO,"update approval clarification is_resolved status to false");
        } else {
            logger.log(Level.INFO,"update for approval clarification is_resolved status to false - failed, Response : {0}",ar.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
        }

        // set approval status to clarification pending
        logger.log(Level.INFO,"Changing approval status to pending clarification");
        // Passes the live request, so the acting user is recorded and the transient "approval" and
        // "approval_level" values are refreshed for the steps below.
        changeApprovalStatusToPendingClarification(module, moduleId, approvalLevelId, approvalId, approvalClarificationId, apiRequest);
        // when the approver marks the clarification as pending, notify the clarification user again
        JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, approvalId);
        JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");
        Long approverId = approvalJSON.getJSONObject("approver").getLong("id");
        // Only a direct match with the approver id triggers the resend; an on-behalf approver
        // reopening it sends nothing.
        if (apiRequest.userId.equals(approverId)) {
            // The bean holds the clarification as it was before this update, so is_resolved is
            // forced to false to make the email describe the reopened state.
            EntityBeanObject bean = apiRequest.authInfo.oldBean;
            bean.put("is_resolved", false);
            notifyApprovalClarification(bean, module, moduleId, "notify-clarification-add", approvalJSON, levelJSON);
        }
        mlaModuleListener.postApprovalClarificationAction(approvalClarificationId, apiRequest);
    }

    /**
     * Lists the distinct approvers who have clarifications on one module record, paged by the
     * caller's start_index and row_count. Clarifications come back sorted by approver name, and
     * each approver is kept only on first sight. Example: approvers A, A, B, C, D with start_index
     * 3 and row_count 2 give distinct positions A=1, B=2, C=3, D=4, so C and D are returned and
     * the loop stops.
     */
    public APIResult getApproversHavingClarifications(MLAModuleHandler mlaModuleHandler, MLAModuleListener mlaModuleListener, Long entityId, APIRequest apiRequest) throws Exception {
        String module = (String) apiRequest.getTransientValue("approval_module");
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");

        JSONObject user_list_info = apiRequest.inputData.getListInfoJSON();
        // The caller's search criteria are forwarded unchanged into the internal list call.
        JSONArray search_criteria = user_list_info.has("search_criteria") ? user_list_info.getJSONArray("search_criteria") : null;

        MultiLevelApprovalUtil.getInstance();
        String url = "/" + "approval_clarifications";

        // prepare the list_info and get all clarifications at the level
        JSONObject list_info = new JSONObject();
        // Distinct approvers are computed from this first page of at most 100 clarifications only.
        list_info.put("row_count", 100); // get max 100 records
        list_info.put("start_index", 1);

        JSONArray fieldsRequired = new JSONArray().put("approval.approver");
        list_info.put("fields_required", fieldsRequired);
        // Sorting by approver name makes the returned page come out in name order without any
        // later sort.
        list_info.put("sort_field", "approval.approver.name"); // sorting by name
        list_info.put("sort_order", "asc");

        if (search_criteria != null) {
            list_info.put("search_criteria", search_criteria);
        }

        JSONObject input = new JSONObject();
        input.put("list_info", list_info);

        JSONObject moduleJson = new JSONObject().put("id", moduleId);
        input.put("entity", new JSONObject().put(module, moduleJson));
        // Asks for the clarifications of the given entity, keyed by module name and record id.
        input.put("for", "entity_clarifications");
        // get the list of clarifications
        APIRequest levelRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, null, url, null, null, true, false, null, null, null, true);

        JSONObject json = levelRequest.result.er.getResultJSON(EntityOperation.GET);
        JSONArray clarifications = json.getJSONArray("approval_clarifications");

        JSONArray approvers = new JSONArray();
        // Holds approver ids already seen; contains compares the Long values with equals.
        ArrayList approverArr = new ArrayList<>();
        // Defaults are 20 rows starting at position 1 when the caller gives no list_info values.
        Long user_given_count = user_list_info.has("row_count") ? user_list_info.getLong("row_count") : 20L;
        Long user_given_start_index = user_list_info.has("start_index") ? user_list_info.getLong("start_index") : 1L;
        int distinctApprCount = 0;
        int addedApprConut = 0;
        // Stops as soon as a full page is collected; a row_count of 0 skips the loop and returns
        // an empty list.
        for (int i = 0; i < clarifications.length() && addedApprConut != user_given_count; i++) {
            JSONObject clarification = clarifications.getJSONObject(i);
            JSONObject approver = clarification.getJSONObject("approval").getJSONObject("approver");
            if (!approverArr.contains(approver.getLong("id"))) {
                distinctApprCount++;
                approverArr.add(approver.getLong("id"));
                // start_index is 1-based over distinct approvers, not over clarifications, so
                // approvers before it are counted but not added.
                if (distinctApprCount >= user_given_start_index && addedApprConut < user_given_count) {
                    approvers.put(approver);
                    addedApprConut++;
                }
            }
        }

        // Copies the page into an array for setData, keeping the name order from the list call.
        JSONObject[] sortedArray = new JSONObject[approvers.length()];
        for (int i = 0; i < approvers.length(); i++) {
            sortedArray[i] = approvers.getJSONObject(i);
        }

        // The response is typed as "approver" entities, so the data is a list of approver objects
        // rather than clarifications.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approver");
        APIResult result = new APIResult(er);
        result.er.setData(sortedArray);
        result = new APIResult(er);
        return result;
    }

    /**
     * Moves an approval, and its level if needed, into pending clarification and optionally
     * schedules a reminder. apiRequest must be non-null because its user id and transient cache
     * are used. History and reminder rows gather in one data object and are written together at
     * the end; the level's own history row is written separately inside changeApprovalLevelStatus.
     */
    public void changeApprovalStatusToPendingClarification(String module, Long moduleId, Long approvalLevelId, Long approvalId, Long clarificationId, APIRequest apiRequest) throws Exception {
        Long time = System.currentTimeMillis();

        Long userId = apiRequest.userId;
        // Collects the rows added below; if neither branch adds one, the final update is still
        // called on it.
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
        Long pending_clarification_statusId = MultiLevelApprovalUtil.pending_clarification;
        // get the approval details
        JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, approvalId);
        JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");
        Long levelStatus = levelJSON.getJSONObject("status").getLong("id");
        Long approvalStatus = approvalJSON.getJSONObject("status").getLong("id");
        // Skipping an approval already in pending clarification avoids a second status update and
        // a duplicate history row when several clarifications are raised on it.
        if (!approvalStatus.equals(pending_clarification_statusId)) {
            // update the approval status
            JSONObject approvalUpdateJSON = new JSONObject();
            JSONObject userJson = new JSONObject();
            userJson.put("id", userId);
            approvalUpdateJSON.put("action_by", userJson);
            approvalUpdateJSON.put("action_taken_on", time);
            // Records the acting user and current time along with the new status.
            approvalUpdateJSON.put("status", new JSONObject().put("id", pending_clarification_statusId));

            String approvalUrl = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels/" + approvalLevelId + "/approvals/" + approvalId;
            SDPAPIUtil.getNavigationInfo(approvalUrl);
            APIRequest updateReq = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module), approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, null, false, false);

            if (SDPAPIUtil.isAPICallSuccessfull(updateReq)) {
                logger.log(Level.INFO,"update approval status to pending clarification for approvalID : {0}", approvalId);
            } else {
                logger.log(Level.INFO,"update approval status to pending clarification failed, Response : {0}",updateReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
            }
            // insert approval history table row
            Row historyRow = MultiLevelApprovalUtil.getInstance().getApprovalHistoryRow(approvalLevelId, approvalId, userId, pending_clarification_statusId, null);
            dObj.addRow(historyRow);

            // update approvalJSON with new status in transient cache
            JSONObject approvalObj = (updateReq.er.getResultJSON(EntityOperation.UPDATE)).getJSONObject("approval");
            apiRequest.setTransientValue("approval", approvalObj);

        }
        // Uses the level status read before the approval update, and skips the level change when
        // it is already pending clarification.
        if (!levelStatus.equals(pending_clarification_statusId)) {

            // change level status to clarification pending
            logger.log(Level.INFO,"Changing approval level status to pending clarification");
            JSONObject updatedLevelJSON = changeApprovalLevelStatus(module, moduleId, approvalLevelId, pending_clarification_statusId, apiRequest);
            // Keeps the transient "approval_level" in step with the level just updated.
            apiRequest.setTransientValue("approval_level", updatedLevelJSON);
        }
        // Reminders exist only in the service desk build; the bridge class is loaded by name and
        // created reflectively.
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            // create reminder for this
            if (sdpBridge.isApprovalClarificationReminderEnabled()) {
                // delete if any previous reminder exists
                MultiLevelApprovalUtil.getInstance().deleteReminder(clarificationId, true);
                // Reminder time is computed from the current time together with the site and group
                // of the module record.
                MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
                Long siteId = mlaModuleHandler.getSiteIdForEntity(moduleId);
                Long groupId = mlaModuleHandler.getGroupIdForEntity(moduleId);
                Row reminderRow = new Row("ApprovalReminder");
                reminderRow.set("APPROVALID", approvalId);
                reminderRow.set("CLARIFICATIONID", clarificationId);
                reminderRow.set("APPR_REMIND_TIME", sdpBridge.getApprovalClarificationReminderTime(time, siteId, groupId));

                dObj.addRow(reminderRow);
            }
        }
        ResourcesUtil.getInstance().update(dObj);
    }

    /**
     * Sets a level's status through the update API, writes a level history row and returns the
     * updated level bean. The history row is written even when the update call reports failure.
     * Used both for pending clarification and for returning the level to pending.
     */
    public EntityBeanObject changeApprovalLevelStatus(String module, Long moduleId, Long levelId, Long statusId, APIRequest apiRequest) throws Exception {

        Long time = System.currentTimeMillis();

        Long userId = apiRequest.userId;

        String url = Entity.getByName(module).getPath() + "/" + moduleId + "/approval_levels/" + levelId;

        // The navigation info call comes before the update on the same level path.
        SDPAPIUtil.getNavigationInfo(url);
        // update level status
        JSONObject approvalLevelUpdateJson = new JSONObject();
        JSONObject userJson = new JSONObject();
        userJson.put("id", userId);
        approvalLevelUpdateJson.put("action_taken_by", userJson);
        approvalLevelUpdateJson.put("action_taken_on", time);
        approvalLevelUpdateJson.put("status", new JSONObject().put("id", statusId));
        APIRequest updateReq = SDPAPIUtil.invokeUpdateAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelId, url, approvalLevelUpdateJson, userId, true, true, false, false, null, false, false);
        if (SDPAPIUtil.isAPICallSuccessfull(updateReq)) {
            logger.log(Level.INFO,"change approval level {0} with statusId : {1}",new Object[] {levelId,statusId});
        } else {
            logger.log(Level.INFO,"change approval level failed, Response : {0}",updateReq.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status"));
        }
        // insert approval level history table row
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
        // Approval id is passed as null, which makes this a level history row, unlike the approval
        // row written in changeApprovalStatusToPendingClarification.
        Row historyRow = MultiLevelApprovalUtil.getInstance().getApprovalHistoryRow(levelId, null, userId, statusId, null);
        dObj.addRow(historyRow);
        ResourcesUtil.getInstance().update(dObj);
        // The updated level is read from the update response and cast to the bean type callers
        // store in the transient cache.
        EntityBeanObject levelObj = (EntityBeanObject) (updateReq.er.getResultJSON(EntityOperation.UPDATE)).getJSONObject("approval_level");

        return levelObj;
    }

    /**
     * Returns an approval to pending and removes the reminder tied to the clarification. With a
     * null request the system user is recorded as the actor.
     */
    public void changeApprovalStatusToPending(String module, Long moduleId, Long approvalLevelId, Long approvalId, Long clarificationId, APIRequest apiRequest) throws Exception {
        Long userId = apiRequest != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getSystemUser();
        MultiLevelApprovalUtil.getInstance().changeApprovalStatusToPending(module, moduleId, approvalLevelId, approvalId, userId, null);
        MultiLevelApprovalUtil.getInstance().deleteReminder(clarificationId, true);
    }

    /**
     * Emails one recipient about a clarification event. The recipient depends on notifyType:
     * "notify-clarification-add" and "notify-user-on-clarification-reply" go to the
     * clarification's user, "notify-approver-on-clarification-reply" goes to the approver. It
     * exits quietly when the bean is null, no email can be found, the template is disabled or has
     * no subject. Every exception is caught and logged, so a notification failure never aborts the
     * calling action.
     */
    public void notifyApprovalClarification(EntityBeanObject clarificationBean, String module, Long moduleId, String notifyType, JSONObject approvalJSON, JSONObject levelJSON) throws Exception {
        try {
            if (clarificationBean == null) {
                return;
            }
            JSONObject parentclarificationBean;
            String toAddress = null;
            Long to_user_id = null;
            // For an add, the clarification is its own parent; for replies, this is replaced by
            // the parent's id below.
            Long parentClarificationId = clarificationBean.getLong("id");
            if (notifyType.equals("notify-clarification-add")) {
                parentclarificationBean = clarificationBean;
            } else {
                Long parentId = getParentId(clarificationBean.getLong("id"));
                parentClarificationId = parentId;
                // Uses the parent bean cached in the current API context when present, and only
                // otherwise fetches it through the entity handler.
                if (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().getTransientValue("parentCommentBean") != null) {
                    parentclarificationBean = (JSONObject) APIContext.getAPIRequest().getTransientValue("parentCommentBean");
                } else {
                    APIHandler handler = Entity.getByName("approval_clarification").getHandlerInstance();
                    parentclarificationBean = ((PreDefaultEntityHandler) handler).get(parentId);
                }
            }
            if (notifyType.equals("notify-clarification-add") || notifyType.equals("notify-user-on-clarification-reply")) {
                //notification to requester
                JSONObject clarificationUser = getClarificationUser(parentclarificationBean, parentClarificationId);
                if (clarificationUser != null) {
                    toAddress = clarificationUser.optString("email_id");
                    to_user_id = clarificationUser.optLong("id");
                }
            } else if (notifyType.equals("notify-approver-on-clarification-reply")) {
                //notification to approver
                to_user_id = approvalJSON.getJSONObject("approver").optLong("id");
                toAddress = approvalJSON.getJSONObject("approver").optString("email_id");
                if (toAddress == null || toAddress.equals("")) {
                    toAddress = approvalJSON.optString("email");
                    logger.log(Level.FINE,"notify-approver-on-clarification-reply: approver email_id not in approval JSON, falling back to approval.email for approvalId {0}", approvalJSON.optLong("id"));
                }
            }
            // Fallback: if recipient email is still missing in the response JSON, resolve it from the user id
            if ((toAddress == null || toAddress.equals("")) && to_user_id != null && to_user_id > 0) {
                toAddress = ServiceDeskUtil.getInstance().getUserEMailID(to_user_id);
                if (toAddress != null && !toAddress.equals("")) {
                    logger.log(Level.FINE,"notifyApprovalClarification: resolved recipient email from user id {0} for notifyType {1}", new Object[]{to_user_id, notifyType});
                }
            }
            if (toAddress == null || toAddress.equals("")) {
                logger.log(Level.WARNING,"notifyApprovalClarification: skipping notification for notifyType {0}, clarificationId {1} - recipient email not available for user id {2}", new Object[]{notifyType, clarificationBean.getId(), to_user_id});
                return;
            }
            // Replaces the bean's is_resolved with the parent thread's status so the template
            // shows the state of the whole clarification, not of a reply.
            clarificationBean.put("is_resolved", getParentClarificationResolvedStatus(parentclarificationBean, parentClarificationId));

            MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
            String fw_notifyType = notifyType;
            // The listener maps the generic type to the module's own template name; fw_notifyType
            // keeps the generic name for the approval-link check below.
            notifyType = mlaModuleListener.getNotificationTemplate(notifyType);
            JSONObject notif_config_dets = APIFrameworkUtil.getNotificaitonTemplateDetails(notifyType);
            if (!notif_config_dets.optBoolean("isenabled")) {
                logger.log(Level.INFO,"notifyApprovalClarification: notification template {0} is disabled, skipping for clarificationId {1}", new Object[]{notifyType, clarificationBean.getId()});
                return;
            }
            String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notifyType);
            if (subject == null) {
                logger.log(Level.WARNING,"notifyApprovalClarification: subject not configured for template {0}, skipping for clarificationId {1}", new Object[]{notifyType, clarificationBean.getId()});
                return;
            }
            String content = NotificationStringParser.getInstance().getContentConfiguration(notifyType);
            JSONObject notification = new JSONObject();
            notification.put("title", subject);
            notification.put("description", content);
            clarificationBean.put("toAddress", toAddress);
            clarificationBean.put("to_user_id", to_user_id);
            // Clarification placeholders are filled first, then module-specific ones, both in
            // title and description.
            notification = MultiLevelApprovalUtil.getInstance().replaceClarificationVariables(notification, clarificationBean, module, moduleId);
            notification = mlaModuleListener.replaceModuleVariables(notification, moduleId);

            // The approval link is added only for approver replies and only when the raw template
            // content contains the placeholder; the handler returns the display description and a
            // separate version stored as db_description.
            if (fw_notifyType.equals("notify-approver-on-clarification-reply") && content.contains("$ApprovalLink")) {
                MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
                String descs[] = mlaModuleHandler.replaceApprovalLink((String) notification.get("description"), moduleId, approvalJSON.optString("key"), approvalJSON.getJSONObject("approver").getLong("id"), levelJSON, approvalJSON.getLong("id"));
                notification.put("description", descs[0]);
                notification.put("db_description", descs[1]);
            }

            notification.put("type", mlaModuleListener.getNotificationType(module));
            JSONObject toAddressObj = new JSONObject();
            toAddressObj.put("email_id", toAddress);
            JSONArray mailArray = new JSONArray().put(toAddressObj);
            notification.put("to", mailArray);

            JSONObject data = new JSONObject().put("notification", notification);
            // Notifications are sent as the system user.
            data.put("fromID", ServiceDeskUtil.getInstance().getSystemUser());
            Long helpdeskId = MultiLevelApprovalUtil.getInstance().getPortalId(module, moduleId);
            MultiLevelApprovalUtil.getInstance().sendApprovalNotification(data, "approval_clarification", clarificationBean.getId(), module, moduleId, helpdeskId, "ClarificationAPI");
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while sending clarification notification for notifyType " + notifyType + ", clarificationId " + (clarificationBean != null ? clarificationBean.getId() : null), e);
        }
    }

    /**
     * Finds the user a clarification is addressed to: the first entry of the bean's "users" array
     * when present, otherwise the first Clarification_To_User row for that comment id. Returns
     * null when neither yields a user; a found user always has an id and has email_id only when
     * one is on file.
     */
    private JSONObject getClarificationUser(JSONObject clarificationJSON, Long clarificationId) throws Exception {
        JSONArray users = clarificationJSON != null ? clarificationJSON.optJSONArray("users") : null;
        if (users != null && users.length() > 0 && users.optJSONObject(0) != null) {
            return users.optJSONObject(0);
        }
        if (clarificationId == null) {
            return null;
        }
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Clarification_To_User"));
        sq.addSelectColumn(Column.getColumn("Clarification_To_User", "USER_ID"));
        sq.setCriteria(new Criteria(Column.getColumn("Clarification_To_User", "COMMENTID"), clarificationId, QueryConstants.EQUAL));
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
        Row userRow = dObj != null && dObj.containsTable("Clarification_To_User") ? dObj.getFirstRow("Clarification_To_User") : null;
        if (userRow == null) {
            return null;
        }
        Long userId = userRow.getLong("USER_ID");
        logger.log(Level.FINE,"getClarificationUser: users not available in the clarification bean, resolved from mapping table for clarificationId {0}", clarificationId);
        JSONObject clarificationUser = new JSONObject().put("id", userId);
        String emailId = ServiceDeskUtil.getInstance().getUserEMailID(userId);
        if (emailId != null && !emailId.equals("")) {
            clarificationUser.put("email_id", emailId);
        }
        return clarificationUser;
    }

    /**
     * Reports whether the parent clarification is resolved, preferring a non-null value in the
     * bean and otherwise reading IS_RESOLVED from ApprovalClarification. A null id, a missing row
     * or a null column value all give false.
     */
    private boolean getParentClarificationResolvedStatus(JSONObject parentClarificationBean, Long parentClarificationId) throws Exception {
        if (parentClarificationBean != null && parentClarificationBean.has("is_resolved") && !parentClarificationBean.isNull("is_resolved")) {
            return parentClarificationBean.optBoolean("is_resolved", false);
        }
        if (parentClarificationId == null) {
            return false;
        }
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
        sq.addSelectColumn(Column.getColumn("ApprovalClarification", "COMMENTID"));
        sq.addSelectColumn(Column.getColumn("ApprovalClarification", "IS_RESOLVED"));
        sq.setCriteria(new Criteria(Column.getColumn("ApprovalClarification", "COMMENTID"), parentClarificationId, QueryConstants.EQUAL));
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
        Row clarificationRow = dObj != null && dObj.containsTable("ApprovalClarification") ? dObj.getFirstRow("ApprovalClarification") : null;
        if (clarificationRow == null) {
            return false;
        }
        logger.log(Level.FINE,"getParentClarificationResolvedStatus: is_resolved not available in the clarification bean, resolved from DB for clarificationId {0}", parentClarificationId);
        // A null column value is treated as not resolved.
        Boolean isResolved = (Boolean) clarificationRow.get("IS_RESOLVED");
        return isResolved != null && isResolved;
    }

    /**
     * Returns true when the calling user is either the approval's approver or its on-behalf
     * approver, using the same transient values as the handlers.
     */
    public boolean checkApprover(APIRequest apiRequest) throws Exception {
        String module = (String) apiRequest.getTransientValue("approval_module");
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        Long approvalLevelId = (Long) apiRequest.getTransientValue("level_id");
        Long approvalId = (Long) apiRequest.getTransientValue("approval_id");

        JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(moduleId, module, approvalLevelId, apiRequest, approvalId);
        Long approverId = approval.getJSONObject("approver").getLong("id");
        // Null only when there is no on-behalf approver object; a present object without an id
        // gives 0, which never matches a real user id.
        Long obo_approverId = approval.has("obo_approver") && approval.optJSONObject("obo_approver") != null ? approval.getJSONObject("obo_approver").optLong("id") : null;
        Long userId = apiRequest.userId;
        // check if approverId falls under the logged in user
        if (!approverId.equals(userId) && (obo_approverId == null || !obo_approverId.equals(userId))) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether a user may see a clarification by making the real GET call for it as that
     * user. A reply is resolved to its parent so the approval and level come from the top-level
     * clarification. Any exception is logged and yields false.
     */
    public boolean checkClarificationViewPermission(Long clarificationId, Long userId) {
        try {
            JSONObject commentBean = SDPAPIUtil.getEntityBeanObject("approval_clarification", clarificationId);
            Long parentId = getParentId(clarificationId);
            if (parentId != null) {
                APIHandler handler = Entity.getByName("approval_clarification").getHandlerInstance();
                commentBean = ((PreDefaultEntityHandler) handler).get(parentId);
            }
            Long apporvalId = commentBean.getJSONObject("approval").getLong("id");
            JSONObject approval = SDPAPIUtil.getEntityBeanObject("approval", apporvalId);
            JSONObject level = approval.getJSONObject("approval_level");
            Long apporvalLevelId = level.getLong("id");

            // Only the request module's level mapping table is queried, so the URL is always built
            // under the request entity's plural name.
            String module = "request";
            String module_pluralName = Entity.getByName(module).getPluralName();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
            sq.addSelectColumn(Column.getColumn("Request_ApprovalLevel", "*"));

            Criteria entityCri = new Criteria(Column.getColumn("Request_ApprovalLevel", "LevelID"), apporvalLevelId, QueryConstants.EQUAL);
            sq.setCriteria(entityCri);
            DataObject levelDO = ResourcesUtil.getInstance().get(sq);
            Iterator levelItr = levelDO.getRows("Request_ApprovalLevel");
            Long moduleId = null;
            // moduleId stays null when the level has no mapping row; that case is only logged
            // before the URL is built.
            if (levelItr.hasNext()) {
                Row row = (Row) levelItr.next();
                moduleId = (Long) row.get("EntityID");
            } else {
                logger.log(Level.SEVERE,"checkClarificationViewPermission: request_approvallevel row not found");
            }
            String URL_SEPARATOR = "/";
            // For example plural name "requests", module id 5, level 7, approval 9 and
            // clarification 11 give "/requests/5/approval_levels/7/approvals/9/clarifications/11".
            String url = URL_SEPARATOR + module_pluralName + URL_SEPARATOR + moduleId + URL_SEPARATOR + "approval_levels" + URL_SEPARATOR + apporvalLevelId + URL_SEPARATOR + "approvals" + URL_SEPARATOR + apporvalId + URL_SEPARATOR + "clarifications" + URL_SEPARATOR + clarificationId;

            APIRequest resultRequest = SDPAPIUtil.invokeGetAPI("approval_clarification", clarificationId, url, userId, false, false, true, null);
            if (SDPAPIUtil.isAPICallSuccessfull(resultRequest)) {
                logger.log(Level.INFO,"Check clarification view permission for clarificationId {0}", clarificationId);
            } else {
                logger.log(Level.INFO,"Check clarification view permission failed, Response : {0}",resultRequest.result.er.getResultJSON(EntityOperation.GET).optJSONObject("response_status"));
            }
            // Permission is exactly whether the GET as this user finished with a success status.
            return resultRequest.result.er.getFinalStatus() == MessageType.SUCCESS;
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while checking clarification view permission. ", ex);
            return false;
        }
    }

    /**
     * Reads the Comments row for the given id and returns its PARENTID, which is null for a
     * top-level clarification and set for a reply.
     */
    public Long getParentId(Long entityId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Comments"));
        sq.addSelectColumn(new Column("Comments", "COMMENTID"));
        sq.addSelectColumn(new Column("Comments", "PARENTID"));
        sq.setCriteria(new Criteria(Column.getColumn("Comments", "COMMENTID"), entityId, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        Row row = dob.getRow("Comments");
        Long parentId = row.getLong("PARENTID");
        return parentId;
    }

    /**
     * True for a top-level clarification, false for a reply, based on whether a parent id is
     * recorded.
     */
    public boolean isClarification(Long entityId) throws Exception {
        return getParentId(entityId) == null ? true : false;
    }
}
