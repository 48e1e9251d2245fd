package com.fenvavel.atlantis.framework.notifications;

import java.util.HashMap;
import java.util.Map;

/**
 * Channels by name; a channel is made the first time it is asked for.
 */
public class NotificationCenter {
    private final Map<String, NotificationChannel2> channels = new HashMap<>();

    public synchronized NotificationChannel2 getChannel(String name) {
        NotificationChannel2 channel = channels.get(name);
        if (channel == null) {
            channel = new NotificationChannel2();
            channels.put(name, channel);
        }
        return channel;
    }

    public void post(Notification2 notification, String channelName) {
        getChannel(channelName).post(notification);
    }
}
