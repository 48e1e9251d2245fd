/*
 * Preferences backed by the app's private SharedPreferences file named after the package, except
 * five profiling keys that live only in an in-memory map and are lost when the process ends. Each
 * get and put first checks the key against that list to choose the store. Writes to the file use
 * commit, which blocks until the write finishes.
 */
package com.ellelin.mobile.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellelin.mobile.platform.Preferences;
import com.ellelin.mobile.utils.ProfilingUtils;

import java.util.HashMap;
import java.util.Map;

public class AndroidPreferences implements Preferences, ProfilingUtils.ProfilingConstants {
    private Map<String, Object> ramPrefs = new HashMap<>();
    /**
     * Matched exactly with equals; any other key goes to SharedPreferences.
     */
    private String[] ramPrefKeys = {"PROF_FPS", "PROF_DRAW", "PROF_MOTION", "PROF_UPD", "PROF_GC"};

    private final SharedPreferences preferences;

    public AndroidPreferences(final Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The cast is unchecked, so a value stored with one type and read with another fails with
     * ClassCastException in the caller.
     */
    private <T> T getRamPref(String key, T defaultValue) {
        if (ramPrefs.containsKey(key)) {
            return (T) ramPrefs.get(key);
        }
        return defaultValue;
    }

    private boolean isRamPref(String key) {
        for (int i = 0; i < ramPrefKeys.length; ++i) {
            if (ramPrefKeys[i].equals(key)) {
                return true;
            }
        }

        return false;
    }

    private void putRamPref(String key, Object value) {
        ramPrefs.put(key, value);
    }

    @Override
    public boolean getBooleanPreference(final String key, final boolean defaultValue) {
        if (isRamPref(key)) {
            return getRamPref(key, defaultValue);
        }

        return preferences.getBoolean(key, defaultValue);
    }

    @Deprecated
    public SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    public String getStringPreference(final String key, final String defaultValue) {
        if (isRamPref(key)) {
            return getRamPref(key, defaultValue);
        }
        return preferences.getString(key, defaultValue);
    }

    @Override
    public void putBooleanPreference(final String key, final boolean value) {
        if (isRamPref(key)) {
            putRamPref(key, value);
        } else {
            preferences.edit().putBoolean(key, value).commit();
        }
    }

    @Override
    public void putStringPreference(final String key, final String value) {
        if (isRamPref(key)) {
            putRamPref(key, value);
        } else {
            preferences.edit().putString(key, value).commit();
        }
    }

    /**
     * Removes only from the file, asynchronously through apply; the in-memory keys keep their
     * values.
     */
    @Override
    public void removePreference(final String key) {
        preferences.edit().remove(key).apply();
    }
}
