/*
 * Reads the subject, content and enabled flag of a notification template by type. Every lookup is
 * delegated to NotificationFactory, so all three use the same NotificationContent query.
 */
package com.adventnet.servicedesk.notification.util;

/**
 * The subject, content and on/off state of a notification template ("NotificationContent").
 */
public class NotificationStringParser {

    private static NotificationStringParser instance;

    public static synchronized NotificationStringParser getInstance() {
        if (instance == null) {
            instance = new NotificationStringParser();
        }
        return instance;
    }

    public String getSubjectConfiguration(String notificationType) throws Exception {
        return NotificationFactory.getInstance().getNotificationConfigEntry(notificationType, "SUBJECT");
    }

    public String getContentConfiguration(String notificationType) throws Exception {
        return NotificationFactory.getInstance().getNotificationConfigEntry(notificationType, "CONTENT");
    }

    public boolean isNotificationEnabled(String notificationType) throws Exception {
        // ISENABLED is read through its string form, so only text equal to true, ignoring case,
        // enables the template; a null value counts as disabled.
        Object enabled = NotificationFactory.getInstance().getNotificationDetails(notificationType).getFirstValue("NotificationContent", "ISENABLED");
        return enabled != null && Boolean.parseBoolean(enabled.toString());
    }
}
