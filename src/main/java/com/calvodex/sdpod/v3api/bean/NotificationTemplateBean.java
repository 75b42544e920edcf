package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * Bean of a notification template: the module it belongs to and its notification type.
 */
public class NotificationTemplateBean extends EntityBeanObject {

    public String getModuleName() {
        Object module = opt("module");
        return module instanceof JSONObject ? ((JSONObject) module).optString("name", null) : optString("module", null);
    }

    public String getNotificationType() {
        return optString("notification_type", null);
    }
}
