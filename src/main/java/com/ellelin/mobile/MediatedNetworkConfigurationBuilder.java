/*
 * Collects per-network initialization parameters keyed by MoPub adapter configuration class name,
 * the map shape InitializationWorkaround looks up by class name. Each setter puts a fresh
 * single-entry map, so calling one twice keeps only the last value, for example vungle("a") then
 * vungle("b") leaves appId=b.
 */
package com.ellelin.mobile;

import com.mopub.mobileads.AdColonyAdapterConfiguration;
import com.mopub.mobileads.FacebookAdapterConfiguration;
import com.mopub.mobileads.TapjoyAdapterConfiguration;
import com.mopub.mobileads.UnityAdsAdapterConfiguration;
import com.mopub.mobileads.VungleAdapterConfiguration;

import java.util.HashMap;
import java.util.Map;

public final class MediatedNetworkConfigurationBuilder {
    Map<String, Map<String, String>> configurations = new HashMap<>();

    public MediatedNetworkConfigurationBuilder unityAds(String gameId) {
        Map<String, String> unityAds = new HashMap<>();
        unityAds.put("gameId", gameId);
        configurations.put(UnityAdsAdapterConfiguration.class.getName(), unityAds);
        return this;
    }

    public MediatedNetworkConfigurationBuilder ironSource(String appKey) {
        return this;
    }

    public MediatedNetworkConfigurationBuilder vungle(String appId) {
        Map<String, String> vungle = new HashMap<>();
        vungle.put("appId", appId);
        configurations.put(VungleAdapterConfiguration.class.getName(), vungle);
        return this;
    }

    public MediatedNetworkConfigurationBuilder facebook() {
        Map<String, String> facebook = new HashMap<>();
        // Takes no id; it always stores the fixed pair native_banner=true.
        facebook.put("native_banner", "true");
        configurations.put(FacebookAdapterConfiguration.class.getName(), facebook);
        return this;
    }

    public MediatedNetworkConfigurationBuilder adColony(String appId) {
        Map<String, String> adColony = new HashMap<>();
        adColony.put("appId", appId);
        configurations.put(AdColonyAdapterConfiguration.class.getName(), adColony);
        return this;
    }

    public MediatedNetworkConfigurationBuilder tapJoy(String sdkKey) {
        Map<String, String> tapJoy = new HashMap<>();
        tapJoy.put("sdkKey", sdkKey);
        configurations.put(TapjoyAdapterConfiguration.class.getName(), tapJoy);
        return this;
    }

    /**
     * Returns the builder's own map rather than a copy, so setters called after build still change
     * what the caller holds.
     */
    public Map<String, Map<String, String>> build() {
        return configurations;
    }
}
