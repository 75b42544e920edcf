/*
 * Adds to per-user unread counts held in memory in one static map, one step per unread
 * notification row passed in.
 */
package com.calvodex.servicedesk.notification.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Counts of unread bell notifications per user, kept up to date as notifications are added.
 */
public class NotificationOperationHandler {

    private static final NotificationOperationHandler INSTANCE = new NotificationOperationHandler();
    /**
     * Keyed by user id; merge on a ConcurrentHashMap lets concurrent calls add without losing
     * counts. The counts live only in this JVM and start empty.
     */
    private static final Map<Long, Integer> UNREAD = new ConcurrentHashMap<>();

    public static NotificationOperationHandler getInstance() {
        return INSTANCE;
    }

    public void updateUserNotificationsCache(DataObject notifications) throws Exception {
        if (notifications == null || !notifications.containsTable("UserNotification")) {
            return;
        }
        for (Iterator<?> it = notifications.getRows("UserNotification"); it.hasNext();) {
            Row row = (Row) it.next();
            // Anything but Boolean.TRUE counts as unread, null included; e.g. three such rows for
            // user 5 raise its count by 3.
            if (!Boolean.TRUE.equals(row.get("IS_READ"))) {
                UNREAD.merge((Long) row.get("USERID"), 1, Integer::sum);
            }
        }
    }
}
