package com.fenvavel.atlantis.framework.notifications;

/**
 * Something posted to a NotificationChannel.
 */
public interface Notification {
}
