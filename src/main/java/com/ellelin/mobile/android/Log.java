package com.ellelin.mobile.android;

/**
 * Logger whose messages take "{}" holes filled from args, in order.
 */
public interface Log {
    void info(String tag, String message, Object... args);

    void debug(String tag, String message, Object... args);

    void error(String tag, String message, Object... args);

    void info(String message, Object... args);

    void debug(String message, Object... args);

    void error(String message, Object... args);
}
