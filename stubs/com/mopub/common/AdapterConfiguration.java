/*
 * Stand-in for the MoPub SDK's interface of a mediated network's adapter configuration. Only the
 * members the app calls.
 */
package com.mopub.common;

import android.content.Context;

import java.util.Map;

public interface AdapterConfiguration {
    String getAdapterVersion();

    String getNetworkSdkVersion();

    void initializeNetwork(Context context, Map<String, String> configuration,
                           OnNetworkInitializationFinishedListener listener);

    void setMoPubRequestOptions(Map<String, String> moPubRequestOptions);

    Map<String, String> getCachedInitializationParameters(Context context);

    void setCachedInitializationParameters(Context context, Map<String, String> configuration);
}
