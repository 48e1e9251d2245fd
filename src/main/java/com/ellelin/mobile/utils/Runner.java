package com.ellelin.mobile.utils;

/**
 * Runs a runnable on some thread of its choice.
 */
public interface Runner {
    void run(Runnable runnable);
}
