/*
 * Renders approval clarification comments, adding approval-specific extras on top of
 * CommentTransformer. transformEntityJSON resolves the approval module, either from the
 * approval_module transient value or from MultiLevelApprovalUtil, and publishes its approval
 * entity name as parentEntityName. It then runs the comment transform, adds a content-url to the
 * creator's profile picture and drops clarification-only keys from plain comments. When the module
 * has an MLA transformer and the request's approval_status is asked for, one request record is
 * fetched, cached as REQUEST_OBJECT and placed into each entity's approval level.
 * initListRendering additionally stores the listed ids as idsList.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.ApprovalClarificationUtil;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalClarificationTransformer extends CommentTransformer {

    public ApprovalClarificationTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        String module = apiRequest.getTransientValue("approval_module") != null ? (String) apiRequest.getTransientValue("approval_module") : null;
        // Any exception from the module lookup is swallowed. The module then stays null, and both
        // parentEntityName and the MLA steps below are skipped.
        try {
            if (module == null) {
                module = "entity_clarifications".equals(apiRequest.inputData.getContextParam()) ? MultiLevelApprovalUtil.getInstance().getModule("FOR_GET_ALL", null) : MultiLevelApprovalUtil.getInstance().getModule();
            }
        } catch (Exception e) {

        }
        // parentEntityName is set before the superclass transform runs below.
        if(module != null)
        apiRequest.setTransientValue("parentEntityName", MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module));
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navigationInfo);
        if (entityJSON.has("created_by")) {

            JSONObject created_by = entityJSON.getJSONObject("created_by");
            if (created_by.has("profile_pic") && !JSONObject.NULL.equals(created_by.get("profile_pic"))) {
                JSONObject profile_pic = created_by.getJSONObject("profile_pic");
                if (profile_pic.has("id")) {
                    // The URL is built from the clarification id, the creator's id and the picture
                    // id. For example, 7, 3 and 9 give
                    // /api/v3/approval_clarifications/7/created_by/3/images/9.
                    String content_url = "/api/v3/approval_clarifications/" + entityJSON.getId() + "/created_by/" + created_by.getLong("id") + "/images/" + profile_pic.getLong("id");
                    created_by.getJSONObject("profile_pic").put("content-url", content_url);
                }
            }
        }
        // Comments that ApprovalClarificationUtil does not identify as clarifications lose
        // is_resolved, approval and users. Without approval, the level update at the end does not
        // apply to them.
        if (!ApprovalClarificationUtil.getInstance().isClarification(entityJSON.getId())) {
            entityJSON.remove("is_resolved");
            entityJSON.remove("approval");
            entityJSON.remove("users");
        }
        if (module != null && MultiLevelApprovalUtil.getInstance().getMlaModuleTransformer(module) != null) {
            MLAModuleTransformer mlaModuleTransformer = MultiLevelApprovalUtil.getInstance().getMlaModuleTransformer(module);
            mlaModuleTransformer.transformJSON(entityJSON, listInfo, additionalInfo, navigationInfo, entity.getName());
            // Both required-field paths must be requested before the request record is looked up.
            if (listInfo != null && listInfo.getRequiredFields() != null &&
                    listInfo.getRequiredFields().contains("approval.approval_level.request") &&
                    listInfo.getRequiredFields().contains("approval.approval_level.request.approval_status")) {
                Long moduleId;

                // The module id comes from the FOR_GET_ALL lookup in the entity_clarifications
                // context, and from the navigation info otherwise.
                if ("entity_clarifications".equals(apiRequest.inputData.getContextParam())) {
                    moduleId = MultiLevelApprovalUtil.getInstance().getModuleId("FOR_GET_ALL", null);
                } else {
                    moduleId = MultiLevelApprovalUtil.getInstance().getModuleId("clarification", apiRequest.navigationInfo);
                }
                // REQUEST_OBJECT caches the record for the whole APIRequest, so the list call
                // below runs at most once per API request.
                JSONObject requestJSON = apiRequest.getTransientValue("REQUEST_OBJECT") != null ? (JSONObject) apiRequest.getTransientValue("REQUEST_OBJECT") : null;
                if (apiRequest != null && requestJSON == null) {
                    JSONArray fieldsReq = new JSONArray().put("approval_status");
                    // The list call searches request records by id equal to moduleId and asks only
                    // for approval_status.
                    JSONObject searchRule = RuleParser.getCriteriaObject("id", moduleId, 0);
                    JSONObject listInfo1 = new JSONObject();
                    listInfo1.put("search_criteria", searchRule);
                    listInfo1.put("fields_required", fieldsReq);
                    APIRequest apiRequest1 = SDPAPIUtil.invokeListAPICall("request", listInfo1, Entity.getByName("request").getPath(), apiRequest.userId, Boolean.TRUE, Boolean.FALSE);
                    Object resp = apiRequest1.er.getData();
                    // The first returned record is used. When nothing comes back, a stub holding
                    // only the id is cached instead, so the call is not repeated.
                    if (resp != null && ((JSONObject[]) resp).length != 0) {
                        requestJSON = ((JSONObject[]) resp)[0];
                    } else {
                        requestJSON = new JSONObject().put("id", moduleId);
                    }
                    apiRequest.setTransientValue("REQUEST_OBJECT", requestJSON);
                }
                if (entityJSON.has("approval")) {
                    // The request record is placed under the module's key inside
                    // approval.approval_level.
                    entityJSON.getJSONObject("approval").getJSONObject("approval_level").put(module, requestJSON);
                }
            }
        }
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> rawList) throws Exception {
        super.initListRendering(apiRequest, rawList);
        // All rawList keys, including any 0 key, are stored as an array under idsList.
        apiRequest.setTransientValue("idsList", rawList.keySet().toArray());
    }
}
