/*
 * Stand-in for the MoPub SDK's reward type; the app only names it in a listener signature.
 */
package com.mopub.common;

public final class MoPubReward {
    private MoPubReward() {
    }
}
