/*
 * Plays sounds and music through NativeApp and AndroidSoundPlayer. The Pool shadow replaces
 * SoundPool and records each call in Engine, and ShadowMediaPlayer tracks the music players.
 * Reflection swaps the player's executor for one that runs work on the calling thread, or on a
 * short-lived thread per task, so Engine.next() sees calls in a fixed order. The main case drives
 * the activity through pause, resume, stop and restart, checking player states and the autoPause
 * and autoResume calls.
 */
package com.ellelin.mobile.android;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import com.ellelin.mobile.android.sound.AndroidSoundPlayer;
import com.ellelin.mobile.sound.Music;
import com.ellelin.mobile.sound.PlayingSound;
import com.ellelin.mobile.sound.Sound;
import com.fenvavel.atlantis.AppStart;
import com.fenvavel.atlantis.MainActivity;
import com.fenvavel.atlantis.GameStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

/**
 * Sounds and music as the engine plays them, and as GameView pauses, stops and resumes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.Pool.class)
public class SoundTest {
    /** An asset that every APK's asset manager holds (from the framework), stored uncompressed. */
    private static final String ASSET = "images/clock_font.png";

    /** The audio device behind SoundPool: loads every sample as id 5, plays it as stream 9. */
    @Implements(SoundPool.class)
    public static class Pool {
        /**
         * Static so the cases can call onLoadComplete themselves; it holds the listener from the
         * latest setOnLoadCompleteListener call.
         */
        static SoundPool.OnLoadCompleteListener listener;
        /** Set to have the next load complete before it returns. */
        static boolean completeInLoad;

        @Implementation
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener l) {
            listener = l;
        }

        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            Engine.record("load");
            // One-shot: the flag is cleared before the listener runs, so only the next load
            // completes early.
            if (completeInLoad) {
                completeInLoad = false;
                listener.onLoadComplete(null, 5, 0);
            }
            // Every load gets sample id 5.
            return 5;
        }

        @Implementation
        protected int _play(int sample, float left, float right, int priority, int loop,
                            float rate, int player) {
            Engine.record("play " + sample + " loop " + loop);
            // A sample id of 0 or below gets stream 0, as with the missing sound's -1.
            return sample > 0 ? 9 : 0;
        }

        @Implementation
        protected void _setVolume(int stream, float left, float right) {
            Engine.record("volume " + stream + " " + left);
        }

        @Implementation
        protected void stop(int stream) {
            Engine.record("stop " + stream);
        }

        @Implementation
        protected void autoPause() {
            Engine.record("autoPause");
        }

        @Implementation
        protected void autoResume() {
            Engine.record("autoResume");
        }
    }

    /** Has the sound player do its background work at once, so the test sees it in order. */
    private static Object runSoundPlayerWorkAtOnce() throws Exception {
        Field player = NativeApp.class.getDeclaredField("soundPlayer");
        player.setAccessible(true);
        // From here on, work the shared player submits runs inline.
        runWorkAtOnce(player.get(null));
        // Returned so the case can read the player's private maps later.
        return player.get(null);
    }

    private static void runWorkAtOnce(Object player) throws Exception {
        // The pool settings go unused, because execute is overridden to run each task on the
        // caller's thread.
        field("executor").set(player, new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            public void execute(Runnable work) {
                work.run();
            }
        });
    }

    private static Field field(String name) throws Exception {
        Field field = AndroidSoundPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void awaitGlThread() throws InterruptedException {
        GameStart.awaitGlThread();
        // Then runs whatever was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void soundsPlayAndMusicLoopsAndFollowsTheLifecycle() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a length of 1000 ms. Music played once ends by the 1500 ms
        // idle, while looped music keeps going.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Collects each MediaPlayer shadow in creation order; the case reads them by index.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // The activity is built with 512 MiB reported free.
        AppStart.setFreeStorage(512L * 1024 * 1024);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.setup();
        Engine.clear();
        Object player = runSoundPlayerWorkAtOnce();

        // A missing asset still yields a Sound; playing it sends sample -1 to SoundPool.
        Sound missing = NativeApp.loadSound("missing.ogg");
        Sound sound = NativeApp.loadSound(ASSET);
        assertEquals("load", Engine.next());
        // Completes the load of sample 5 so that play goes through.
        Pool.listener.onLoadComplete(null, 5, 0);
        PlayingSound playing = sound.play();
        assertEquals("play 5 loop 0", Engine.next());
        playing.setVolume(0.5f, 0.5f);
        assertEquals("volume 9 0.5", Engine.next());
        playing.stop();
        assertEquals("stop 9", Engine.next());
        sound.repeat(2);
        assertEquals("play 5 loop 2", Engine.next());
        // The missing sound plays sample -1, gets stream 0 from the shadow, and stop is then sent
        // for stream 0.
        missing.play().stop();
        assertEquals("play -1 loop 0", Engine.next());
        assertEquals("stop 0", Engine.next());

        Music none = NativeApp.loadMusic("missing.ogg");
        none.playLooped();
        none.stop();
        // Missing music creates no MediaPlayer at all.
        assertTrue(players.isEmpty());
        Music music = NativeApp.loadMusic(ASSET);
        music.playLooped();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer first = players.get(0);
        assertEquals(STARTED, first.getState());
        music.setVolume(0.25f, 0.25f);
        assertEquals(0.25f, first.getLeftVolume(), 0);
        // Loading the same asset again and stopping it at once leaves the first player running.
        NativeApp.loadMusic(ASSET).stop();
        assertEquals(STARTED, first.getState());
        // Past the 1000 ms length, the looped music is still STARTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(STARTED, first.getState());

        controller.pause();
        awaitGlThread();
        assertEquals(PAUSED, first.getState());
        controller.resume();
        awaitGlThread();
        assertEquals(STARTED, first.getState());
        // Pausing and then stopping ends the first player and sends autoPause to SoundPool.
        controller.pause().stop();
        assertEquals(END, first.getState());
        assertEquals("autoPause @gl", Engine.next());
        // Sends no play call, so the next recorded call is autoResume.
        sound.play(); // plays nothing while stopped
        controller.restart().resume();
        awaitGlThread();
        assertEquals("autoResume @gl", Engine.next());
        // After restart, a second player resumes the music.
        assertEquals(STARTED, players.get(1).getState());
        music.stop();
        assertEquals(END, players.get(1).getState());
        // play makes a third player; since it is not looped, it reaches END after its 1000 ms
        // length.
        music.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STARTED, players.get(2).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(END, players.get(2).getState());

        // Destroying twice must do no harm; afterwards only key 0 remains in the private sounds
        // map.
        sound.destroy();
        sound.destroy();
        assertEquals(Collections.singleton(0), ((Map<?, ?>) field("sounds").get(player)).keySet());
    }

    @Test
    public void aSoundWhoseLoadCompletesBeforeLoadReturnsPlays() throws Exception {
        AndroidSoundPlayer player =
                new AndroidSoundPlayer(RuntimeEnvironment.getApplication().getAssets());
        // Keeps every thread the executor starts, so all of them can be joined before play.
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        // Each piece of work gets its own thread, which is given 200 ms before the caller goes on.
        field("executor").set(player, new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            public void execute(Runnable work) {
                Thread thread = new Thread(work);
                threads.add(thread);
                thread.start();
                try {
                    thread.join(200);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Engine.clear();
        // The next load completes inside _load, before loadSound returns.
        Pool.completeInLoad = true;
        Sound sound = player.loadSound(ASSET);
        // Joins each started thread so that all load work is done before play is called.
        for (int i = 0; i < threads.size(); i++) {
            threads.get(i).join();
        }
        // play must still reach SoundPool even though completion arrived before load returned.
        sound.play();
        assertEquals("load", Engine.next());
        assertEquals("play 5 loop 0", Engine.next());
    }

    @Test
    public void aFailedLoadClosesItsFile() throws Exception {
        AndroidSoundPlayer player =
                new AndroidSoundPlayer(RuntimeEnvironment.getApplication().getAssets());
        runWorkAtOnce(player);
        player.loadSound(ASSET);
        // The asset descriptor the player kept in resources under sample 5.
        AssetFileDescriptor file =
                ((Map<?, AssetFileDescriptor>) field("resources").get(player)).get(5);
        // A nonzero status means the load failed; the player must then close the descriptor's
        // file.
        Pool.listener.onLoadComplete(null, 5, 1);
        assertFalse(file.getFileDescriptor().valid());
    }
}
