/*
 * Builds an AndroidGlView on the started main activity and plays the display's part by hand.
 * Surface callbacks and frames run through AppStart.onGlThread, while back presses, touches,
 * gyroscope readings and lifecycle calls come from the test. EngineRecorder's log is checked in
 * order after each phase, along with the pacing of three frames at the view's frame rate.
 */
package com.ellelin.mobile.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ellelin.mobile.android.sound.AndroidMusicPlayer;
import com.ellelin.mobile.android.sound.AndroidSoundPlayer;
import com.fenvavel.atlantis.AppStart;
import com.fenvavel.atlantis.GameStart;
import com.fenvavel.atlantis.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's own GL view, driven as the display drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
public class AndroidGlViewTest {
    /**
     * Compares and then clears, so each check sees only the calls since the previous one.
     */
    private static void assertEngineSaw(String... calls) {
        assertEquals(Arrays.asList(calls), EngineRecorder.calls());
        EngineRecorder.clear();
    }

    @Test
    public void framesArePacedAndInputAndLifecycleReachEngine() throws Exception {
        MainActivity main = GameStart.start();
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // The gyroscope must exist before the view is built, since construction registers the view
        // for it.
        shadowOf(sensors).addSensor(gyroscope);
        final AndroidGlView view = new AndroidGlView(main, new AndroidSoundPlayer(main.getAssets()),
                new AndroidMusicPlayer(main.getAssets()), main.getResources().getDisplayMetrics(), 20);
        assertTrue(shadowOf(sensors).hasListener(view, gyroscope));
        // Drops the calls made while the activity started and the view was built.
        EngineRecorder.clear();

        AppStart.onGlThread(view, new Runnable() {
            @Override
            public void run() {
                view.onSurfaceCreated(null, null);
                view.onSurfaceChanged(null, 800, 480);
                view.onSurfaceChanged(null, 480, 800);
            }
        });
        // The first size change is followed by start, and the second reports only the new size.
        assertEngineSaw("canvasCreated", "canvasSizeChanged 800x480", "start",
                "canvasSizeChanged 480x800");

        view.onBackButtonPressed();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        SensorEvent turn = SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{1, 2, 3}).build();
        view.onSensorChanged(turn);
        turn.values[0] = 4; // the framework hands the next reading in the same array
        view.onSensorChanged(turn);
        final long start = System.nanoTime();
        AppStart.onGlThread(view, new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 3; i++) {
                    view.onDrawFrame(null);
                }
            }
        });
        // 20 fps: at least two whole frame times of 50 ms pass between three frames.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
        // All input comes before the first update. The touch is recorded before the back press
        // (type 6), although back was pressed first. rotate 1.0 followed by 4.0 shows that the
        // first reading was kept by value before its array changed.
        assertEngineSaw("motion 0 at 10,20", "fireMotion", "motion 6 at 0,0", "fireMotion",
                "rotate 1.0,2.0,3.0", "rotate 4.0,2.0,3.0", "update", "draw", "gc", "update", "draw",
                "gc", "update", "draw", "gc");

        view.pause();
        view.unpause();
        view.suspend();
        // Suspend unregisters the view from all sensors, and resume registers it for the gyroscope
        // again.
        assertFalse(shadowOf(sensors).hasListener(view));
        view.resume();
        assertTrue(shadowOf(sensors).hasListener(view, gyroscope));
        view.stop();
        // Runs an empty task on the GL thread before checking, so that work queued there by stop
        // has reached the engine.
        AppStart.onGlThread(view, new Runnable() {
            @Override
            public void run() {
            }
        });
        assertEngineSaw("pause", "unpause", "suspend", "resume", "stop");
    }
}
