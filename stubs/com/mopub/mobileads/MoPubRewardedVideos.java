/*
 * Stand-in for the MoPub SDK's rewarded video API, for a device that has no ad to fill: every
 * load fails with NO_FILL, so no video is ever loaded, and a show without a loaded video fails with
 * VIDEO_NOT_AVAILABLE, as the real SDK reports it. Callbacks come on the main thread. Only the
 * members the app calls.
 */
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MediationSettings;
import com.mopub.common.Preconditions;

public final class MoPubRewardedVideos {
    private static MoPubRewardedVideoListener listener;

    private MoPubRewardedVideos() {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static void loadRewardedVideo(String adUnitId, MediationSettings... mediationSettings) {
        Preconditions.checkNotNull(adUnitId);
        postLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        // No load has ever been filled.
        return false;
    }

    public static void showRewardedVideo(String adUnitId) {
        postLoadFailure(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
    }

    private static void postLoadFailure(final String adUnitId, final MoPubErrorCode errorCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoLoadFailure(adUnitId, errorCode);
                }
            }
        });
    }
}
