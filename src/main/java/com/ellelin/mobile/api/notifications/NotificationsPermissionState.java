package com.ellelin.mobile.api.notifications;

/**
 * Whether the user lets the app show notifications.
 */
public enum NotificationsPermissionState {
	DENIED
}
