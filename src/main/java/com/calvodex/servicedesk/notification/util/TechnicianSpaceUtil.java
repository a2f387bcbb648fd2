package com.calvodex.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The technician space: the in-application (bell) notifications of technicians. A notification
 * is a DynamicNotifications row with one UserNotifications row per user it is shown to; its type
 * (NOTIFY_TYPE) is described by a DynamicNotificationType row.
 */
public class TechnicianSpaceUtil {

    private static final Logger LOGGER = Logger.getLogger(TechnicianSpaceUtil.class.getName());
    private static final TechnicianSpaceUtil INSTANCE = new TechnicianSpaceUtil();

    private TechnicianSpaceUtil() {
    }

    public static TechnicianSpaceUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the technician space is on: GlobalConfig TechnicianSpace / ENABLED, on unless it
     * is "false".
     */
    public boolean isTSEnabled() throws Exception {
        String enabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "TechnicianSpace");
        return !"false".equalsIgnoreCase(enabled);
    }

    /**
     * Marks the notification read for the user (UserNotifications.ISREAD).
     */
    public void markNotificationAsRead(Long dynamicNotificationId, Long userId) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("UserNotifications");
        updateQuery.setUpdateColumn("ISREAD", Boolean.TRUE);
        updateQuery.setCriteria(new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), dynamicNotificationId, 0)
                .and(new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, 0)));
        DataAccessUtil.getInstance().update(updateQuery);
        NotificationOperationHandler.getInstance().removeFromUserNotificationsCache(dynamicNotificationId, userId);
        LOGGER.log(Level.FINE, "Notification {0} read by {1}", new Object[]{dynamicNotificationId, userId});
    }

    /**
     * The DynamicNotificationType row of the notification type: MESSAGE_URL_KEY is the resource
     * bundle key of the page to open (formatted with the module id) and ISCOMMONNOTIFICATION
     * tells whether the notification belongs to no single helpdesk. Throws when the type is
     * unknown.
     */
    public Row getRedirectUrlForNotification(String notifyType) throws Exception {
        DataObject typeDO = DataAccessUtil.getInstance().get("DynamicNotificationType",
                new Criteria(Column.getColumn("DynamicNotificationType", "NOTIFY_TYPE"), notifyType, 0));
        Row typeRow = typeDO.getRow("DynamicNotificationType");
        if (typeRow == null) {
            throw new Exception("Unknown notification type " + notifyType);
        }
        return typeRow;
    }

    /**
     * Adds a notification of the type about the module's record, shown to each of the users,
     * and puts it in their unread notifications. Extra DynamicNotifications columns may be given
     * in additionalColumns (null for none). Nothing is stored when there are no users.
     */
    public void addUsersNotification(String module, Long moduleId, String notifyType, Long ownerId, List<Long> userIds,
            Map<String, Object> additionalColumns) throws Exception {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        DataObject notificationDO = DataAccessUtil.getInstance().constructDataObject();
        Row notificationRow = new Row("DynamicNotifications");
        notificationRow.set("MODULE", module);
        notificationRow.set("MODULEID", moduleId);
        notificationRow.set("NOTIFY_TYPE", notifyType);
        notificationRow.set("NOTIFY_TIME", System.currentTimeMillis());
        notificationRow.set("OWNERID", ownerId);
        if (additionalColumns != null) {
            for (Map.Entry<String, Object> column : additionalColumns.entrySet()) {
                notificationRow.set(column.getKey(), column.getValue());
            }
        }
        notificationDO.addRow(notificationRow);
        for (Long userId : userIds) {
            Row userRow = new Row("UserNotifications");
            userRow.set("DYNAMICNOTIFICATIONID", notificationRow.get("DYNAMICNOTIFICATIONID"));
            userRow.set("USERID", userId);
            notificationDO.addRow(userRow);
        }
        notificationDO = DataAccessUtil.getInstance().add(notificationDO);
        NotificationOperationHandler.getInstance().updateUserNotificationsCache(notificationDO);
    }

    /**
     * The approval the current user has still to give on the purchase request, or null.
     */
    public Long getApprovalIdForUser(Long moduleId) throws Exception {
        return getPendingApprovalId("PurchaseRequest", moduleId);
    }

    /**
     * The approval the current user has still to give on the module's record (ApprovalDetails
     * with STATUS Pending), or null when there is none.
     */
    public Long getPendingApprovalId(String module, Long moduleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "MODULE"), module, 0)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "MODULEID"), moduleId, 0))
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), ServiceDeskUtil.getInstance().getUserId(), 0))
                .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUS"), "Pending", 0));
        DataObject approvals = DataAccessUtil.getInstance().get("ApprovalDetails", criteria);
        return approvals.containsTable("ApprovalDetails") ? (Long) approvals.getFirstValue("ApprovalDetails", "APPROVALID") : null;
    }
}
