/*
 * Stand-in for the AppsFlyer ad revenue SDK's MoPub wrapper: recording registers an impression
 * listener with MoPub, once, which logs each impression's revenue data. Only the members the app
 * calls.
 */
package com.appsflyer.adrevenue.adnetworks.mopub;

import android.util.Log;

import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;

public final class AppsFlyerMoPubWrapper {
    private static final AppsFlyerMoPubWrapper INSTANCE = new AppsFlyerMoPubWrapper();

    private boolean recording;

    private AppsFlyerMoPubWrapper() {
    }

    public static AppsFlyerMoPubWrapper instance() {
        return INSTANCE;
    }

    public synchronized void recordImpressionData() {
        if (recording) {
            return;
        }
        recording = true;
        ImpressionsEmitter.addListener(new ImpressionListener() {
            @Override
            public void onImpression(String adUnitId, ImpressionData impressionData) {
                Log.d("AppsFlyerAdRevenue", "MoPub impression of " + adUnitId + ": "
                        + (impressionData == null ? null : impressionData.getJsonRepresentation()));
            }
        });
    }
}
