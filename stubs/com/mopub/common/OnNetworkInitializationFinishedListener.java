/*
 * Stand-in for the MoPub SDK's callback of an adapter's network initialization.
 */
package com.mopub.common;

import com.mopub.mobileads.MoPubErrorCode;

public interface OnNetworkInitializationFinishedListener {
    void onNetworkInitializationFinished(Class<? extends AdapterConfiguration> clazz,
                                         MoPubErrorCode moPubErrorCode);
}
