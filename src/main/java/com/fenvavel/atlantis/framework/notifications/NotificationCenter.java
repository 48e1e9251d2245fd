package com.fenvavel.atlantis.framework.notifications;

import java.util.HashMap;
import java.util.Map;

/**
 * Channels by name; a channel is made the first time it is asked for.
 */
public class NotificationCenter {
    private final Map<String, NotificationChannel> channels = new HashMap<>();

    public synchronized NotificationChannel getChannel(String name) {
        NotificationChannel channel = channels.get(name);
        if (channel == null) {
            channel = new NotificationChannel();
            channels.put(name, channel);
        }
        return channel;
    }

    public void post(Notification notification, String channelName) {
        getChannel(channelName).post(notification);
    }
}
