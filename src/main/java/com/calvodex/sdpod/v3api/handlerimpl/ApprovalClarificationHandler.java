/*
 * Handles API requests on approval clarifications, which are comments raised against an approval,
 * by building on the comment handler. isAuthorized works out the approval's module, module id,
 * level and approval id, stores them as transient values on the request, checks the user for the
 * operation, and then lets the module's MLAModuleHandler give the final answer. handleOperation
 * runs mark_as_resolved, mark_as_pending and get_approvers_having_clarifications itself, after
 * calling isAuthorized directly. It turns "reply" into a replies request and passes every other
 * operation to the parent. modifyListQuery prefers the module values that isAuthorized stored and
 * looks them up again only when they are absent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.ApprovalClarificationUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalClarificationHandler extends CommentHandler{


    private static Logger logger = Logger.getLogger(ApprovalClarificationHandler.class.getName());
    public ApprovalClarificationHandler(Entity entity){
        super(entity);
    }

    /**
     * Picks one of three branches from the navigation info: no parent, meaning a list across
     * clarifications; an attachment fetch through a media field on the user entity; or a
     * clarification nested under an approval. The final return true is reached only from the
     * no-parent branch, when no module was given and the operation does not need one.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest ) throws Exception {
        logger.log(Level.FINE, "Approval Clarification Handler isAuthorization called. ");
        String convenienceOperation = apiRequest.convenienceOperationName;
        if(apiRequest.navigationInfo == null) {
            //get all clarifications
            apiRequest.setTransientValue("FOR_ALL_CLARIFICATIONS", "true");
            JSONObject input_data =  apiRequest.inputData.getInputJSON();
            String module = null;
            Long moduleId = null;
            if (input_data!=null)
            {
                JSONObject entity_json = input_data.optJSONObject("entity");
                // For input such as {"entity":{"request":{"id":5}}}, module becomes "request" and
                // moduleId becomes 5. Only one key is read, so if there are several keys the one
                // used depends on the key set's iteration order.
                if (entity_json != null && !entity_json.equals(JSONObject.NULL) && entity_json.length() > 0) {
                    Set<String> keys = entity_json.keySet();
                    module =  keys.iterator().next();
                    moduleId = entity_json.optJSONObject(module).optLong("id");
                    apiRequest.setTransientValue("approval_module",module);
                    apiRequest.setTransientValue("approval_module_id", moduleId);
                    apiRequest.setTransientValue("parentEntityName", MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module));
                }

                // Once a module is known, the module handler alone decides, and the entity checks
                // below are skipped.
                if(module!=null) {
                    MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
                    return mlaModuleHandler.approvalClarificationAuthorization(info, definedRoles, eob, apiRequest);
                }
            }
            // Listing approvers with clarifications, or listing under the entity_clarifications
            // context, needs an entity. Without one, error 4012 is raised. moduleId is null
            // whenever module is null here.
            if ("get_approvers_having_clarifications".equals(convenienceOperation) || "entity_clarifications".equals(apiRequest.inputData.getContextParam())){
                if(module==null && moduleId == null){
                    throw new SDPAPIException(4012,"entity");
                }
            }
        }
        else if(apiRequest.operation == EntityOperation.GET && info.referringField != null && "media".equals(info.referringField.getRefEntityName()) && "user".equals(info.referringField.getEntity().getName())){   //trying to get attachment
            return ApprovalClarificationUtil.getInstance().checkClarificationViewPermission(eob.getId(), apiRequest.userId);
        }
        else {
            // These values are stored before the skip-authorization check, so modifyListQuery and
            // the module handler find them even when authorization is bypassed.
            String entityName = entity.getName();
            String module = MultiLevelApprovalUtil.getInstance().getModule(entityName,apiRequest.navigationInfo);
            Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName,apiRequest.navigationInfo);
            Long approvalLevelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entityName);
            Long approvalId = MultiLevelApprovalUtil.getInstance().getApprovalId(entityName);
            apiRequest.setTransientValue("approval_module",module);
            apiRequest.setTransientValue("approval_module_id", moduleId);
            apiRequest.setTransientValue("level_id",approvalLevelId);
            apiRequest.setTransientValue("approval_id",approvalId);
            apiRequest.setTransientValue("parentEntityName", MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module));
            if(apiRequest.requestPolicy.skipAuthorization){
                return true;
            }
            boolean isAuthorized = true;
            // The parent comment check runs for every path except one containing "replies". The
            // replies test further down uses endsWith instead.
            if(apiRequest.reqPath==null || (apiRequest.reqPath!=null && !apiRequest.reqPath.contains("replies"))){
                isAuthorized = super.isAuthorized(info, definedRoles, eob,apiRequest);
                if (!isAuthorized) {
                    return isAuthorized;
                }
            }
            MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
            // Resolve, pending, reply and replies all act on an existing clarification. Its stored
            // approval id must match the approval in the path, or error 4007 is raised. After
            // that, the user must be an approver. The old bean comes from authInfo, or else from
            // the "old_bean" transient value.
            if( "mark_as_resolved".equals(convenienceOperation) || "mark_as_pending".equals(convenienceOperation) || "reply".equals(convenienceOperation) || (apiRequest!= null && apiRequest.reqPath!=null && apiRequest.reqPath.endsWith("replies"))){
                EntityBeanObject bean =  info.oldBean != null ? info.oldBean :(EntityBeanObject) apiRequest.getTransientValue("old_bean");
                if(bean!=null){
                    Long db_approvalid = bean.getJSONObject("approval").getLong("id");
                    if(!db_approvalid.equals(approvalId)){
                        throw new SDPAPIException(4007);
                    }
                }
                if(!ApprovalClarificationUtil.getInstance().checkApprover(apiRequest)){
                        isAuthorized = false;
                }
            }
            else if(convenienceOperation == null){
                if(apiRequest.operation == EntityOperation.ADD){
                    if(!ApprovalClarificationUtil.getInstance().checkApprover(apiRequest)){
                        return false;
                    }
                }
                else if(apiRequest.operation == EntityOperation.UPDATE){
                    CommentBean oldBean = (CommentBean)info.oldBean;
                    return apiRequest.userId.equals(oldBean.getCommentOwner());
                }
                else if(apiRequest.operation == EntityOperation.DELETE){
                    if(!apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                        return false;
                    }
                }
                else if(apiRequest.operation == EntityOperation.GET){
                    JSONObject input_data =  apiRequest.inputData.getInputJSON();
                    if(!ApprovalClarificationUtil.getInstance().checkApprover(apiRequest)){
                        isAuthorized = false;
                    }
                }
            }

            // The interim verdict is stored so the module handler can read it. The handler's
            // result is returned as it is, so it can overturn a false.
            apiRequest.setTransientValue("isAuthorized", isAuthorized);
            isAuthorized = mlaModuleHandler.approvalClarificationAuthorization(info, definedRoles, eob, apiRequest);
            return isAuthorized;
        }
        return true;
    }

    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String convenienceOperation = apiRequest.convenienceOperationName;
        logger.log(Level.INFO, "Approval Clarification Handler handleOperation called for {0} ", new Object[]{convenienceOperation});
        APIResult result;
        // Only these three operations are handled here. "reply" is rerouted, and anything else
        // goes through the normal comment handling.
        if (!"mark_as_resolved".equals(convenienceOperation) && !"mark_as_pending".equals(convenienceOperation) && !"get_approvers_having_clarifications".equals(convenienceOperation)) {
            if(apiRequest.convenienceOperationName!=null && apiRequest.convenienceOperationName.equals("reply")){
                // A path ending ".../clarifications/7/reply" becomes
                // ".../clarifications/7/replies". It is invoked as a "replies" call on
                // approval_clarification, with the input's "clarification" object as the body, and
                // its response is returned.
                String reqUrl = apiRequest.reqPath.replace("/reply","/replies");
                APIRequest replyApiRequest=SDPAPIUtil.invokeConvenienceOperation("approval_clarification",apiRequest.entityId,reqUrl,apiRequest.operation,apiRequest.inputData.getInputJSON().getJSONObject("clarification"),apiRequest.userId,"replies",null,false,false,false,false,null,false);
                return new APIResult(replyApiRequest.er);
            }
            return super.handleOperation(apiRequest);
        } else {

            // These operations skip the usual pipeline, so authorization is built by hand here.
            // With an entity id it is treated as UPDATE and the stored clarification is loaded as
            // the old bean; without an id it is treated as GET. isAuthorized also sets the
            // approval_module value read below.
            AuthInfo authInfo = apiRequest.entityId != null ? new AuthInfo(this.entity, EntityOperation.UPDATE) : new AuthInfo(this.entity, EntityOperation.GET);
            authInfo.parentInfo = apiRequest.navigationInfo;
            authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
            if (apiRequest.entityId != null) {
                authInfo.oldBean = SDPAPIUtil.getEntityBeanObject("approval_clarification", apiRequest.entityId);
            }
            apiRequest.authInfo = authInfo;
            boolean isAuthorized = this.isAuthorized(apiRequest.authInfo, (JSONArray)null, apiRequest.entity.getNewBeanObject(),apiRequest);
            if (!isAuthorized) {
                throw new SDPAPIException("sdp.api.unauthorized", 4301, "approval_clarification");
            }
            String module = (String)apiRequest.getTransientValue("approval_module");
            MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
            MLAModuleListener mlaModuleListener = MultiLevelApprovalUtil.getInstance().getMlaModuleListener(module);
            EntityValidatorUtil.getEntityValidatorInstance(apiRequest.entity).validateAndPreProcess((EntityBeanObject)null,(EntityBeanObject)null);
            // Resolve and pending return the request's own response. Only the approvers listing
            // replaces the result.
            result = new APIResult(apiRequest.er);
            if (convenienceOperation.equals("mark_as_resolved")) {
                ApprovalClarificationUtil.getInstance().handleMarkAsResolved(mlaModuleHandler, mlaModuleListener, apiRequest.entityId,apiRequest);
            } else if (convenienceOperation.equals("mark_as_pending")) {
                ApprovalClarificationUtil.getInstance().handleMarkAsPending(mlaModuleHandler, mlaModuleListener, apiRequest.entityId,apiRequest);
            } else if (convenienceOperation.equals("get_approvers_having_clarifications")) {
                result = ApprovalClarificationUtil.getInstance().getApproversHavingClarifications(mlaModuleHandler, mlaModuleListener, apiRequest.entityId,apiRequest);
            }
            // An empty message set is attached before the response is wrapped again.
            EntityMessages entityMessages = new EntityMessages();
            result.er.addMessages(entityMessages);
            return new APIResult(result.er);
        }
    }

    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dob = super.convertToDO(apiRequest);
        // A reply gets the parent clarification's id as PARENTID on its Comments row, which links
        // it under that clarification.
        if (apiRequest.reqPath != null && apiRequest.reqPath.endsWith("replies")) {
            Row row = dob.getRow("Comments");
            row.set("PARENTID",MultiLevelApprovalUtil.getInstance().getClarificationId(apiRequest));
            dob.updateRow(row);
        }
        return dob;
    }

    /**
     * Overrides the parent with a no-op, so no mapping row is inserted.
     */
    protected void insertMappingRow(APIRequest apiRequest, DataObject dob) throws Exception{

    }

    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        query = super.modifyListQuery(input,query,apiRequest);
        Criteria query_crit = query.getCriteria();
        // Lists nested under an approval keep the parent's criteria unchanged.
        if(apiRequest.navigationInfo == null) {
            if("entity_clarifications".equals(apiRequest.inputData.getContextParam()))
            {
            JSONObject input_data = apiRequest.inputData.getInputJSON();
            String module = apiRequest.getTransientValue("approval_module") != null ? (String)apiRequest.getTransientValue("approval_module") : MultiLevelApprovalUtil.getInstance().getModule("FOR_GET_ALL",apiRequest.navigationInfo);
            Long moduleId = apiRequest.getTransientValue("approval_module_id") != null ? (Long)apiRequest.getTransientValue("approval_module_id") : MultiLevelApprovalUtil.getInstance().getModuleId("FOR_GET_ALL",apiRequest.navigationInfo);
            // approval_level is optional. If it is present without an id, optLong gives 0.
            Long approvalLevelId = input_data.has("approval_level") ? input_data.optJSONObject("approval_level").optLong("id"): null;
            // The levels are fetched with a row count of 100.
            JSONObject listinfo = new JSONObject().put("row_count",100);
            JSONArray levels = MultiLevelApprovalUtil.getInstance().getApprovalLevels(module,moduleId,null,null,null,apiRequest,listinfo);
                ArrayList<Long> levels_array = new ArrayList<>();
                for(int i=0;i<levels.length();i++)
                {
                    JSONObject level = levels.optJSONObject(i);
                    levels_array.add(level.getLong("id"));
                }
                int available_levels_size = levels_array.size();
                // A requested level must be one of the entity's levels. For example, with levels
                // [11,12], level 13 raises 4001, while 12 or no level passes.
                if(!(approvalLevelId==null || (available_levels_size > 0 && levels_array.contains(approvalLevelId)))) {
                    throw new SDPAPIException(4001, "approval_level");
                }
            Criteria module_crit = null;
            // Filters by the single requested level, or else by all of the entity's levels. If no
            // levels come back, it falls back to level id 0.
            if(approvalLevelId!=null)
            {
                module_crit = new Criteria(Column.getColumn("approval_ApprovalDetails","approval_level_id" ),approvalLevelId,QueryConstants.EQUAL);
            }
            else if(available_levels_size>0)
            {
                module_crit = new Criteria(Column.getColumn("approval_ApprovalDetails","approval_level_id"),levels_array.toArray(),QueryConstants.IN);
            }
            else
            {
                module_crit = new Criteria(Column.getColumn("approval_ApprovalDetails","approval_level_id"),0L,QueryConstants.EQUAL);
            }
            query_crit = query_crit!=null ? query_crit.and(module_crit) : module_crit;
        }
            else
            {
                // Without the entity context, the list is limited to clarifications addressed to
                // the current user. The user filter sits on the left-joined table, so rows with no
                // matching Clarification_To_User entry are dropped.
                query.addJoin(new Join("ApprovalClarification","Clarification_To_User", new String[] {"COMMENTID"}, new String[] {"COMMENTID"}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn("Clarification_To_User","COMMENTID"));
                Criteria user_crit = new Criteria(Column.getColumn("Clarification_To_User","USER_ID"),apiRequest.userId,QueryConstants.EQUAL);
                query_crit = query_crit!=null ? query_crit.and(user_crit) : user_crit;
            }
        }
        logger.log(Level.FINE, "Final clarification list criteria: {0}", new Object[]{query_crit});
        query.setCriteria(query_crit);
        return query;
    }

}
