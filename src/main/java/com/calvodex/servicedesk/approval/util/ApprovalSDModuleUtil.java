/*
 * Lists the modules whose records carry multi-level approvals by delegating to the approval
 * utility's list of supported modules.
 */
package com.calvodex.servicedesk.approval.util;

import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.List;

/**
 * The modules whose records have multi-level approvals.
 */
public class ApprovalSDModuleUtil {

    public static List<SDModule> getModulesWithApprovals() throws Exception {
        return MultiLevelApprovalUtil.getInstance().getApprovalSupportedModules();
    }
}
