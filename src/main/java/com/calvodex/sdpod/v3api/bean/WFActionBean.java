package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * Bean of a workflow action: its module, the extended module it applies to, and whether it is reusable.
 */
public class WFActionBean extends EntityBeanObject {

    private String moduleName(String key) {
        Object module = opt(key);
        if (module instanceof JSONObject) {
            return ((JSONObject) module).optString("name", null);
        }
        return module instanceof String ? (String) module : null;
    }

    public String getModuleName() {
        return moduleName("module");
    }

    public String getExtendedModuleName() {
        return moduleName("extended_module");
    }

    public boolean getIsReusabe() {
        return optBoolean("is_reusable", false);
    }

    public void setExtendedModule(String moduleName) {
        put("extended_module", moduleName == null ? JSONObject.NULL : new JSONObject().put("name", moduleName));
    }

    /**
     * The notification of a notification action, held under the action type's API name.
     */
    public WFNotificationBean getNotificationAction(String actionAPIName) {
        return ref(actionAPIName, WFNotificationBean.class, null);
    }
}
