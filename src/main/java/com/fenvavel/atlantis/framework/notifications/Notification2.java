package com.fenvavel.atlantis.framework.notifications;

/**
 * Something posted to a NotificationChannel2.
 */
public interface Notification2 {
}
