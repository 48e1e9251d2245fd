/*
 * Robolectric tests for MarketToolsProvider's advertising ID path and its device and package
 * checks. A shadow replaces advertising_info_callback, so each delivery lands as a "pointer id
 * enabled" string in a queue the test polls. Both tests boot the app through GameStart.start, then
 * change the emulated PackageManager and ApplicationInfo between calls to flip each check.
 */
package com.ellelin.mobile;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;

import com.fenvavel.atlantis.GameStart;
import com.fenvavel.atlantis.MainActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MarketToolsProviderTest.AdvertisingCallback.class)
public class MarketToolsProviderTest {
    /**
     * Static so the shadow's static method can reach it; tests poll it with a timeout instead of
     * assuming delivery has already happened.
     */
    static final BlockingQueue<String> delivered = new LinkedBlockingQueue<>();

    @Implements(MarketToolsProvider.class)
    public static class AdvertisingCallback {
        @Implementation
        protected static void advertising_info_callback(long listenerPointer, String advertisingId, boolean enabled) {
            delivered.add(listenerPointer + " " + advertisingId + " " + enabled);
        }
    }

    @Test
    public void advertisingInfoIsCachedAndDelivered() throws Exception {
        MainActivity activity = GameStart.start();
        MarketToolsProvider tools = new MarketToolsProvider();
        // The pointer 9 must come back unchanged as the first field of the delivered string.
        tools.getAdvertisingInfo(9);
        // The expected id is read from AdvertisingIdClient itself, so the test checks that the
        // value passes through, not a fixed id.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        assertEquals("9 " + id + " true", delivered.poll(10, TimeUnit.SECONDS));
        // The constructor's own request fills the cache on its thread.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Spins for at most 10 seconds; after that, the next assertion reports whatever value the
        // cache holds.
        while (!id.equals(tools.getAdsId()) && System.nanoTime() < deadline) {
            Thread.yield();
        }
        assertEquals(id, tools.getAdsId());
        assertTrue(tools.isAdvertisingTrackingEnabled());
    }

    @Test
    public void debuggableSignatureMarketAndInstaller() throws Exception {
        MainActivity activity = GameStart.start();
        MarketToolsProvider tools = new MarketToolsProvider();
        assertFalse(tools.checkDebuggable());
        // Changing FLAG_DEBUGGABLE on the live ApplicationInfo flips the result, so
        // checkDebuggable reads the flags on each call.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(tools.checkDebuggable());

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The expected value is the Base64 of the SHA-1 of the signature bytes {1, 2, 3}; the
        // reversed bytes give a different digest and must not match.
        assertTrue(tools.compareAppSignature(Base64.encodeToString(sha1.digest(new byte[] {1, 2, 3}), Base64.DEFAULT)));
        assertFalse(tools.compareAppSignature(Base64.encodeToString(sha1.digest(new byte[] {3, 2, 1}), Base64.DEFAULT)));

        tools.openMarket("com.example.game");
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here on, Robolectric makes startActivity throw when no activity resolves the
        // intent, so the second openMarket call passes only if the provider handles that case
        // without throwing.
        shadowOf(activity.getApplication()).checkActivities(true);
        tools.openMarket("com.example.game");
        // False until a ResolveInfo is registered for an ACTION_VIEW intent on that URL.
        assertFalse(tools.canOpenURL("https://example.com"));
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), new ResolveInfo());
        assertTrue(tools.canOpenURL("https://example.com"));

        assertFalse(tools.wasInstalledFromMarket());
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        // True only once the installer package is set to com.android.vending.
        assertTrue(tools.wasInstalledFromMarket());
    }
}
