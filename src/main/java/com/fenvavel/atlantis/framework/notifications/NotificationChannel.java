package com.fenvavel.atlantis.framework.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named channel; each posted notification goes to its listeners in the order they were added.
 */
public class NotificationChannel {
    private final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(NotificationListener listener) {
        listeners.add(listener);
    }

    void post(Notification notification) {
        for (NotificationListener listener : listeners) {
            listener.onNotification(notification);
        }
    }
}
