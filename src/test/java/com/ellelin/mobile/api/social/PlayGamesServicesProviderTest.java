/*
 * Drives PlayGamesServicesProvider against PlayGamesState, which sets the signed-in account and
 * records unlocked achievements and scores. Shadows of the sign-in and status listeners append
 * lines to the engine list; sign-in listeners use pointer 1 and the status listener pointer 2, so
 * each test compares one ordered list. GameStart.start brings up MainActivity, GameStart.settle is
 * called before each check, and GameStart.holdGlThread returns a latch the test counts down to let
 * the GL thread go on.
 */
package com.ellelin.mobile.api.social;

import android.app.Activity;
import android.os.Looper;

import com.fenvavel.atlantis.GameStart;
import com.fenvavel.atlantis.MainActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.games.PlayGamesState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayGamesServicesProviderTest.SignInNatives.class, PlayGamesServicesProviderTest.StatusNatives.class})
public class PlayGamesServicesProviderTest {
    // Lines may be added on another thread while the test reads the list; a copy-on-write list
    // keeps both consistent.
    static final List<String> engine = new CopyOnWriteArrayList<>();

    @Implements(NativeSignInListener.class)
    public static class SignInNatives {
        @Implementation
        protected static void NativeonFail(long ptr) {
            engine.add("fail " + ptr);
        }

        @Implementation
        protected static void NativeonInteractionRequired(long ptr) {
            engine.add("interaction " + ptr);
        }

        @Implementation
        protected static void NativeonSuccess(long ptr, String[] info) {
            List<String> data = Arrays.asList(info);
            // info is a flat key, value array; the line keeps its length, 22 for the accounts
            // here, and the value after "player_display_name".
            engine.add("success " + ptr + " " + info.length + " " + data.get(data.indexOf("player_display_name") + 1));
        }
    }

    @Implements(NativeStatusListener.class)
    public static class StatusNatives {
        @Implementation
        protected static void NativeonChanged(long ptr, boolean isSignedIn, String id, String[] info) {
            // Status lines carry whether signed in, the player id and the info length, e.g.
            // "status 2 true g1 22".
            engine.add("status " + ptr + " " + isSignedIn + " " + id + " " + info.length);
        }
    }

    // The status listener is set before engine is cleared, so anything reported while setting it
    // is dropped and only the sign-in's lines remain.
    private static PlayGamesServicesProvider signIn() throws Exception {
        PlayGamesServicesProvider games = new PlayGamesServicesProvider();
        games.setStatusListener(new NativeStatusListener(2));
        engine.clear();
        games.signIn(new NativeSignInListener(1));
        GameStart.settle();
        return games;
    }

    @Test
    public void signedInAccountSignsInAndReachesTheGamesClients() throws Exception {
        ShadowActivity activity = shadowOf(GameStart.start());
        // Arguments are id, first name, last name and nickname, as the profile check below reads
        // them back.
        PlayGamesState.signIn("g1", "Ann", "Lee", "Annie");
        PlayGamesServicesProvider games = signIn();
        assertEquals(Arrays.asList("success 1 22 Annie", "status 2 true g1 22"), engine);
        assertTrue(games.isSignedIn());
        assertEquals("g1 Ann Lee Annie", games.getProfileId() + " " + games.getProfileFirstName() + " "
                + games.getProfileLastName() + " " + games.getProfileNickname());

        games.unlockAchievements("a1");
        games.incrementAchievements("a2", 3, 10);
        // A zero increment and a zero score leave no trace: progress stays 3 and only l1's score
        // is recorded.
        games.incrementAchievements("a2", 0, 10);
        games.submitLeaderboardsScore("l1", 50);
        games.submitLeaderboardsScore("l2", 0);
        games.forceLoadAchievements();
        games.displayAchievements();
        games.displayLeaderboards("l1");
        GameStart.settle();
        assertEquals(3, games.getAchievementsProgress("a2", 10));
        assertEquals("[a1]", PlayGamesState.unlocked().toString());
        assertEquals("{l1=50}", PlayGamesState.scores().toString());
        // The leaderboard screen is started with request code 5 and carries the board id; the
        // achievements screen uses 6.
        ShadowActivity.IntentForResult board = activity.getNextStartedActivityForResult();
        assertEquals(5, board.requestCode);
        assertEquals("l1", board.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        assertEquals(6, activity.getNextStartedActivityForResult().requestCode);
        // The account lost its player: the screens' intents fail and nothing opens.
        PlayGamesState.signIn(null, null, null, null);
        games.displayAchievements();
        games.displayLeaderboards("l1");
        GameStart.settle();
        assertNull(activity.getNextStartedActivityForResult());

        engine.clear();
        // Sign-out reports not signed in but keeps the last id and info length, while the name
        // getters return "".
        games.signOut();
        GameStart.settle();
        assertEquals(Arrays.asList("status 2 false g1 22"), engine);
        assertFalse(games.isSignedIn());
        assertEquals("", games.getProfileFirstName());
    }

    @Test
    public void aFailureBeforeTheGlThreadRunsStillReportsTheSignInFirst() throws Exception {
        MainActivity main = GameStart.start();
        PlayGamesState.signIn("g1", "Ann", "Lee", "Annie");
        // The GL thread is held while sign-in runs on the main looper and a declined resolution
        // arrives; after release the success must still come before the status turns false.
        CountDownLatch gl = GameStart.holdGlThread();
        PlayGamesServicesProvider games = new PlayGamesServicesProvider();
        games.setStatusListener(new NativeStatusListener(2));
        engine.clear();
        games.signIn(new NativeSignInListener(1));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).callOnActivityResult(4, Activity.RESULT_CANCELED, null);
        gl.countDown();
        GameStart.settle();
        assertEquals(Arrays.asList("success 1 22 Annie", "status 2 true g1 22", "status 2 false g1 22"), engine);
    }

    @Test
    public void signInListenersMatchByPointerOnly() {
        // Equality and hash depend only on the pointer: two listeners for pointer 1 hash alike,
        // and neither null nor the string "1" equals one.
        NativeSignInListener one = new NativeSignInListener(1);
        assertEquals(one.hashCode(), new NativeSignInListener(1).hashCode());
        assertFalse(one.equals(null) || one.equals("1"));
    }

    @Test
    public void withoutAccountSignInFailsOnceWhenTheScreenComesBackCancelled() throws Exception {
        MainActivity main = GameStart.start();
        // Without an account, sign-in opens the hub screen and reports nothing until that screen
        // returns.
        PlayGamesState.signIn(null, null, null, null);
        PlayGamesServicesProvider games = signIn();
        assertEquals(0, engine.size());
        ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        // Built from the sign-in intent, the hub activity sets a result that the game receives as
        // a failed sign-in.
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, screen.intent).create().get();
        shadowOf(main).receiveResult(screen.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        // A second failure, a declined resolution (request code 4), reaches no listener again.
        shadowOf(main).callOnActivityResult(4, Activity.RESULT_CANCELED, null);
        GameStart.settle();
        // Each failure sends a status line, but only the first one produces a "fail".
        assertEquals(Arrays.asList("fail 1", "status 2 false null 0", "status 2 false null 0"), engine);
        assertFalse(games.isSignedIn());
        assertEquals("", games.getProfileId());
        // Signed out, the achievements screen does not open.
        games.displayAchievements();
        GameStart.settle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
