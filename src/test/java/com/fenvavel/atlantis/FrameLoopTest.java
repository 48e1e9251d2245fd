/*
 * Checks that the surface callbacks start the engine once, that a touch and Back wait for the next
 * frame to reach the engine, and that a draw right after a frame does nothing.
 */
package com.fenvavel.atlantis;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.ellelin.mobile.android.EngineRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The surface, the frames and the input that reaches the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class FrameLoopTest {
    @Test
    public void surfaceStartsEngineOnceAndFramesCarryInputThenBack() throws Exception {
        MainActivity activity = GameStart.start();
        final GameView view = AppStart.gameView(activity);
        // Drops the calls made while the activity started.
        EngineRecorder.clear();
        AppStart.onGlThread(view, new Runnable() {
            @Override
            public void run() {
                view.onSurfaceCreated(null, null);
                view.onSurfaceChanged(null, 800, 600);
                view.onSurfaceChanged(null, 600, 800);
            }
        });
        // start comes only after the first size change; the second change gives just the new size.
        assertEquals(Arrays.asList("canvasCreated", "canvasSizeChanged 800x600", "start",
                "canvasSizeChanged 600x800"), EngineRecorder.calls());
        EngineRecorder.clear();

        activity.onBackPressed();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 20, 0));
        AppStart.frame(view);

        // The move reaches the engine before Back although Back was pressed first; each event is
        // followed by its own fireMotion, then the frame gives update, draw and gc.
        assertEquals(Arrays.asList("motion 2 at 10,20", "fireMotion", "motion 6 at 0,0", "fireMotion",
                "update", "draw", "gc"), EngineRecorder.calls());

        EngineRecorder.clear();
        // Only 1 ms after the last frame, this draw records no engine calls.
        SystemClock.sleep(1);
        AppStart.onGlThread(view, () -> view.onDrawFrame(null));
        assertEquals(Arrays.asList(), EngineRecorder.calls());
    }
}
