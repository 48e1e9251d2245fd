/*
 * Stand-in for Helpshift's InstallConfig: the notification icons.
 */
package com.helpshift;

public class InstallConfig {
    private final int notificationIcon;
    private final int largeNotificationIcon;

    private InstallConfig(Builder builder) {
        notificationIcon = builder.notificationIcon;
        largeNotificationIcon = builder.largeNotificationIcon;
    }

    public static class Builder {
        private int notificationIcon;
        private int largeNotificationIcon;

        public Builder setNotificationIcon(int notificationIcon) {
            this.notificationIcon = notificationIcon;
            return this;
        }

        public Builder setLargeNotificationIcon(int largeNotificationIcon) {
            this.largeNotificationIcon = largeNotificationIcon;
            return this;
        }

        public InstallConfig build() {
            return new InstallConfig(this);
        }
    }
}
