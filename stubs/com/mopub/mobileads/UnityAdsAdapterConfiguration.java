/*
 * Stand-in for the MoPub mediation adapter's configuration of Unity Ads. It caches its
 * initialization parameters per context in shared preferences, as the SDK's adapters do, and
 * initializes the network when a game id is given. Only the members the app calls.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mopub.common.AdapterConfiguration;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.common.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UnityAdsAdapterConfiguration implements AdapterConfiguration {
    private static final String PREFERENCES = "mopubAdapterConfigurationSettings";

    private Map<String, String> moPubRequestOptions;

    @Override
    public String getAdapterVersion() {
        // A fixed string in this stub, where the real adapter reports the version it was built
        // with.
        return "3.4.2.0";
    }

    @Override
    public String getNetworkSdkVersion() {
        // A fixed string in this stub, where the real adapter asks the Unity Ads SDK for its
        // version.
        return "3.4.2";
    }

    @Override
    public void initializeNetwork(Context context, Map<String, String> configuration,
                                  OnNetworkInitializationFinishedListener listener) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(listener);
        // This stub only checks that a game id is given and reports the result at once; unlike the
        // real adapter, it never starts the Unity Ads SDK.
        boolean configured = configuration != null && !TextUtils.isEmpty(configuration.get("gameId"));
        listener.onNetworkInitializationFinished(UnityAdsAdapterConfiguration.class, configured
                ? MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS : MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
    }

    @Override
    public void setMoPubRequestOptions(Map<String, String> moPubRequestOptions) {
        this.moPubRequestOptions = moPubRequestOptions;
    }

    @Override
    public Map<String, String> getCachedInitializationParameters(Context context) {
        Map<String, String> parameters = new HashMap<>();
        String cached = preferences(context).getString(getClass().getName(), null);
        if (cached != null) {
            try {
                JSONObject json = new JSONObject(cached);
                for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                    String key = keys.next();
                    parameters.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                parameters.clear();
            }
        }
        return parameters;
    }

    @Override
    public void setCachedInitializationParameters(Context context, Map<String, String> configuration) {
        if (configuration == null || configuration.isEmpty()) {
            return;
        }
        preferences(context).edit().putString(getClass().getName(), new JSONObject(configuration).toString())
                .apply();
    }

    private static SharedPreferences preferences(Context context) {
        Preconditions.checkNotNull(context);
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
