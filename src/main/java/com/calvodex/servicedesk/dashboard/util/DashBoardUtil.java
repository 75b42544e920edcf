/*
 * Builds one audit record from the module, name and action of a dashboard change and passes it to
 * UserAuditUtil together with the details.
 */
package com.calvodex.servicedesk.dashboard.util;

import org.json.JSONObject;

import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

/**
 * Dashboard changes recorded in the users' activity log.
 */
public class DashBoardUtil {

    private static final DashBoardUtil INSTANCE = new DashBoardUtil();

    public static DashBoardUtil getInstance() {
        return INSTANCE;
    }

    public void addUserAuditLog(String module, String name, String action, JSONObject details, Long moduleId) throws Exception {
        JSONObject audit = new JSONObject().put("module", module).put("name", name).put("action", action);
        // module_id is added only when an id is given.
        if (moduleId != null) {
            audit.put("module_id", moduleId);
        }
        UserAuditUtil.getInstance().addUserAuditLogs(audit, details);
    }
}
