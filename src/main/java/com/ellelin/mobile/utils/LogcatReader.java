package com.ellelin.mobile.utils;

/**
 * Reader of the device log. It is active only while reading, which nothing starts.
 */
public class LogcatReader {
    private boolean active;

    public boolean isActive() {
        return active;
    }
}
