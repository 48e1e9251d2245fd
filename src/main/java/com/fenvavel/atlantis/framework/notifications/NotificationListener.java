package com.fenvavel.atlantis.framework.notifications;

public interface NotificationListener {
    /**
     * @return true when the notification was handled.
     */
    boolean onNotification(Notification notification);
}
