/*
 * Persistent settings contract: boolean and string getters that take a fallback value, matching
 * setters, and a per-key remove.
 */
package com.ellelin.mobile.platform;

/**
 * Key-value settings that outlive the process.
 */
public interface Preferences {
    boolean getBooleanPreference(String key, boolean defaultValue);

    String getStringPreference(String key, String defaultValue);

    void putBooleanPreference(String key, boolean value);

    void putStringPreference(String key, String value);

    void removePreference(String key);
}
