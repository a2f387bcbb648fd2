package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps, per user, the ids of the technician-space (bell) notifications the user has not read,
 * so the bell count needs no query. New notifications are added after they are stored; reading
 * one removes it.
 */
public class NotificationOperationHandler {

    private static final Logger LOGGER = Logger.getLogger(NotificationOperationHandler.class.getName());
    private static final NotificationOperationHandler INSTANCE = new NotificationOperationHandler();

    private final Map<Long, Set<Long>> unreadNotifications = new ConcurrentHashMap<>();

    private NotificationOperationHandler() {
    }

    public static NotificationOperationHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the stored notifications of the DataObject to the cache: each UserNotifications row
     * (DYNAMICNOTIFICATIONID, USERID) becomes an unread notification of that user.
     */
    public void updateUserNotificationsCache(DataObject notificationDO) throws Exception {
        if (notificationDO == null || !notificationDO.containsTable("UserNotifications")) {
            return;
        }
        Iterator<?> rows = notificationDO.getRows("UserNotifications");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long userId = row.getLong("USERID");
            Long notificationId = row.getLong("DYNAMICNOTIFICATIONID");
            if (userId != null && notificationId != null) {
                unreadNotifications.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet()).add(notificationId);
            }
        }
        LOGGER.log(Level.FINE, "User notifications cache updated");
    }

    /**
     * Drops a notification the user has read from the user's unread set.
     */
    void removeFromUserNotificationsCache(Long notificationId, Long userId) {
        unreadNotifications.getOrDefault(userId, Collections.emptySet()).remove(notificationId);
    }
}
