/*
 * Runs a fixed list of SDK setup steps strictly one after another. The constructor binds each step
 * to this runner and queues it in argument order; initialize starts the first step only once, and
 * every later step starts only when the previous one calls finish, which polls the next from the
 * queue. A step that never calls finish halts the chain, and an empty queue ends it quietly. For
 * steps a, b, c: initialize runs a, a.finish runs b, b.finish runs c, c.finish finds nothing.
 */
package com.ellelin.mobile;

import android.app.Activity;

import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdRevenueWrapperType;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.LinkedList;
import java.util.Queue;

public final class Initializer {

    private final Queue<Initializable> queue = new LinkedList<>();
    private boolean initializationStarted;

    public Initializer(Initializable... initializables) {
        for (Initializable initializable : initializables) {
            initializable.setInitializer(this);
            queue.add(initializable);
        }
    }

    /**
     * Guarded so repeated calls don't restart the chain or skip ahead by polling extra steps.
     */
    public void initialize() {
        if (!initializationStarted) {
            initializationStarted = true;
            next();
        }
    }

    void next() {
        Initializable initializable = queue.poll();
        if (initializable != null) {
            initializable.initialize();
        }
    }

    static abstract class Initializable {

        private boolean finished;
        private Initializer initializer;

        /**
         * A second finish from the same step, for example from two listener callbacks, is ignored,
         * so one step advances the chain at most once. Requires setInitializer to have been
         * called, which only the Initializer constructor does.
         */
        void finish() {
            if (!finished) {
                finished = true;
                initializer.next();
            }
        }

        abstract void initialize();

        void setInitializer(Initializer initializer) {
            this.initializer = initializer;
        }
    }

    public final static class MoPubSdkInitializable extends Initializable {

        private final Activity activity;
        private final SdkConfiguration config;
        private final SdkInitializationListener listener;

        public MoPubSdkInitializable(Activity activity,
                                     SdkConfiguration config,
                                     SdkInitializationListener listener) {
            this.activity = activity;
            this.config = config;
            this.listener = listener;
        }

        @Override
        public void initialize() {
            // The caller's listener runs before finish, so its work comes before the next step
            // starts.
            MoPub.initializeSdk(activity, config, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    listener.onInitializationFinished();
                    finish();
                }
            });
        }
    }

    public final static class TapJoyInitializable extends Initializable {

        private final String sdkKey;
        private final Activity activity;

        public TapJoyInitializable(String sdkKey, Activity activity) {
            this.sdkKey = sdkKey;
            this.activity = activity;
        }

        @Override
        public void initialize() {
            // Both failure and success call finish, so later steps run whether or not the
            // connection succeeds.
            Tapjoy.connect(activity, sdkKey, null, new TJConnectListener() {
                @Override
                public void onConnectFailure() {
                    finish();
                }

                @Override
                public void onConnectSuccess() {
                    finish();
                }
            });
        }
    }

    public final static class ApplicationILRDInitializable extends Initializable {

        private final ImpressionListener impressionListener;

        public ApplicationILRDInitializable(ImpressionListener impressionListener) {
            this.impressionListener = impressionListener;
        }

        @Override
        void initialize() {
            // Registers the listener and finishes at once, so the next step starts within this
            // same call stack.
            ImpressionsEmitter.addListener(impressionListener);
            finish();
        }
    }

    public final static class AppsFlyerILRDInitializable extends Initializable {

        private final Activity activity;

        public AppsFlyerILRDInitializable(Activity activity) {
            this.activity = activity;
        }

        @Override
        void initialize() {
            AppsFlyerAdRevenue.initialize(
                    new AppsFlyerAdRevenue.Builder(activity.getApplication())
                    .addNetworks(AppsFlyerAdRevenueWrapperType.MOPUB).build());
            AppsFlyerAdRevenue.moPubWrapper().recordImpressionData();
            finish();
        }
    }


    public final static class InitializationWorkaroundInitializable extends Initializable {

        private final Activity activity;
        private final SdkConfiguration config;

        public InitializationWorkaroundInitializable(Activity activity, SdkConfiguration config) {
            this.activity = activity;
            this.config = config;
        }

        @Override
        void initialize() {
            // Finishes as soon as the background task is queued, without waiting for the adapter
            // networks it initializes.
            InitializationWorkaround.workaround(activity, config);
            finish();
        }
    }
}
