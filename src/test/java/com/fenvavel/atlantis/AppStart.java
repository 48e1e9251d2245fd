/*
 * Runs the game activity as a host would and prints, step by step, what the engine was called
 * with; the output is read rather than asserted. Its helpers also serve other tests:
 * setFreeStorage sets the free space on the APK's volume, onGlThread runs work on the view's GL
 * thread and waits, frame draws one frame after a short pause, and gameView finds the game view.
 * print first lets the GL thread drain, then prints and clears the recorded engine calls.
 */
package com.fenvavel.atlantis;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ellelin.mobile.android.EngineRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs MainActivity in Robolectric, doing the host's part (free
 * storage, the GL surface callbacks, a touch, Back, the lifecycle), and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class AppStart {
    private static final long MIB = 1024 * 1024;

    /** Gives the volume that holds the APK this many free bytes. */
    public static void setFreeStorage(long bytes) throws Exception {
        ApplicationInfo ai = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        // Counts use 4096-byte blocks, cast to int: 512 MiB gives 131072 free and available blocks
        // and 262144 in total, the total always being twice the free count.
        ShadowStatFs.registerStats(ai.sourceDir, (int) (bytes / 4096) * 2, (int) (bytes / 4096),
                (int) (bytes / 4096));
    }

    /** Runs a renderer callback on the view's GL thread, as the display would, and waits for it. */
    public static void onGlThread(GLSurfaceView view, final Runnable callback) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                callback.run();
                done.countDown();
            }
        });
        // If the callback throws, the latch is never counted down, so that also ends in this
        // exception after 10 seconds.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("GL thread did not run the callback");
        }
    }

    static void frame(final GameView view) throws InterruptedException {
        // The pause lets time move on before the draw; FrameLoopTest shows that a draw only 1 ms
        // after a frame calls nothing in the engine.
        SystemClock.sleep(17);
        onGlThread(view, new Runnable() {
            @Override
            public void run() {
                view.onDrawFrame(null);
            }
        });
    }

    static GameView gameView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildCount() == 0) {
            return null;
        }
        View layout = content.getChildAt(0);
        // Expects the content's first child to be a group whose first child is the GameView; any
        // other layout gives null, which print reports as no game view.
        return layout instanceof ViewGroup && ((ViewGroup) layout).getChildAt(0) instanceof GameView
                ? (GameView) ((ViewGroup) layout).getChildAt(0) : null;
    }

    private static void print(String step, MainActivity activity, GameView view) throws Exception {
        if (view != null) {
            // An empty callback queued behind earlier GL work; once it has run, those calls are in
            // the recorder.
            onGlThread(view, new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        List<String> engine = EngineRecorder.calls();
        // Clearing after reading makes each printed step show only the calls since the previous
        // print.
        EngineRecorder.clear();
        System.out.println("== " + step);
        System.out.println("   screen: " + (view == null ? "no game view"
                : "GameView " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                + ", finishing=" + activity.isFinishing()));
        // Only a dialog still showing is printed, while the count covers every dialog shown so
        // far.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: " + shadowOf(dialog).getTitle() + ": "
                    + shadowOf(dialog).getMessage() + " (dialogs shown so far: "
                    + ShadowDialog.getShownDialogs().size() + ")");
        }
        System.out.println("   engine: " + engine);
    }

    @Test
    public void start() throws Exception {
        setFreeStorage(512 * MIB);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        final MainActivity activity = controller.setup().get();
        final GameView view = gameView(activity);
        print("created, started, resumed", activity, view);

        // The surface callbacks run on the GL thread, as the display would call them.
        onGlThread(view, new Runnable() {
            @Override
            public void run() {
                view.onSurfaceCreated(null, null);
                view.onSurfaceChanged(null, 1080, 1920);
            }
        });
        print("surface created and changed to 1080x1920", activity, view);

        for (int i = 0; i < 3; i++) {
            frame(view);
        }
        print("three frames", activity, view);

        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // Back is pressed before the next frame, so that frame carries both the touch and Back to
        // the engine.
        activity.onBackPressed();
        frame(view);
        print("touch at 100,200 and Back, then a frame", activity, view);

        controller.pause();
        print("paused", activity, view);
        controller.resume();
        print("resumed", activity, view);
        controller.pause().stop();
        print("paused and stopped", activity, view);
        controller.restart().resume();
        frame(view);
        print("restarted, resumed, a frame", activity, view);
    }

    @Test
    public void lowStorage() throws Exception {
        setFreeStorage(10 * MIB);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("created with 10 MiB free", activity, gameView(activity));
        // Presses OK on the latest dialog; idling lets what the click posts run before the next
        // print.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print("OK pressed: the check runs again", activity, gameView(activity));
    }
}
