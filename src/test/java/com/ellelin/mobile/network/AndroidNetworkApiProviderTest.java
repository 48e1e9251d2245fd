/*
 * Checks that the network provider tells the engine about connectivity changes only while the
 * activity is resumed. A shadow records each native report as "pointer connected" or "pointer
 * disconnected". setNetwork changes the active network, sends the connectivity broadcast and runs
 * the main looper so that receivers see it.
 */
package com.ellelin.mobile.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fenvavel.atlantis.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidNetworkApiProviderTest.Engine.class)
public class AndroidNetworkApiProviderTest {
    static final List<String> engine = new CopyOnWriteArrayList<>();

    @Implements(AndroidNetworkApiProvider.class)
    public static class Engine {
        @Implementation
        protected void native_networkStateChanged(long pointer, boolean isConnected) {
            engine.add(pointer + (isConnected ? " connected" : " disconnected"));
        }
    }

    private static void setNetwork(NetworkInfo network) {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, so idling it makes their reports present
        // before the caller checks the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void reportsConnectivityChangesWhileResumed() {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir,
            262144, 131072, 131072);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Kept so the test can bring the default network back after setting none.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        new AndroidNetworkApiProvider(7);
        setNetwork(null);
        setNetwork(network);
        controller.pause();
        setNetwork(null);
        // By the pause the list holds three entries; the switch to no network while paused adds
        // none.
        assertEquals(Arrays.asList("7 connected", "7 disconnected", "7 connected"), engine);
        controller.resume();
        // On resume the provider reports what it finds, so the fourth entry is the disconnection
        // that happened while paused.
        assertEquals("7 disconnected", engine.get(3));
    }
}
