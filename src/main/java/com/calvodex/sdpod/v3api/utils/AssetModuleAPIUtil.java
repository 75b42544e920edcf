package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * The asset modules as the API shows them, and user audit entries of asset convenience operations.
 */
public class AssetModuleAPIUtil {

    private static AssetModuleAPIUtil util = null;

    public static synchronized AssetModuleAPIUtil getInstance() {
        if (util == null) {
            util = new AssetModuleAPIUtil();
        }
        return util;
    }

    public String getApiName(Long moduleID) {
        return AssetModuleEntityUtil.getInstance().getApiName(moduleID);
    }

    public String getDisplayName(Long moduleID) {
        return AssetModuleEntityUtil.getInstance().getDisplayName(moduleID);
    }

    /**
     * The asset modules (asset type "Asset" or "Component"), ordered by hierarchy level and name.
     */
    public Collection<AssetModuleBean> getAssetModulesForNavigation(Long userID) {
        AssetModuleEntityUtil modules = AssetModuleEntityUtil.getInstance();
        List<AssetModuleBean> beans = new ArrayList<>();
        Long root = modules.getID("asset_asset");
        for (Long id : modules.getProductCompatibleProductTypeIDs(root)) {
            AssetModuleBean bean = modules.getBeanObject(id);
            if (bean != null) {
                beans.add(bean);
            }
        }
        beans.sort(Comparator.comparing((AssetModuleBean b) -> b.fetchHierarchyLevel(0)).thenComparing(b -> String.valueOf(b.fetchDisplayName(""))));
        return Collections.unmodifiableList(beans);
    }

    public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest) throws Exception {
        addUserAuditLogEntryForAPIConvenienceOperation(apiRequest, null, false);
    }

    public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest, String action) throws Exception {
        addUserAuditLogEntryForAPIConvenienceOperation(apiRequest, action, false);
    }

    /**
     * Writes the operation (action, else the convenience operation's name) on the request's entity to the
     * user audit log; forAllRecords logs it for the module rather than one record.
     */
    public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest, String action, Boolean forAllRecords) throws Exception {
        JSONObject userAudit = new JSONObject();
        userAudit.put("action", action != null ? action : apiRequest.convenienceOperationName);
        userAudit.put("module", apiRequest.entity != null ? apiRequest.entity.getName() : null);
        if (!Boolean.TRUE.equals(forAllRecords)) {
            userAudit.putOpt("module_id", apiRequest.entityId);
        }
        userAudit.put("mode", "application");
        UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
    }
}
