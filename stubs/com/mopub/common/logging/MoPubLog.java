/*
 * Stand-in for the MoPub SDK's logger: writes to the Android log under the tag "MoPub". Only the
 * members the app calls.
 */
package com.mopub.common.logging;

import android.util.Log;

public final class MoPubLog {
    private MoPubLog() {
    }

    public enum SdkLogEvent {
        CUSTOM,
        CUSTOM_WITH_THROWABLE
    }

    public static void log(SdkLogEvent event, Object... args) {
        StringBuilder message = new StringBuilder(event.name());
        Throwable throwable = null;
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                throwable = (Throwable) arg;
            } else {
                message.append(' ').append(arg);
            }
        }
        Log.d("MoPub", message.toString(), throwable);
    }
}
