/*
 * Stand-in for the MoPub SDK's initialization callback. Only the members the app calls.
 */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
