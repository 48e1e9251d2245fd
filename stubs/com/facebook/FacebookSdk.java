/*
 * Stand-in for the Facebook SDK's FacebookSdk: keeps the application id and the settings it is
 * given, and runs the SDK's background work (picture downloads) on one worker thread.
 */
package com.facebook;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class FacebookSdk {
    private static final Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "FacebookSdk");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static volatile boolean initialized;
    private static String applicationId;
    private static boolean autoInitEnabled;
    private static boolean fullyInitialized;
    private static boolean advertiserIDCollectionEnabled = true;
    private static boolean autoLogAppEventsEnabled = true;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setApplicationId(String applicationId) {
        FacebookSdk.applicationId = applicationId;
    }

    /**
     * Only sets the flag and ignores the context, while the real SDK uses the context to load its
     * settings and start its components.
     */
    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static Executor getExecutor() {
        return executor;
    }
}
