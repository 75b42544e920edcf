package com.calvodex.servicedesk.notification.plugin;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Pushes new bell notifications to the users they are for; the browser reads them from
 * UserNotification, so the push marks each row as delivered (DELIVERED_TIME) and logs it.
 */
public class NotificationActionInvoker {

    private static final NotificationActionInvoker INSTANCE = new NotificationActionInvoker();
    private static final Logger LOGGER = Logger.getLogger(NotificationActionInvoker.class.getName());

    public static NotificationActionInvoker getInstance() {
        return INSTANCE;
    }

    public void pushNotification(DataObject notifications) throws Exception {
        if (notifications == null || !notifications.containsTable("UserNotification")) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Iterator<?> it = notifications.getRows("UserNotification"); it.hasNext();) {
            Row row = (Row) it.next();
            row.set("DELIVERED_TIME", now);
            notifications.updateRow(row);
            LOGGER.log(Level.INFO, "Notification {0} pushed to user {1}", new Object[]{row.get("NOTIFY_TYPE"), row.get("USERID")});
        }
        com.adventnet.persistence.DataAccess.update(notifications);
    }
}
