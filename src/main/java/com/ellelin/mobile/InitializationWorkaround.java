/*
 * Runs network initialization for the Unity Ads adapter configuration outside MoPub's own startup.
 * workaround puts that one class name in a set, builds a listener that only logs each network's
 * result code, and starts CustomInitializationTask through AsyncTasks.safeExecuteOnExecutor with
 * the mediated network configurations and request options taken from the SdkConfiguration. The
 * task instantiates each named class by reflection on a background thread, merges cached and
 * configured parameters, stores the merged map back, applies request options and calls
 * initializeNetwork. workaround returns as soon as the task is queued, so callers don't wait for
 * any network to finish.
 */
package com.ellelin.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.mopub.common.AdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.common.Preconditions;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.util.AsyncTasks;
import com.mopub.common.util.Reflection;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.UnityAdsAdapterConfiguration;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Deprecated
public final class InitializationWorkaround {

    public static void workaround(Activity activity, SdkConfiguration sdkConfiguration) {
        final Set<String> classesNeedingInitialization = new HashSet<>();
        classesNeedingInitialization.add(UnityAdsAdapterConfiguration.class.getName());

        if (classesNeedingInitialization.isEmpty()) {
            return;
        }

        // Both arguments are checked non-null before logging; this listener is the only place a
        // network's outcome is reported, since the task's result map goes nowhere.
        final OnNetworkInitializationFinishedListener
                onNetworkInitializationFinishedListener
                = new OnNetworkInitializationFinishedListener() {
            @Override
            public void onNetworkInitializationFinished(
                    final Class<? extends AdapterConfiguration> adapterConfigurationClass,
                    final MoPubErrorCode errorCode) {
                Preconditions.checkNotNull(adapterConfigurationClass);
                Preconditions.checkNotNull(errorCode);

                MoPubLog.log(MoPubLog.SdkLogEvent.CUSTOM, adapterConfigurationClass
                        + " initialized with error code "
                        + errorCode);
            }
        };

        AsyncTasks.safeExecuteOnExecutor(
                new CustomInitializationTask(
                        activity,
                        classesNeedingInitialization,
                        sdkConfiguration.getMediatedNetworkConfigurations(),
                        sdkConfiguration.getMoPubRequestOptions(),
                        onNetworkInitializationFinishedListener));
    }

    private static class CustomInitializationTask extends AsyncTask<Void, Void, Map<String,
            AdapterConfiguration>> {
        /**
         * Holds the context weakly so the task doesn't keep an Activity alive; each adapter
         * rereads it and is skipped when it has been collected.
         */
        private final WeakReference<Context> weakContext;
        private final Set<String> adapterConfigurationClasses;
        private final Map<String, Map<String, String>> networkMediationConfigurations;
        private final Map<String, Map<String, String>> moPubRequestOptions;
        private final OnNetworkInitializationFinishedListener
                adapterConfigurationsInitializationListener;

        CustomInitializationTask(final Context context,
                                 final Set<String> adapterConfigurationClasses,
                                 final Map<String, Map<String, String>> networkMediationConfigurations,
                                 final Map<String, Map<String, String>> moPubRequestOptions,
                                 final OnNetworkInitializationFinishedListener
                                         adapterConfigurationsInitializationListener) {
            // Every argument must be non-null; the checks fail at construction, before the task is
            // queued.
            Preconditions.checkNotNull(context);
            Preconditions.checkNotNull(adapterConfigurationClasses);
            Preconditions.checkNotNull(networkMediationConfigurations);
            Preconditions.checkNotNull(moPubRequestOptions);
            Preconditions.checkNotNull(adapterConfigurationsInitializationListener);

            this.weakContext = new WeakReference<>(context);
            this.adapterConfigurationClasses = adapterConfigurationClasses;
            this.networkMediationConfigurations = networkMediationConfigurations;
            this.moPubRequestOptions = moPubRequestOptions;
            this.adapterConfigurationsInitializationListener
                    = adapterConfigurationsInitializationListener;
        }

        @Override
        protected Map<String, AdapterConfiguration> doInBackground(
                final Void... params) {
            final Map<String, AdapterConfiguration> adapterConfigurations
                    = new HashMap<>();

            // Each class name is handled on its own: a failure for one is logged and the loop
            // moves on, so the returned map holds only adapters that reached initializeNetwork.
            for (final String className : adapterConfigurationClasses) {
                final AdapterConfiguration
                        adapterConfiguration;
                try {
                    // Any exception from reflective construction, not only a missing class, lands
                    // in the catch below and is reported as a class that can't be found.
                    adapterConfiguration = Reflection
                            .instantiateClassWithEmptyConstructor(className,
                                    AdapterConfiguration.class);
                } catch (Exception exception) {
                    MoPubLog.log(MoPubLog.SdkLogEvent.CUSTOM_WITH_THROWABLE, "Unable to find class " + className,
                            exception);
                    continue;
                }

                final Context context = weakContext.get();
                if (context == null) {
                    MoPubLog.log(MoPubLog.SdkLogEvent.CUSTOM, "Context null. Unable to "
                            + "initialize adapter configuration " + className);
                    continue;
                }

                final Map<String, String> networkMediationConfiguration =
                        networkMediationConfigurations.get(className);
                // Merges into a fresh map built from the cached parameters, and configured values
                // win on key clashes: cached {gameId=1, a=x} with configured {gameId=2} gives
                // {gameId=2, a=x}, which is then saved back as the new cache. Without a configured
                // entry the cached copy is used as is and nothing is rewritten.
                final Map<String, String> customInitializationParameters
                        = new HashMap<>(adapterConfiguration
                        .getCachedInitializationParameters(context));
                if (networkMediationConfiguration != null) {
                    customInitializationParameters
                            .putAll(networkMediationConfiguration);
                    adapterConfiguration
                            .setCachedInitializationParameters(
                                    context, customInitializationParameters);
                }

                // this is where we set request options after getting them from the SdkConfiguration
                // if they exist
                final Map<String, String> requestOptions = moPubRequestOptions.get(className);
                if (requestOptions != null) {
                    adapterConfiguration.setMoPubRequestOptions(requestOptions);
                }

                final String logMessage =
                        String.format(Locale.US, "Initializing %s version %s with "
                                        + "network sdk version %s and with params %s", className,
                                adapterConfiguration.getAdapterVersion(),
                                adapterConfiguration.getNetworkSdkVersion(),
                                customInitializationParameters);

                MoPubLog.log(MoPubLog.SdkLogEvent.CUSTOM, logMessage);
                // The same merged map that was logged is passed to the network, and the listener
                // given here receives its completion; initializeNetwork is called on the task's
                // background thread.
                adapterConfiguration.initializeNetwork(context,
                        customInitializationParameters,
                        adapterConfigurationsInitializationListener);
                adapterConfigurations.put(className, adapterConfiguration);
            }
            return adapterConfigurations;
        }

        @Override
        protected void onPostExecute(
                final Map<String, AdapterConfiguration> adapterConfigurations) {
            // nothing to do here since the listener handles this
            return;
        }
    }
}
