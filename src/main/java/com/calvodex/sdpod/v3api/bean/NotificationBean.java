/*
 * Reads a notification's type, flags and recipients, turning the to, cc and bcc values into
 * comma-joined strings through one shared helper.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean of a notification (mail): type, to/cc/bcc recipients, and the public, draft and system flags.
 */
public class NotificationBean extends EntityBeanObject {

    /**
     * The recipients under key joined by commas; each is an address string or an object with email_id.
     */
    private String recipients(String key) {
        Object value = opt(key);
        // A string is returned unchanged, without splitting or trimming.
        if (value instanceof String) {
            return (String) value;
        }
        // A missing key or any other type gives null.
        if (!(value instanceof JSONArray)) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (Object recipient : (JSONArray) value) {
            // Objects give their email_id and other entries give their string form.
            String address = recipient instanceof JSONObject ? ((JSONObject) recipient).optString("email_id", null) : String.valueOf(recipient);
            // Empty and missing addresses are skipped, so ["u1", {}, {"email_id": "u2"}] gives
            // u1,u2, and an empty array gives an empty string.
            if (address != null && !address.isEmpty()) {
                joined.append(joined.length() > 0 ? "," : "").append(address);
            }
        }
        return joined.toString();
    }

    public String getEmailTOAsString() {
        return recipients("to");
    }

    public String getEmailCCAsString() {
        return recipients("cc");
    }

    public String getEmailBCCAsString() {
        return recipients("bcc");
    }

    public String getNotificationType() {
        return optString("type", null);
    }

    public boolean getIsPublic() {
        return optBoolean("is_public", false);
    }

    public void setIsPublic(Boolean isPublic) {
        put("is_public", isPublic);
    }

    public boolean getIsDraft() {
        return optBoolean("is_draft", false);
    }

    public Boolean getIsSystemNotification() {
        // Tri-state: null when the key is absent or JSON null, otherwise the stored flag.
        return has("system_notification") && !isNull("system_notification") ? optBoolean("system_notification") : null;
    }

    public void setIsSystemNotification(Boolean isSystemNotification) {
        put("system_notification", isSystemNotification);
    }
}
