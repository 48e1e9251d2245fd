/*
 * Drives AndroidFacebookApi the way the game does, inside a Robolectric MainActivity, and checks
 * what reaches the engine. The Login and Changes shadows replace the native listener callbacks and
 * append "pointer outcome" lines to the shared engine list, so each test compares one ordered
 * list. start() resets the statics the SDK and the API keep, then calls init("app1"). Login tests
 * play the SDK's dialog through returnLogin and wait for the GL thread with glSync before reading
 * the list. The static FacebookActivity account decides whether a dialog signs in.
 */
package com.ellelin.mobile.api;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.ellelin.mobile.utils.RenderingThreadRunner;
import com.fenvavel.atlantis.MainActivity;
import com.fenvavel.atlantis.GameStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidFacebookApiTest.Login.class, AndroidFacebookApiTest.Changes.class})
public class AndroidFacebookApiTest {
    // Callbacks may be recorded on the GL thread while the test thread reads the list; a
    // copy-on-write list keeps those adds and the final equality check consistent without locking.
    static final List<String> engine = new CopyOnWriteArrayList<>();
    private MainActivity activity;

    // Replaces NativeLoginListener's native methods so no native library has to load; listener
    // pointer 1 reporting success becomes "1 success".
    @Implements(NativeLoginListener.class)
    public static class Login {
        @Implementation
        protected static void NativeonFail(long ptr) {
            engine.add(ptr + " fail");
        }

        @Implementation
        protected static void NativeonSuccess(long ptr) {
            engine.add(ptr + " success");
        }
    }

    // A profile listener built with pointer 5 records "5 changed" each time it fires.
    @Implements(NativeProfileListener.class)
    public static class Changes {
        @Implementation
        protected static void NativeonChanged(long ptr) {
            engine.add(ptr + " changed");
        }
    }

    /** Starts the game and a fresh SDK on a device with no Facebook account signed in. */
    @Before
    public void start() {
        // Registers StatFs figures for the APK's directory, 262144 blocks with 131072 free and
        // 131072 available, before MainActivity is built, so free-space queries made during setup
        // get numbers.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir,
            262144, 131072, 131072);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((List<?>) getStaticField(ProfileTracker.class, "trackers")).clear();
        // These statics and the tracker list cleared above outlive a test: current token and
        // profile, the FacebookActivity account (null means the dialog has no account to sign in),
        // and the API's instance field, so init runs against a cleared field.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        setStaticField(FacebookActivity.class, "account", null);
        setStaticField(AndroidFacebookApi.class, "instance", null);
        AndroidFacebookApi.init("app1");
        // Cleared after init, so anything reported during startup is not counted.
        engine.clear();
    }

    // Tests call this before reading engine, so callbacks queued for the GL thread have run.
    private static void glSync() throws InterruptedException {
        GameStart.awaitGlThread();
    }

    /** Runs the login dialog the SDK opened and hands its result back to the game. */
    private void finishLogin() throws InterruptedException {
        returnLogin();
        glSync();
    }

    // Pops the next intent the game started for result, the SDK's login dialog, creates a
    // FacebookActivity from it, whose result depends on the static account, and feeds that result
    // back to the game. Kept apart from finishLogin so a test can deliver a result while the GL
    // thread is held.
    private void returnLogin() {
        ShadowActivity game = shadowOf(activity);
        Intent dialog = game.getNextStartedActivityForResult().intent;
        ShadowActivity login = shadowOf(Robolectric.buildActivity(FacebookActivity.class, dialog).create().get());
        game.receiveResult(dialog, login.getResultCode(), login.getResultIntent());
    }

    @Test
    public void loginBringsTheProfileAndLogoutClearsIt() throws Exception {
        // A 1x1 red PNG in the cache gives the account a real picture file; the picture check at
        // the end decodes the returned bytes and expects that red pixel.
        File png = new File(activity.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(new int[] {Color.RED}, 1, 1, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The account array is read as token, id, first name, last name, picture URI, which is why
        // the assertion below expects "42 Ann Lee tok".
        setStaticField(FacebookActivity.class, "account",
            new String[] {"tok", "42", "Ann", "Lee", Uri.fromFile(png).toString()});
        AndroidFacebookApi.addListener(new NativeProfileListener(5));
        assertFalse(AndroidFacebookApi.isLoggedIn());
        AndroidFacebookApi.login(new NativeLoginListener(1));
        finishLogin();
        // A no-op task submitted to the SDK executor and awaited for up to 10 seconds is used as a
        // barrier behind work the login queued there; idling the main looper then runs whatever
        // that work posted back.
        FutureTask<Void> downloads = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        FacebookSdk.getExecutor().execute(downloads);
        downloads.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AndroidFacebookApi.isLoggedIn());
        assertEquals("42 Ann Lee tok", AndroidFacebookApi.getId() + " " + AndroidFacebookApi.getFirstName()
            + " " + AndroidFacebookApi.getLastName() + " " + AndroidFacebookApi.getAccessToken());
        byte[] picture = AndroidFacebookApi.getProfilePicture();
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(picture, 0, picture.length).getPixel(0, 0));
        // A login while already logged in opens no dialog, and listener 2 never appears in engine.
        AndroidFacebookApi.login(new NativeLoginListener(2));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        AndroidFacebookApi.logout();
        glSync();
        assertFalse(AndroidFacebookApi.isLoggedIn());
        assertNull(AndroidFacebookApi.getProfilePicture());
        // One profile change from login, the single login success, then one profile change from
        // logout.
        assertEquals(Arrays.asList("5 changed", "1 success", "5 changed"), engine);
    }

    @Test
    public void eachLoginGetsExactlyOneOutcome() throws Exception {
        // No account is set, so every dialog fails. Both logins open their own dialog, hence two
        // finishLogin calls, and each listener gets exactly one "fail".
        AndroidFacebookApi.login(new NativeLoginListener(1));
        AndroidFacebookApi.login(new NativeLoginListener(2));
        finishLogin();
        finishLogin();
        // Logging out while dialog 3 is open still leaves one outcome for listener 3 once its
        // dialog returns.
        AndroidFacebookApi.login(new NativeLoginListener(3));
        AndroidFacebookApi.logout();
        finishLogin();
        assertEquals(Arrays.asList("1 fail", "2 fail", "3 fail"), engine);
    }

    @Test
    public void aLoginStartedBeforeTheCancelReachesTheGlThreadGetsItsOwnOutcome() throws Exception {
        // Login 1's dialog returns, failing, while the GL thread is held and login 2 has already
        // been issued from the rendering thread; releasing the latch must fail only listener 1.
        AndroidFacebookApi.login(new NativeLoginListener(1));
        CountDownLatch gl = GameStart.holdGlThread();
        new RenderingThreadRunner().run(() -> AndroidFacebookApi.login(new NativeLoginListener(2)));
        returnLogin();
        gl.countDown();
        glSync();
        // Set only now, so login 2's dialog succeeds while login 1's did not; this picture URI
        // names a file that does not exist.
        setStaticField(FacebookActivity.class, "account", new String[] {"tok", "42", "Ann", "Lee", "file:///none.png"});
        finishLogin();
        assertEquals(Arrays.asList("1 fail", "2 success"), engine);
    }

    @Test
    public void statisticsPairsBecomeEventsAndTransactionsPurchases() {
        // The AppEventsLogger on the test classpath keeps a static list of what it logged, as
        // "appId: event {params}".
        List<String> logged = getStaticField(AppEventsLogger.class, "logged");
        logged.clear();
        FacebookSDK sdk = getStaticField(AndroidFacebookApi.class, "sdk");
        // Parameters arrive as a flat key, value array and are logged as a map of those pairs.
        sdk.statisticsEmmit("level_up", new String[] {"level", "3", "mode", "hard"});
        // A shop_transaction becomes "purchase 1.99 USD", price then currency; the item key does
        // not appear.
        sdk.statisticsEmmit("shop_transaction", new String[] {"item", "sword", "price", "1.99", "currency", "USD"});
        // With auto logging off, the level 4 event is dropped; it is switched back on so the
        // static setting does not carry into later tests.
        AndroidFacebookApi.setAutoLogAppEventsEnabled(false);
        sdk.statisticsEmmit("level_up", new String[] {"level", "4"});
        AndroidFacebookApi.setAutoLogAppEventsEnabled(true);
        assertEquals(Arrays.asList("app1: level_up {level=3, mode=hard}", "app1: purchase 1.99 USD"), logged);
    }

    // Registers an activity in package "viewer" that resolves ACTION_VIEW for exactly this URI, so
    // the package manager reports a handler for it.
    private void handle(String uri) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.View";
        shadowOf(activity.getPackageManager())
            .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), viewer);
    }

    // Returns the data of the activity visitFacebook started, or null when it started none.
    private String visit() {
        AndroidFacebookApi.visitFacebook("https", "www.facebook.com/atlantis");
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void visitOpensTheAppBeforeTheBrowserAndNothingWithoutEither() {
        // With no handler for either URI, the check is false and visiting starts nothing.
        assertFalse(AndroidFacebookApi.canVisitFacebook("https", "www.facebook.com/atlantis"));
        assertNull(visit());
        handle("https://www.facebook.com/atlantis");
        assertTrue(AndroidFacebookApi.canVisitFacebook("https", "www.facebook.com/atlantis"));
        assertEquals("https://www.facebook.com/atlantis", visit());
        handle("fb://page/atlantis");
        assertEquals("fb://page/atlantis", visit());
    }
}
