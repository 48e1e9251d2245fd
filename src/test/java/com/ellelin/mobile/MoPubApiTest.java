/*
 * Drives MoPubApi under Robolectric with its engine natives replaced by a recorder, after starting
 * the game's main activity in each setup. Engine's shadow methods append one text line per native
 * call to a shared static list. engine() settles the main and GL threads, then takes and clears
 * that list, so each assertion sees only the calls made since the previous one. Background
 * AsyncTask work is held on a paused executor until a test runs it. Further tests cover the
 * ordered Initializer steps and the builders for mediated network configuration and mediation
 * settings.
 */
package com.ellelin.mobile;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ellelin.mobile.android.AndroidModules;
import com.fenvavel.atlantis.MainActivity;
import com.mopub.common.MediationSettings;
import com.mopub.mobileads.AdColonyAdapterConfiguration;
import com.mopub.mobileads.AdColonyRewardedVideo;
import com.mopub.mobileads.FacebookAdapterConfiguration;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.TapjoyAdapterConfiguration;
import com.mopub.mobileads.TapjoyRewardedVideo;
import com.mopub.mobileads.UnityAdsAdapterConfiguration;
import com.mopub.mobileads.VungleAdapterConfiguration;
import com.mopub.mobileads.VungleRewardedVideo;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;
import com.fenvavel.atlantis.GameStart;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MoPubApiTest.Engine.class)
public class MoPubApiTest {
    /** Records what reached the engine's MoPubApi natives. */
    @Implements(MoPubApi.class)
    public static class Engine {
        /**
         * Static and synchronized because natives can be recorded from threads other than the
         * test's, and the list outlives each test until startGame empties it.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected void native_initializationFinished(long bridge, long listener) {
            calls.add("initializationFinished " + bridge + " " + listener);
        }

        @Implementation
        protected void native_offersNotAvailable(long bridge, long listener) {
            // The bridge is left out, so expected offer lines such as "offersError 3" name only
            // the listener.
            calls.add("offersNotAvailable " + listener);
        }

        @Implementation
        protected void native_offersError(long bridge, long listener) {
            calls.add("offersError " + listener);
        }

        @Implementation
        protected void native_onImpression(long bridge, String json) {
            calls.add("impression " + bridge + " " + json);
        }
    }

    /**
     * Once startGame installs it, this holds every AsyncTask until a test calls runAll, so
     * background work queued during init runs only when a test asks for it.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Context context;

    @Before
    public void startGame() throws Exception {
        // The static record outlives each test, so it is emptied before the activity starts.
        Engine.calls.clear();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Registers block counts for the app's source directory, so StatFs queries on that path
        // answer with these figures.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir,
                262144, 131072, 131072);
        // Must come before the next line, which reads the context the started app provides.
        Robolectric.buildActivity(MainActivity.class).setup();
        context = AndroidModules.ContextProvider.getContext();
    }

    /** Runs the main thread's posted work, waits for the GL thread and takes what reached the engine. */
    private static List<String> engine() throws InterruptedException {
        GameStart.settle();
        // Copy and clear under the list's own lock, so a call recorded by another thread cannot
        // land between them and be lost.
        synchronized (Engine.calls) {
            List<String> calls = new ArrayList<>(Engine.calls);
            Engine.calls.clear();
            return calls;
        }
    }

    /**
     * Builds a fresh MoPubApi and expects init to report exactly one initializationFinished with
     * this bridge and listener 2, the last init argument; for example, init(7) expects
     * "initializationFinished 7 2".
     */
    private static MoPubApi init(long bridge) throws InterruptedException {
        MoPubApi api = new MoPubApi();
        api.init("unit", "vungle", "tapjoy", "adcolony", "game", "iron", bridge, 2);
        assertEquals(Arrays.asList("initializationFinished " + bridge + " 2"), engine());
        return api;
    }

    @Test
    public void askingForOffersAfterInitReportsTheErrorCode() throws Exception {
        MoPubApi api = new MoPubApi();
        // Before init, asking for offers reports nothing to the engine.
        api.askForOffers(1, 3);
        assertEquals(Collections.emptyList(), engine());

        api = init(1);
        // Nothing loaded: no show, so the ask gets the no-fill error and not a failed show's code.
        api.playVideoAd(1, 4);
        api.askForOffers(1, 3);
        assertEquals(Arrays.asList("offersError 3"), engine());
        assertFalse(api.isOffersAvailable());

        // Calls the SDK's show directly for the same unit; afterwards the ask reports
        // offersNotAvailable with listener 5 and not the error.
        MoPubRewardedVideos.showRewardedVideo("unit");
        api.askForOffers(1, 5);
        assertEquals(Arrays.asList("offersNotAvailable 5"), engine());
    }

    @Test
    public void workaroundInitializesUnityAdsWithMergedParameters() throws Exception {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("gameId", "old");
        parameters.put("mediationOrder", "3");
        // Pre-caches parameters for the Unity Ads adapter, so the test can check that init merges
        // into them and does not replace them.
        new UnityAdsAdapterConfiguration().setCachedInitializationParameters(context, parameters);

        init(1);
        // Runs the AsyncTasks queued during init, which the cached-parameter and log checks below
        // depend on.
        background.runAll();

        // Expected merge: gameId "old" becomes "game", the fifth init argument, while
        // mediationOrder "3" stays.
        parameters.put("gameId", "game");
        assertEquals(parameters, new UnityAdsAdapterConfiguration().getCachedInitializationParameters(context));
        // Takes the newest MoPub-tagged log line, which must report the adapter's successful
        // initialization.
        String last = ShadowLog.getLogsForTag("MoPub").get(ShadowLog.getLogsForTag("MoPub").size() - 1).msg;
        assertTrue(last, last.endsWith(UnityAdsAdapterConfiguration.class
                + " initialized with error code ADAPTER_INITIALIZATION_SUCCESS"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void impressionReachesEngineWithNullValuesReplaced() throws Exception {
        init(7);
        // Reflection reaches ImpressionData's JSON constructor and ImpressionsEmitter's static
        // listener set, so impressions can be handed to whatever listeners init registered.
        Constructor<ImpressionData> impression = ImpressionData.class.getDeclaredConstructor(JSONObject.class);
        impression.setAccessible(true);
        Field listeners = ImpressionsEmitter.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        JSONObject json = new JSONObject().put("adunit_id", "unit").put("publisher_revenue", JSONObject.NULL)
                .put("adgroup_priority", JSONObject.NULL).put("country", JSONObject.NULL);
        // Each listener gets three impressions: one with null fields, one built from null JSON,
        // and a null one.
        for (ImpressionListener listener : (Set<ImpressionListener>) listeners.get(null)) {
            listener.onImpression("unit", impression.newInstance(json));
            listener.onImpression("unit", impression.newInstance((JSONObject) null));
            listener.onImpression("unit", null);
        }

        // Keeps only impressions for bridge 7 and drops the other engine calls.
        List<String> calls = new ArrayList<>();
        for (String call : engine()) {
            if (call.startsWith("impression 7 ")) {
                calls.add(call);
            }
        }
        // One impression is expected: null revenue and priority become 0, the null country becomes
        // a fixed text, and the two calls without data add no impression line.
        assertEquals(Arrays.asList("impression 7 {\"adunit_id\":\"unit\",\"publisher_revenue\":0,"
                + "\"adgroup_priority\":0,\"country\":\"not a country value\"}"), calls);
    }

    @Test
    public void consentChangesOnlyWhileTheSdkAsksForIt() throws Exception {
        // Gives the device a German network country, which this test relies on for the SDK to ask
        // for consent after init.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        MoPubApi api = new MoPubApi();
        // Before init, setting consent still leaves no dialog asked for.
        api.setGdprConsent(true);
        assertFalse(api.shouldShowGdprConsentDialog());

        api = init(1);
        assertTrue(api.shouldShowGdprConsentDialog());
        api.setGdprConsent(false);
        assertFalse(api.shouldShowGdprConsentDialog());
    }

    /**
     * Initializable test double that logs its name when started; a synchronous step finishes
     * inside initialize, and an asynchronous one waits for the test to call finish.
     */
    private static final class Step extends Initializer.Initializable {
        private final String name;
        private final boolean synchronous;
        private final List<String> started;

        Step(String name, boolean synchronous, List<String> started) {
            this.name = name;
            this.synchronous = synchronous;
            this.started = started;
        }

        @Override
        void initialize() {
            started.add(name);
            if (synchronous) {
                finish();
            }
        }
    }

    @Test
    public void initializerRunsStepsInOrderAndEachFinishOnce() {
        // a and d finish at once, while b and c wait for the test.
        List<String> started = new ArrayList<>();
        Step b = new Step("b", false, started);
        Step c = new Step("c", false, started);
        Initializer initializer = new Initializer(new Step("a", true, started), b, c,
                new Step("d", true, started));
        // The second initialize starts nothing new: a ran and finished, and b is still pending.
        initializer.initialize();
        initializer.initialize();
        assertEquals(Arrays.asList("a", "b"), started);
        // A repeated finish of b starts c only once.
        b.finish();
        b.finish();
        assertEquals(Arrays.asList("a", "b", "c"), started);
        // Finishing c starts d, which finishes itself and ends the sequence.
        c.finish();
        assertEquals(Arrays.asList("a", "b", "c", "d"), started);
    }

    @Test
    public void buildersKeyNetworksByAdapterClassAndKeepOrder() {
        // Each network's entry is keyed by its adapter configuration class name.
        Map<String, Map<String, String>> networks = new MediatedNetworkConfigurationBuilder().facebook()
                .vungle("v").tapJoy("t").adColony("a").unityAds("u").ironSource("i").build();
        // Five entries are expected, and five adapter classes each have one key read below.
        assertEquals(5, networks.size());
        assertEquals("true", networks.get(FacebookAdapterConfiguration.class.getName()).get("native_banner"));
        assertEquals("v", networks.get(VungleAdapterConfiguration.class.getName()).get("appId"));
        assertEquals("t", networks.get(TapjoyAdapterConfiguration.class.getName()).get("sdkKey"));
        assertEquals("a", networks.get(AdColonyAdapterConfiguration.class.getName()).get("appId"));
        assertEquals("u", networks.get(UnityAdsAdapterConfiguration.class.getName()).get("gameId"));

        // Settings come out in builder call order, which the index checks below rely on.
        MediationSettings[] settings = new MediationSettingsBuilder().vungle().tapJoy().adColony().build();
        assertEquals(3, settings.length);
        assertTrue(settings[0] instanceof VungleRewardedVideo.VungleMediationSettings);
        assertTrue(settings[1] instanceof TapjoyRewardedVideo.TapjoyMediationSettings);
        assertTrue(settings[2] instanceof AdColonyRewardedVideo.AdColonyGlobalMediationSettings);
    }
}
