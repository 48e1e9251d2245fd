/*
 * Stand-in for the AppsFlyer ad revenue SDK: the instance built for the application and its
 * networks, and the MoPub wrapper. Only the members the app calls.
 */
package com.appsflyer.adrevenue;

import android.app.Application;

import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdRevenueWrapperType;
import com.appsflyer.adrevenue.adnetworks.mopub.AppsFlyerMoPubWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppsFlyerAdRevenue {
    private static AppsFlyerAdRevenue instance;

    private final Application application;
    private final List<AppsFlyerAdRevenueWrapperType> networks;

    private AppsFlyerAdRevenue(Application application, List<AppsFlyerAdRevenueWrapperType> networks) {
        this.application = application;
        this.networks = networks;
    }

    public static void initialize(AppsFlyerAdRevenue adRevenue) {
        synchronized (AppsFlyerAdRevenue.class) {
            instance = adRevenue;
        }
    }

    public static AppsFlyerMoPubWrapper moPubWrapper() {
        return AppsFlyerMoPubWrapper.instance();
    }

    public static class Builder {
        private final Application application;
        private final List<AppsFlyerAdRevenueWrapperType> networks = new ArrayList<>();

        public Builder(Application application) {
            this.application = application;
        }

        public Builder addNetworks(AppsFlyerAdRevenueWrapperType... types) {
            networks.addAll(Arrays.asList(types));
            return this;
        }

        public AppsFlyerAdRevenue build() {
            return new AppsFlyerAdRevenue(application, networks);
        }
    }
}
