/*
 * Drives the video API end to end: the engine's static play call, run on the GL thread, starts a
 * proxy activity, and the proxy starts the full-screen player for a result. The test then hands
 * the player's result back to the proxy and reads what the engine was told. A shadow replaces the
 * engine's native result callback and records each call as "pointer result extra" text, so
 * assertions compare plain strings. The later tests drive the player controller directly: its
 * listener events, pause and resume, reuse after release, and how playback errors become error
 * strings.
 */
package com.ellelin.mobile.api.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.ellelin.mobile.R;
import com.ellelin.mobile.utils.RenderingThreadRunner;
import com.fenvavel.atlantis.GameStart;
import com.fenvavel.atlantis.MainActivity;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException;

import org.junit.Before;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayerTest.Engine.class)
public class VideoPlayerTest {
    /** Records what reaches the engine's video result. */
    @Implements(AndroidVideoPlayer.class)
    public static class Engine {
        /**
         * Static, so it outlives each test and startGame clears it; the test thread reads it only
         * after engineAfter has waited on the GL thread.
         */
        static final List<String> results = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void native_videoResult(long ptr, String result, String extra) {
            // A null extra prints as "null" and an empty one leaves only the trailing space, which
            // is how "42 ended null" differs from "42 error ".
            results.add(ptr + " " + result + " " + extra);
        }
    }

    private MainActivity main;
    private File video;
    private ActivityController<VideoProxyActivity> proxy;
    private Intent toPlayer;

    @Before
    public void startGame() throws Exception {
        Engine.results.clear();
        ApplicationInfo ai = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Registers the same block counts that AppStart.setFreeStorage gives for 512 MiB: 131072
        // free and available blocks of 4096 bytes, and twice that in total.
        ShadowStatFs.registerStats(ai.sourceDir, 262144, 131072, 131072);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A short file in the activity's cache directory; its file URI is what most tests pass to
        // play.
        video = new File(main.getCacheDir(), "intro.mp4");
        FileOutputStream out = new FileOutputStream(video);
        out.write(new byte[]{0, 0, 0, 24});
        out.close();
    }

    /**
     * Fails the test if work has not finished within 10 seconds; if work throws, the latch is
     * never counted down, so that also shows up as this timeout.
     */
    private static void onGlThread(final Runnable work) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        new RenderingThreadRunner().run(new Runnable() {
            @Override
            public void run() {
                work.run();
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * The engine's entry, on the GL thread; the proxy and the player it starts are run. The video
     * plays when the main looper is idled.
     */
    private FullScreenPlayer play(final String uri, final String type, final boolean autoClose,
                                  final boolean closeButton) throws InterruptedException {
        onGlThread(new Runnable() {
            @Override
            public void run() {
                // The engine's entry is called from the GL thread, with 42 as the pointer that
                // every expected result starts with.
                AndroidVideoPlayer.play(42, uri, type, autoClose, closeButton);
            }
        });
        // play made the main activity start the proxy; setup runs it, and the proxy's own start of
        // the player for a result is then taken from its shadow.
        proxy = Robolectric.buildActivity(VideoProxyActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        toPlayer = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
        // Only create, start and resume are run, so the player is not made visible; playback moves
        // on only when a test idles the main looper.
        return Robolectric.buildActivity(FullScreenPlayer.class, toPlayer).create().start().resume()
                .get();
    }

    /** The closed player's result goes to the proxy, which finishes; what the engine got. */
    private List<String> engineAfter(FullScreenPlayer player) throws InterruptedException {
        assertTrue(player.isFinishing());
        // Delivers the player's result code and data as the result of the very intent the proxy
        // started, so the request code matches the proxy's own request.
        shadowOf(proxy.get()).receiveResult(toPlayer, shadowOf(player).getResultCode(),
                shadowOf(player).getResultIntent());
        assertTrue(proxy.get().isFinishing());
        // Destroying the proxy and then waiting on the GL thread lets whatever it queued for the
        // engine run before the list is read.
        proxy.pause().stop().destroy();
        GameStart.awaitGlThread();
        return Engine.results;
    }

    @Test
    public void videoPlaysToTheEndAndTheEngineGetsTheResult() throws Exception {
        FullScreenPlayer player = play(Uri.fromFile(video).toString(), "SIMPLE", true, true);
        // Idling the main looper lets the player run through the file, and with autoClose true it
        // closes itself at the end.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("42 ended null"), engineAfter(player));
    }

    @Test
    public void closeButtonClosesThePlayer() throws Exception {
        FullScreenPlayer player = play(Uri.fromFile(video).toString(), "SIMPLE", false, true);
        // With autoClose false the player stays open until the close button is used.
        assertFalse(player.isFinishing());
        View close = player.findViewById(R.id.video_close);
        assertEquals("Close", ((Button) close).getText().toString());
        close.performClick();
        assertEquals(Arrays.asList("42 closed null"), engineAfter(player));
    }

    @Test
    public void missingFileGivesTheErrorResult() throws Exception {
        // A path that does not exist; because no close button was asked for, the button is hidden,
        // and the error comes back with an empty extra.
        FullScreenPlayer player = play(Uri.fromFile(new File(video + ".gone")).toString(),
                "SIMPLE", false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, player.findViewById(R.id.video_close).getVisibility());
        assertEquals(Arrays.asList("42 error "), engineAfter(player));
    }

    @Test
    public void backWhilePlayingReportsClosed() throws Exception {
        FullScreenPlayer player = play(Uri.fromFile(video).toString(), "SIMPLE", false, false);
        // Back while the player is open gives the same "closed" result as the close button.
        player.onBackPressed();
        assertEquals(Arrays.asList("42 closed null"), engineAfter(player));
    }

    @Test
    public void unknownOrMissingSourceTypeGivesTheErrorResult() throws Exception {
        String uri = Uri.fromFile(video).toString();
        // The first run's entry stays in the shared list, which is not cleared between the two
        // plays, so the second call returns both: an unknown type name is echoed after "::", and a
        // null type shows as "null".
        engineAfter(play(uri, "MP4", false, true));
        assertEquals(Arrays.asList("42 error error_unknown_source_type::MP4",
                "42 error error_unknown_source_type::null"), engineAfter(play(uri, null, false, true)));
    }

    @Test
    public void proxyReportsOnlyAnOkResultOfItsRequest() throws Exception {
        // A proxy started with an empty intent, so no player is running for it.
        ActivityController<VideoProxyActivity> other = Robolectric.buildActivity(
                VideoProxyActivity.class, new Intent()).setup();
        Intent data = new Intent().putExtra(FullScreenPlayer.PLAYER_PTR, 7L)
                .putExtra(FullScreenPlayer.VIDEO_RESULT, FullScreenPlayer.RESULT_ENDED);
        // Neither an OK result under request code 2 nor a canceled one under code 1 reaches the
        // engine, yet the proxy still finishes.
        other.get().onActivityResult(2, Activity.RESULT_OK, data);
        other.get().onActivityResult(1, Activity.RESULT_CANCELED, data);
        assertTrue(other.get().isFinishing());
        other.pause().stop().destroy();
        GameStart.awaitGlThread();
        assertEquals(Collections.emptyList(), Engine.results);
    }

    private static List<String> listenTo(PlayerController controller) {
        // Returns the live list the listener appends to, so a test reads the events after driving
        // the controller.
        final List<String> events = new ArrayList<>();
        controller.addListener(new PlayerController.Listener() {
            @Override
            public void onVideoEnd() {
                events.add("end");
            }

            @Override
            public void onVideoError(String error) {
                events.add("error " + error);
            }

            @Override
            public void onVideoStart() {
                events.add("start");
            }
        });
        return events;
    }

    @Test
    public void controllerHearsStartThenEndAndResumesWherePaused() {
        PlayerController controller = new PlayerController(main.getApplication());
        List<String> events = listenTo(controller);
        // initialize hands back the player itself, which the test then uses to seek.
        SimpleExoPlayer player = controller.initialize();
        controller.play(Source.SIMPLE, Uri.fromFile(video));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start", "end"), events);

        // pause has to remember the window and position: the seek back to 0 between pause and
        // resume is undone by resume.
        player.seekTo(1, 4000);
        controller.pause();
        player.seekTo(0, 0);
        controller.resume();
        assertEquals(1, player.getCurrentWindowIndex());
        assertEquals(4000, player.getCurrentPosition());

        // After release, a fresh initialize and play give the same start and end events, so the
        // controller can be reused and the listener added before release is still heard.
        controller.release();
        events.clear();
        controller.initialize();
        controller.play(Source.SIMPLE, Uri.fromFile(video));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("start", "end"), events);
    }

    /**
     * Builds a renderer error, renderer index 0, whose cause is a decoder initialization failure
     * for "video/avc" with the given inner cause, secure flag and decoder name.
     */
    private static ExoPlaybackException decoder(Throwable cause, boolean secure, String name) {
        return ExoPlaybackException.createForRenderer(
                new DecoderInitializationException("video/avc", cause, secure, name), 0);
    }

    @Test
    public void dispatchErrorMapsDecoderFailures() {
        PlayerController controller = new PlayerController(main.getApplication());
        List<String> events = listenTo(controller);
        // Expected mapping in order: an inner decoder query failure gives the querying message;
        // with no name, the secure flag picks the no-secure-decoder or no-decoder message, each
        // ending in the MIME type; a decoder name gives the initializing message with that name;
        // any other renderer or source error gives an empty message.
        controller.onPlayerError(decoder(new DecoderQueryException(null), true, null));
        controller.onPlayerError(decoder(null, true, null));
        controller.onPlayerError(decoder(null, false, null));
        controller.onPlayerError(decoder(null, true, "OMX.avc"));
        controller.onPlayerError(ExoPlaybackException.createForRenderer(new IOException(), 0));
        controller.onPlayerError(ExoPlaybackException.createForSource(new IOException()));
        assertEquals(Arrays.asList("error error_querying_decoders",
                "error error_no_secure_decoder::video/avc", "error error_no_decoder::video/avc",
                "error error_initializing_decoder::OMX.avc", "error ", "error "), events);
    }
}
