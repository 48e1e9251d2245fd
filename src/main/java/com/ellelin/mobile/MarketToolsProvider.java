/*
 * Answers platform queries for the app: the advertising id and tracking flag, whether a URL has a
 * handler, the debuggable flag, a signing-certificate digest check, the installer, and store page
 * launching. Construction starts an advertising-info fetch whose result is cached in private
 * SharedPreferences named after the package; getAdsId and isAdvertisingTrackingEnabled only read
 * that cache, returning "none" and false until a result has been written. getAdvertisingInfo runs
 * its own fetch and hands the result to native code instead of the cache.
 */
package com.ellelin.mobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.android.Log;
import com.ellelin.mobile.utils.RenderingThreadRunner;

import java.io.IOException;
import java.security.MessageDigest;

class MarketToolsProvider {

    private static String ADVERTISING_INFO_ID_KEY = "ADVERTISING_INFO_ID_KEY";
    private static String ADVERTISING_INFO_LA_KEY = "ADVERTISING_INFO_LA_KEY";

    private final Log log = AndroidLog.forClass(MarketToolsProvider.class);

    private final Context appContext;
    private final SharedPreferences preferences;

    public MarketToolsProvider() {
        appContext = AndroidModules.ContextProvider.getContext();
        // Must be assigned before the fetch below, because when Play services are unavailable the
        // callback runs synchronously inside the constructor and writes to preferences.
        preferences = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);

        requestAdvertisingInfo(new AdvertisingInfoCallback() {
            @Override
            public void onAdvertisingInfoReceived(final String advertisingId, final boolean trackingEnabled) {
                // Cache data
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(ADVERTISING_INFO_ID_KEY, advertisingId);
                editor.putBoolean(ADVERTISING_INFO_LA_KEY, trackingEnabled);
                editor.apply();
            }
        });
    }

    /**
     * Calls back on the calling thread with a fixed marker id and false when Play services report
     * anything but SUCCESS; otherwise fetches on a new thread and calls back there. On the caught
     * exceptions, or a null Info, the callback isn't called at all.
     */
    private void requestAdvertisingInfo(final AdvertisingInfoCallback callback) {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(appContext);

        // service not available
        if (result != ConnectionResult.SUCCESS) {
            callback.onAdvertisingInfoReceived("GOOGLE PLAY MARKET NOT AVAILABLE", false);
            return;
        }

        Thread regThread = new Thread(new Runnable() {
            public void run() {
                String advertisingId = "none";
                boolean trackingEnabled = false;
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext.getApplicationContext());
                    if(adInfo != null) {
                        advertisingId = adInfo.getId();
                        // The API reports limit-ad-tracking, so it is inverted: limited true gives
                        // trackingEnabled false.
                        trackingEnabled = !adInfo.isLimitAdTrackingEnabled();
                        callback.onAdvertisingInfoReceived(advertisingId, trackingEnabled);
                    }
                } catch (GooglePlayServicesNotAvailableException
                        | GooglePlayServicesRepairableException
                        | IOException e) {

                }
            }
        });
        regThread.start();
    }

    /**
     * <p>
     * Checks if the given url is strictly invalid and cannot be opened by the system.
     * Returns true if the input url isn't strictly invalid.
     *
     * @param url - argument is the URL to be checked for validity.
     */
    public boolean canOpenURL(String url) {
        // Flags 0 asks for any activity handling ACTION_VIEW for the parsed URI; true means one
        // resolved, not that the address is reachable.
        return appContext.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0) != null;
    }

    /**
     * <p>
     * Returns Application DEBUGGABLE flag state received from Android ap manifest..
     * @return application DEBUGGABLE state as bool.
     */
    public boolean checkDebuggable() {
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Compares application signature with SIGNATURE string to determine if it was modified.
     * @return true if all is right
     */
    public boolean compareAppSignature(String SIGNATURE) {

        try {
            //Obtain package manager
            PackageManager pm = appContext.getPackageManager();
            //"read" your application packet with the attributes we're interested in
            PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);

            //Get an array of application signatures
            Signature[] sigs = packageInfo.signatures;

            // Only the first signature is digested; an empty array, or any exception such as a
            // missing package or algorithm or a null SIGNATURE, yields false.
            if (sigs.length > 0) {
                //convert it to indicative string
                Signature s = sigs[0];
                s.toByteArray();
                MessageDigest md = MessageDigest.getInstance ("SHA");
                md.update (s.toByteArray ());

                // "SHA" is SHA-1; with DEFAULT flags Android's Base64 ends the text with a line
                // break, so the expected value must include it to compare equal.
                String sigString = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                boolean res = SIGNATURE.equals(sigString);

                // The computed string is logged so it can be copied in as the expected value; both
                // lines are silent while logging is off.
                log.debug("Include this string as a value for SIGNATURE:" + sigString);
                log.debug("result is: " + res);

                return res;
            }
        } catch(Exception e) {
        }

        return false;
    }

    public void getAdvertisingInfo(final long listenerPointer) {
        requestAdvertisingInfo(new AdvertisingInfoCallback() {
            @Override
            public void onAdvertisingInfoReceived(String advertisingId, boolean enabled) {
                // Each result is handed to RenderingThreadRunner so the native callback runs there
                // rather than on the fetching thread; listenerPointer is passed through unchanged
                // and this path leaves the cache untouched.
                new RenderingThreadRunner().run(() -> advertising_info_callback(listenerPointer, advertisingId, enabled));
            }
        });
    }

    private static native void advertising_info_callback(long listenerPointer, String advertisingId, boolean enabled);

    interface AdvertisingInfoCallback {
        void onAdvertisingInfoReceived(String advertisingId, boolean enabled);
    }

    public String getAdsId() {
        return preferences.getString(ADVERTISING_INFO_ID_KEY, "none");
    }

    public boolean isAdvertisingTrackingEnabled() {
        return preferences.getBoolean(ADVERTISING_INFO_LA_KEY, false);
    }

    public void openMarket(final String package_) {
        // If no app handles market links the exception is swallowed and nothing opens.
        Intent launchMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_));
        try {
            appContext.startActivity(launchMarket);
        } catch (ActivityNotFoundException e) {
        }
    }

    public boolean wasInstalledFromMarket() {
        String installer = appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
        // A null installer matches none of the three store package names and gives false.
        boolean installedFromMarket = "com.android.vending".equalsIgnoreCase(installer)
                || "com.amazon.venezia".equalsIgnoreCase(installer)
                || "com.sec.android.app.samsungapps".equalsIgnoreCase(installer);

        log.info("Installed from market? {}", installedFromMarket);
        return installedFromMarket;
    }
}
