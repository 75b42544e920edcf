package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.ApprovalValidator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.ApprovalListener;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of the approval levels and approvals under a module record
 * ({module}/{id}/approval_levels[/{lid}/approvals]): resolves the record's module (the
 * "approval_module" values the approval validators read), lets the module's MLAModuleHandler
 * authorize each action, and serves the approval operations through the ApprovalListener:
 * approvals/send_notification (ids, or approvals/{aid}/send_notification), approvals/{aid}/approve
 * and reject, approvals/notification (the mail's default content), approval_levels/{lid}/approve
 * and reject, and approval_levels/reset.
 */
public class ApprovalEntityHandler extends DefaultEntityHandler {

    public ApprovalEntityHandler(Entity entity) {
        super(entity);
    }

    private static MultiLevelApprovalUtil util() {
        return MultiLevelApprovalUtil.getInstance();
    }

    private boolean isLevel() {
        return util().isDescendantOfApprovalLevel(entity);
    }

    private static boolean isApprovalAction(String operation) {
        return "approve".equals(operation) || "reject".equals(operation);
    }

    @Override
    protected void validateURL(APIRequest request) throws Exception {
        util().getModule();
        super.validateURL(request);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        String module = util().getModule();
        if (module == null) {
            return false;
        }
        MLAModuleHandler handler = util().getMlaModuleHandler(module);
        String operation = apiRequest.convenienceOperationName;
        if (isLevel()) {
            if (isApprovalAction(operation)) {
                return handler.authorizeApprovalLevelActions(apiRequest);
            }
            return "reset".equals(operation) ? handler.authorizeResetApprovalLevels(apiRequest) : handler.approvalLevelAuthorization(info, definedRoles, eob, apiRequest);
        }
        if (isApprovalAction(operation)) {
            return handler.authorizeApprovalActions(apiRequest);
        }
        if ("send_notification".equals(operation)) {
            return handler.authorizeSendForRecommendation(apiRequest);
        }
        if (operation == null && apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null) {
            return handler.authorizeApprovalSummary(apiRequest);
        }
        return handler.approvalAuthorization(info, definedRoles, eob, apiRequest);
    }

    private ApprovalListener approvalListener() {
        for (EntityListener listener : entity.getListeners()) {
            if (listener instanceof ApprovalListener) {
                return (ApprovalListener) listener;
            }
        }
        throw new IllegalStateException("No approval listener on " + entity.getName());
    }

    private static APIResult result(APIRequest apiRequest, JSONObject data) {
        if (data != null) {
            apiRequest.er.setData((JSONObject[]) null);
            apiRequest.er.setData(data);
        }
        return new APIResult(apiRequest.er);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operation = apiRequest.convenienceOperationName;
        String module = util().getModule();
        Long moduleId = util().getModuleId();
        MLAModuleHandler handler = util().getMlaModuleHandler(module);
        MLAModuleListener moduleListener = util().getMlaModuleListener(module);
        ApprovalValidator validator = (ApprovalValidator) entity.getValidator();
        if (isLevel() && isApprovalAction(operation) && apiRequest.entityId != null) {
            JSONObject level = util().getApprovalLevelWithApprovalsAPI(moduleId, module, apiRequest.entityId, apiRequest);
            Long statusId = validator.validateApprovalLevelActions(apiRequest, level);
            approvalListener().handleApprovalLevelActions(handler, moduleListener, apiRequest, moduleId, module, apiRequest.entityId, operation, level, statusId);
            return result(apiRequest, (JSONObject) apiRequest.getTransientValue("updatedLevelJSON"));
        }
        if (isLevel() && "reset".equals(operation)) {
            validator.validateResetApprovalLevels(apiRequest);
            approvalListener().handleResetLevels(handler, moduleListener, apiRequest, moduleId, module);
            return result(apiRequest, null);
        }
        Long levelId = isLevel() ? null : apiRequest.navigationInfo.getParentId();
        if (levelId != null && isApprovalAction(operation) && apiRequest.entityId != null) {
            JSONObject level = util().getApprovalLevelWithApprovalsAPI(moduleId, module, levelId, apiRequest);
            JSONObject approval = util().getApproval(moduleId, module, levelId, apiRequest, apiRequest.entityId);
            Long statusId = validator.validateApprovalActions(apiRequest, level, approval);
            approvalListener().handleApprovalActions(handler, moduleListener, apiRequest, moduleId, module, levelId, level, approval, level.getJSONArray("approvals"), apiRequest.entityId, statusId);
            return result(apiRequest, (JSONObject) apiRequest.getTransientValue("UPDATED_APPROVAL_OBJECT"));
        }
        if (levelId != null && "send_notification".equals(operation)) {
            validator.validateSendForRecommendation(apiRequest, module, levelId, moduleId);
            approvalListener().handleSendForRecommendation(handler, moduleListener, apiRequest, levelId, module, moduleId);
            return result(apiRequest, null);
        }
        if (levelId != null && "notification".equals(operation)) {
            return approvalListener().getNotificationContent(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    /** A level's partial data names the record it belongs to ({"purchase_request": {"id": ..}}), as the lists of approvals read it. */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        EntityBeanObject partial = super.getPartialData(id);
        for (int i = 0; partial != null && isLevel() && i < MultiLevelApprovalUtil.MLA_SUPPORTED_MODULES.size(); i++) {
            String module = MultiLevelApprovalUtil.MLA_SUPPORTED_MODULES.get(i);
            String mapping = util().getMlaModuleHandler(module).getModuleMappingTable();
            Object record = DataAccess.get(mapping, new Criteria(Column.getColumn(mapping, "LevelID"), id, QueryConstants.EQUAL)).getFirstValue(mapping, "EntityID");
            if (record != null) {
                partial.put(module, new JSONObject().put("id", record.toString()));
            }
        }
        return partial;
    }

    /** Approvals and levels whose action was taken are kept unless the module lets the user delete them. */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        String module = util().getModule();
        MLAModuleHandler handler = util().getMlaModuleHandler(module);
        apiRequest.authInfo.oldBean = entityJSON;
        if (!handler.authorizeDeleteOnActionTakens(apiRequest)) {
            ((ApprovalValidator) entity.getValidator()).validateDelete(entity.getName(), util().getModuleId(), module, apiRequest);
        }
        if (!isLevel()) {
            handler.addHistoryForApprovalDeletion(apiRequest);
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,
            EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if ("add".equals(operation) && !isLevel()) {
            util().getMlaModuleHandler(util().getModule()).addHistoryForApprovalOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        }
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }
}
