package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import org.json.JSONArray;

/**
 * The handler of the approvals under a module record ({module}/{id}/approval_levels/{lid}/approvals):
 * resolves the record's module (the "approval_module" values the approval validators read) and lets
 * the module's MLAModuleHandler authorize the request.
 */
public class ApprovalEntityHandler extends DefaultEntityHandler {

    public ApprovalEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        String module = MultiLevelApprovalUtil.getInstance().getModule();
        return module != null && MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module).approvalAuthorization(info, definedRoles, eob, apiRequest);
    }
}
