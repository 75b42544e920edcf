package com.calvodex.servicedesk.v3api.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * Record permissions of custom modules (see CustomPermission).
 */
public class CustomPermissionUtil {

    /** True when the module's permission lets the user work on a record created by createdBy. */
    public static boolean isUserAllowed(String entityName, EntityOperation operation, Long createdBy, Long userId) throws Exception {
        SDModule module = SDModuleUtil.getModuleDetails(entityName);
        CustomPermission permission = module == null ? null : module.getModulePermission();
        if (permission == null) {
            return false;
        }
        if ("All".equals(permission.getAllowedUsers()) || userId.equals(module.getCreatedBy())) {
            return true;
        }
        return "Associated".equals(permission.getAllowedUsers()) && userId.equals(createdBy);
    }

    /** The search criteria (v3 list_info form) of the records the current user may view in the module. */
    public static JSONArray getCombinedViewPermission(Long entityId) throws Exception {
        SDModule module = SDModuleUtil.getModuleDetails(entityId);
        CustomPermission permission = module == null ? null : module.getModulePermission();
        JSONArray criteria = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (permission != null && "Associated".equals(permission.getAllowedUsers()) && !userId.equals(module.getCreatedBy())) {
            criteria.put(new JSONObject().put("field", "created_by.id").put("condition", "is").put("value", userId));
        }
        return criteria;
    }
}
