/*
 * Static entry point that holds one FirebaseAnalyticsSdk, created and initialized on the first
 * init call; calling logEvent before init throws NullPointerException.
 */
package com.ellelin.mobile.api.firebase.analytics;

import com.ellelin.mobile.android.AndroidModules;

public final class FirebaseAnalyticsApi {
    private static FirebaseAnalyticsSdk sdk;

    private FirebaseAnalyticsApi() {

    }

    public static void init() {
        if (sdk == null) {
            sdk = new FirebaseAnalyticsSdk(AndroidModules.ContextProvider.getContext());
            sdk.init();
        }
    }

    public static void logEvent(String eventId, String[] parameters) {
        sdk.logEvent(eventId, parameters);
    }
}
