package com.calvodex.sdpod.v3api.notification;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Notification state of a request, and the texts of notifications.
 */
public class NotificationV3APIUtil {

    private static NotificationV3APIUtil util = null;

    public static synchronized NotificationV3APIUtil getInstance() {
        if (util == null) {
            util = new NotificationV3APIUtil();
        }
        return util;
    }

    public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest) {
        Object transientObject = apiRequest.getTransientValue("notification_transient_object");
        if (!(transientObject instanceof NotificationTransientObject)) {
            transientObject = new NotificationTransientObject();
            apiRequest.setTransientValue("notification_transient_object", transientObject);
        }
        return (NotificationTransientObject) transientObject;
    }

    /**
     * Why an incoming mail was threaded to the record, in the user's language ("notification.threaded.reason.{reason}").
     */
    public String getThreadedReasonDescription(String reason, String moduleName, Long userId) {
        if (reason == null) {
            return null;
        }
        try {
            return java.text.MessageFormat.format(new SDResourceBundle(userId).getString("notification.threaded.reason." + reason), moduleName);
        } catch (Exception e) {
            return reason.replace('_', ' ') + " (" + moduleName + ")";
        }
    }
}
