/*
 * Wraps Firebase Analytics: init gets the instance once, and logEvent turns a flat key/value
 * string array into an event bundle.
 */
package com.ellelin.mobile.api.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class FirebaseAnalyticsSdk {
    private final Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalyticsSdk(Context context) {
        mContext = context;
    }

    public void init() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        }
    }

    public void logEvent(String eventId, String[] parameters) {
        if (mFirebaseAnalytics == null) {
            throw new IllegalStateException("FirebaseAnalytics should be initialized.");
        }

        // Parameters alternate key and value; a null array logs the event with an empty bundle.
        String[] values = parameters == null ? new String[0] : parameters;
        Bundle bundle = new Bundle();
        for (int i = 0; i < values.length; i += 2) {
            String key = values[i];
            // An odd-length array throws ArrayIndexOutOfBoundsException when it reaches the last
            // key.
            String val = values[i + 1];
            switch (key) {
                // "value" and "price" are stored as doubles, e.g. ["price","1.5","item","x"] gives
                // price=1.5 and item="x"; a non-numeric value throws NumberFormatException, and a
                // null key throws NullPointerException in the switch.
                case "value":
                case "price":
                    bundle.putDouble(key, Double.valueOf(val));
                    break;

                default:
                    bundle.putString(key, val);
            }
        }

        mFirebaseAnalytics.logEvent(eventId, bundle);
    }
}
