package com.ellelin.mobile.api;

/**
 * Told when the cached Facebook profile changes.
 */
public interface ProfileListener {
    void onChanged();
}
