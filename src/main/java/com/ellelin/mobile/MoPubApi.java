/*
 * Connects native code, addressed by pairs of long pointers, to the MoPub rewarded-video SDK on
 * Android. `init` stores the ad unit ID, then on the UI thread builds an SDK configuration with
 * mediated networks and runs a chain of initializables. When MoPub's initializer finishes, it
 * installs the rewarded-video listener and sets `moPubInitialized`, which gates every other entry
 * point. `askForOffers` and `playVideoAd` put a pointer pair in a pending set before calling the
 * SDK; the SDK callbacks drain that set and pass each outcome to a native method on the rendering
 * thread. Impression data is turned into JSON text, with its null values replaced, before it
 * reaches native code.
 */
package com.ellelin.mobile;

import android.content.Intent;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.ellelin.mobile.android.ActivityLifecycleListener;
import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.android.BaseActivity;
import com.ellelin.mobile.utils.RenderingThreadRunner;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class MoPubApi
{
    /**
     * Pairs waiting for a playback outcome; a close or a playback error notifies all of them and
     * empties the set.
     */
    private final Set<AdListener> showVideoSet = new HashSet<AdListener>();
    /**
     * Pairs waiting for a load outcome; a load success or failure notifies all of them and empties
     * the set.
     */
    private final Set<AdListener> askOffersSet = new HashSet<AdListener>();

    private final RenderingThreadRunner glThread = new RenderingThreadRunner();

    /**
     * Read once when the object is built; the context must be a `BaseActivity`, or the cast throws
     * `ClassCastException`.
     */
    final BaseActivity activity = (BaseActivity) AndroidModules.ContextProvider.getContext();

    /**
     * Set only by the MoPub initialization callback; until then the offer, playback and GDPR
     * methods do nothing or return false.
     */
    private boolean moPubInitialized = false;
    /**
     * Assigned on the caller's thread before the UI work is posted, so `isOffersAvailable` can see
     * it even before the SDK is ready.
     */
    private String adUnitId;

    /**
     * Built once and reused for every rewarded-video load.
     */
    private final MediationSettings[] mediators;

    public MoPubApi()
    {
        // Passes each activity lifecycle event to the matching static MoPub hook, so the SDK
        // follows the activity's state.
        activity.addListener(new ActivityLifecycleListener() {
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
            public void onCreate() { MoPub.onCreate(activity); }
            public void onDestroy() { MoPub.onDestroy(activity); }
            public void onPause() { MoPub.onPause(activity); }
            public void onResume() { MoPub.onResume(activity); }
            public void onStop() { MoPub.onStop(activity); }
            public void onStart() { MoPub.onStart(activity); }
        });

        mediators = new MediationSettingsBuilder()
            .vungle()
            .tapJoy()
            .adColony()
            .build();
    }

    /**
     * The pointer pair is captured here and handed back unchanged to native code once MoPub
     * reports that setup is done.
     */
    final SdkInitializationListener getMoPubInitializationListener(final long bridgePointer, final long listenerPointer)
    {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // The listener is registered before the flag is set, so no offer request can reach
                // the SDK without a listener in place.
                MoPubRewardedVideos.setRewardedVideoListener(getRewardedVideoListener());
                MoPub.getPersonalInformationManager();

                glThread(new Runnable() {
                    public void run() { native_initializationFinished(bridgePointer, listenerPointer); }
                });

                moPubInitialized = true;
            }
        };
    }

    /**
     * Every callback ignores its ad unit argument, so every pending pair is notified whichever
     * unit the event came from.
     */
    private MoPubRewardedVideoListener getRewardedVideoListener() {
        return new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoClosed(String unused) {
                // Each runnable captures its own listener, so clearing the set right after posting
                // does not affect callbacks still queued.
                for (final AdListener listener : showVideoSet)
                    glThread(new Runnable() {
                        public void run() { native_videoFinished(listener.bridgePointer, listener.listenerPointer); }
                    });
                showVideoSet.clear();
            }

            @Override
            public void onRewardedVideoLoadFailure(final String unused, final MoPubErrorCode errorCode) {
                for (final AdListener listener : askOffersSet)
                    glThread(new Runnable() {
                        public void run() {
                            // Only `VIDEO_NOT_AVAILABLE` is reported as "no offers"; any other
                            // error code, such as a network failure, is reported as an error.
                            if (errorCode == MoPubErrorCode.VIDEO_NOT_AVAILABLE)
                                native_offersNotAvailable(listener.bridgePointer, listener.listenerPointer);
                            else native_offersError(listener.bridgePointer, listener.listenerPointer);
                        }
                    });
                askOffersSet.clear();
            }

            @Override
            public void onRewardedVideoLoadSuccess(String unused) {
                for (final AdListener listener : askOffersSet)
                    glThread(new Runnable() {
                        public void run() { native_offersAvailable(listener.bridgePointer, listener.listenerPointer); }
                    });
                askOffersSet.clear();
            }

            @Override
            public void onRewardedVideoPlaybackError(String unused, MoPubErrorCode error) {
                for (final AdListener listener : showVideoSet)
                    glThread(new Runnable() {
                        public void run() { native_videoError(listener.bridgePointer, listener.listenerPointer); }
                    });
                showVideoSet.clear();
            }

            // Clicks, completion and start are not forwarded; native code learns of the end of
            // playback only through a close or a playback error.
            @Override public void onRewardedVideoClicked(String unused) {}
            @Override public void onRewardedVideoCompleted(Set<String> unused, MoPubReward reward) {}
            @Override public void onRewardedVideoStarted(String adUnitId) {}
        };
    }

    final void glThread(final Runnable callback) { glThread.run(callback); }

    /**
     * Returns null when the data or its JSON form is null; the impression listener then sends
     * nothing to native code.
     */
    final String impressionToString(final ImpressionData impressionData) {
        if (impressionData == null)
            return null;
        JSONObject jsonObject = tryToChangeNullValues(impressionData.getJsonRepresentation());
        if (jsonObject == null)
            return null;
        return jsonObject.toString();
    }

    /**
     * Replaces null values in place: `publisher_revenue` becomes 0.0, `adgroup_priority` becomes
     * 0, and any other key gets a text placeholder, so a null `currency` becomes "not a currency
     * value". A key whose replacement throws is removed through the iterator instead. The same
     * object is returned.
     */
    private JSONObject tryToChangeNullValues(JSONObject json)
    {
        if (json == null)
            return null;

        for (final Iterator<String> it = json.keys(); it.hasNext();) {
            String key = it.next();
            if (json.has(key) && json.isNull(key))
                try
                {
                    json.put(key, "publisher_revenue".equals(key) ? 0.0d :
                            "adgroup_priority".equals(key) ? 0 :
                                    String.format("not a %s value", key));
                }
                catch (Throwable t)
                {
                    it.remove();
                }
        }
        return json;
    }

    /**
     * Runs the task on the activity's UI thread, where the SDK calls here are made.
     */
    private void uiThread(Runnable runnable) { activity.runOnUiThread(runnable); }

    /**
     * A request arriving before initialization, or while a video is already loaded, is dropped,
     * and that pair never receives a callback.
     */
    public void askForOffers(final long bridgePointer, final long listenerPointer) {
        uiThread(new Runnable() {
            @Override
            public void run() {
                if (moPubInitialized && !isOffersAvailable()) {
                    askOffersSet.add(new AdListener(bridgePointer, listenerPointer));
                    MoPubRewardedVideos.loadRewardedVideo(adUnitId, mediators);
                }
            }
        });
    }

    /**
     * `unityAdsGameId` and `ironSourceAppKey` feed only the mediated-network configuration;
     * `tapJoySdkKey` also goes to its own initializable.
     */
    public void init(final String adUnitId,
                     final String vungleAppId,
                     final String tapJoySdkKey,
                     final String adColonyAppId,
                     final String unityAdsGameId,
                     final String ironSourceAppKey,
                     final long bridgePointer, final long listenerPointer)
    {
        this.adUnitId = adUnitId;

        uiThread(new Runnable() {
            @Override
            public void run() {
                SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(adUnitId);

                final Map<String, Map<String, String>> mediatedNetworks = new MediatedNetworkConfigurationBuilder()
                    .facebook()
                    .vungle(vungleAppId)
                    .tapJoy(tapJoySdkKey)
                    .adColony(adColonyAppId)
                    .unityAds(unityAdsGameId)
                    .ironSource(ironSourceAppKey)
                    .build();

                // Each adapter class name is registered with its own settings map, as produced by
                // the builder.
                for (String adNetworkClassName :
                        mediatedNetworks.keySet()) {
                    configBuilder.withMediatedNetworkConfiguration(adNetworkClassName,
                            mediatedNetworks.get(adNetworkClassName));
                }

                final SdkConfiguration sdkConfiguration = configBuilder.build();

                // Only the MoPub initializable carries the listener that sets `moPubInitialized`;
                // the impression listener posts each impression to the rendering thread and
                // forwards it only if it converts to non-null text.
                Initializer initializer = new Initializer(
                 new Initializer.InitializationWorkaroundInitializable(activity, sdkConfiguration),
                 new Initializer.AppsFlyerILRDInitializable(activity),
                 new Initializer.ApplicationILRDInitializable(new ImpressionListener() {
                     @Override
                     public void onImpression(final String unused, final ImpressionData impressionData) {
                         glThread(new Runnable() {
                             @Override
                             public void run() {
                                 String jsonRepresentationStr = impressionToString(impressionData);
                                 if (jsonRepresentationStr != null)
                                     native_onImpression(bridgePointer, jsonRepresentationStr);
                             }
                         });
                     }
                 }),
                 new Initializer.TapJoyInitializable(tapJoySdkKey, activity),
                 new Initializer.MoPubSdkInitializable(activity,
                                           sdkConfiguration,
                                           getMoPubInitializationListener(bridgePointer, listenerPointer))
                );

                // try to initialize all libs
                initializer.initialize();
            }
        });
    }

    /**
     * True only when the SDK is ready, an ad unit is known and the SDK reports a loaded video for
     * that unit.
     */
    public boolean isOffersAvailable() {
        return moPubInitialized && adUnitId != null && MoPubRewardedVideos.hasRewardedVideo(adUnitId);
    }

    /**
     * A request made while no video is loaded is dropped silently, and the pair is never told.
     */
    public void playVideoAd(final long bridgePointer, final long listenerPointer)
    {
        uiThread(new Runnable() {
            @Override
            public void run() {
                if (moPubInitialized && isOffersAvailable()) {
                    showVideoSet.add(new AdListener(bridgePointer, listenerPointer));
                    MoPubRewardedVideos.showRewardedVideo(adUnitId);
                }
            }
        });
    }

    /**
     * Ignored before initialization; consent is changed only while the manager still wants the
     * dialog shown, so once consent is settled, later calls have no effect.
     */
    public void setGdprConsent(boolean hasConsent)
    {
        if (!moPubInitialized)
            return;

        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        if (manager.shouldShowConsentDialog()) {
            if (hasConsent)
                manager.grantConsent();
            else
                manager.revokeConsent();
        }
    }

    /**
     * Returns false before initialization or when no manager is available.
     */
    public boolean shouldShowGdprConsentDialog()
    {
        if (!moPubInitialized)
            return false;

        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        return manager != null && manager.shouldShowConsentDialog();
    }

    /**
     * The native methods receive back the exact pointer pair given by the request they answer, so
     * native code can find the matching bridge and listener.
     */
    private native void native_initializationFinished(long bridgePointer, long listenerPointer);
    private native void native_initializationFailed(long bridgePointer, long listenerPointer);

    private native void native_offersNotAvailable(long bridgePointer, long listenerPointer);
    private native void native_offersAvailable(long bridgePointer, long listenerPointer);
    private native void native_offersError(long bridgePointer, long listenerPointer);

    /**
     * Package-private and keyed by the bridge pointer alone, because impressions are not tied to
     * any single request.
     */
    final native void native_onImpression(long bridgePointer, String jsonRepresentationStr);

    private native void native_videoFinished(long bridgePointer, long listenerPointer);
    private native void native_videoAborted(long bridgePointer, long listenerPointer);
    private native void native_videoError(long bridgePointer, long listenerPointer);
}
