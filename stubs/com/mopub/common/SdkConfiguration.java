/*
 * Stand-in for the MoPub SDK's initialization configuration: the ad unit, the mediated networks'
 * configurations and the request options. Only the members the app calls.
 */
package com.mopub.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SdkConfiguration {
    private final String adUnitId;
    private final Map<String, Map<String, String>> mediatedNetworkConfigurations;
    private final Map<String, Map<String, String>> moPubRequestOptions;

    private SdkConfiguration(Builder builder) {
        adUnitId = builder.adUnitId;
        mediatedNetworkConfigurations = Collections.unmodifiableMap(
                new HashMap<>(builder.mediatedNetworkConfigurations));
        moPubRequestOptions = Collections.unmodifiableMap(new HashMap<>(builder.moPubRequestOptions));
    }

    public Map<String, Map<String, String>> getMediatedNetworkConfigurations() {
        return mediatedNetworkConfigurations;
    }

    /**
     * Always empty in this stub, because its builder offers no way to add request options.
     */
    public Map<String, Map<String, String>> getMoPubRequestOptions() {
        return moPubRequestOptions;
    }

    public static final class Builder {
        private final String adUnitId;
        private final Map<String, Map<String, String>> mediatedNetworkConfigurations = new HashMap<>();
        private final Map<String, Map<String, String>> moPubRequestOptions = new HashMap<>();

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withMediatedNetworkConfiguration(String adapterConfigurationClass,
                                                        Map<String, String> configuration) {
            Preconditions.checkNotNull(adapterConfigurationClass);
            Preconditions.checkNotNull(configuration);
            mediatedNetworkConfigurations.put(adapterConfigurationClass, configuration);
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }
}
