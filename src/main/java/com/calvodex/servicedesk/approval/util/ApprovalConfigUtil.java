package com.calvodex.servicedesk.approval.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The approval settings, kept in the global configuration by parameter and category (for example
 * ISENABLED of Backup_Approval_Config).
 */
public class ApprovalConfigUtil {

    private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

    public static ApprovalConfigUtil getInstance() {
        return INSTANCE;
    }

    public String getApprovalConfigValue(String parameter, String category) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }
}
