/*
 * A GLSurfaceView that is also its own renderer and sensor listener, bridging Android input and
 * lifecycle to NativeApp. Touch, back-button and gyroscope/accelerometer samples arrive outside
 * the GL thread, are queued under touchSync, and are drained on the GL thread at the start of each
 * frame before NativeApp update, draw and gc. onDrawFrame paces frames to a target rate by
 * sleeping. Lifecycle calls are forwarded to the GL thread through queueEvent; suspend and resume
 * block the caller until that work has run, while pause, unpause and stop return at once.
 */
package com.ellelin.mobile.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import com.ellelin.mobile.android.sound.AndroidMusicPlayer;
import com.ellelin.mobile.android.sound.AndroidSoundPlayer;
import com.ellelin.mobile.utils.JavaSampler;
import com.ellelin.mobile.utils.LogcatReader;
import com.ellelin.mobile.utils.RenderingThreadRunner;
import com.ellelin.mobile.utils.Runner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("ViewConstructor")
public class AndroidGlView extends GLSurfaceView implements GLSurfaceView.Renderer, SensorEventListener {
    private static final String PREF_KEY_READ_LOGS = "PREF_LOGREAD";

    /**
     * One millisecond is 1,000,000 ns; used to split a nanosecond sleep into the milliseconds and
     * nanoseconds Thread.sleep takes.
     */
    private static final long NANOS_IN_MILLIS = TimeUnit.MILLISECONDS.toNanos(1);
    /**
     * A compile-time false, so onDrawFrame takes defaultDrawFrame and the constructor disables
     * JavaSampler.
     */
    private final static boolean profiling = false;

    private static final long DEFAULT_FPS = 60;

    /**
     * Target nanoseconds per frame, set by setTargetFps.
     */
    private long frameTime;
    private final List<AndroidMotionEvent> pointerQueue = new ArrayList<>();
    /**
     * Back-button events; merged into pointerQueue when drained, so they are delivered after the
     * touches already queued.
     */
    private final List<AndroidMotionEvent> backQueue = new ArrayList<>();
    /**
     * Sensor values are cloned on arrival so later sensor events cannot overwrite a queued sample.
     */
    private final List<float[]> accelerations = new ArrayList<>();
    private final List<float[]> rotations = new ArrayList<>();
    /**
     * One lock for all four queues; producers hold it for a single add, processEvents for the
     * whole drain.
     */
    private final Object touchSync = new Object();

    private final AndroidSoundPlayer soundPlayer;
    private final AndroidMusicPlayer musicPlayer;
    private final DisplayMetrics displayMetrics;
    private final SensorManager sensorManager;
    /**
     * Ensures NativeApp.start runs only on the first surface size change.
     */
    private boolean started = false;
    private boolean suspended = false;
    private boolean paused = false;
    /**
     * Intended start of the previous frame; onDrawFrame measures elapsed time against it.
     */
    private long drawTimestamp = System.nanoTime();
    private LogcatReader logcatReader = new LogcatReader();

    public AndroidGlView(Activity aContext, AndroidSoundPlayer aSoundPlayer, AndroidMusicPlayer aMusicPlayer, DisplayMetrics aDisplayMetrics) {
        this(aContext, aSoundPlayer, aMusicPlayer, aDisplayMetrics, DEFAULT_FPS);
    }

    /**
     * Input first, so update and draw see every event that arrived since the last frame.
     */
    private void defaultDrawFrame() {
        processEvents();
        NativeApp.callUpdate();
        NativeApp.callDraw();
        NativeApp.performGc();
    }

    /**
     * Each touch event reaches native as setupMotion with the acting pointer, one addMotion per
     * pointer on screen, then fireMotion. Every sensor sample since the last frame is replayed,
     * not only the latest, gyroscope before accelerometer.
     */
    private void processEvents() {
        synchronized (touchSync) {
            pointerQueue.addAll(backQueue);
            backQueue.clear();
            for (final AndroidMotionEvent pointerEvent : pointerQueue) {
                NativeApp.setupMotion(pointerEvent.typeId, pointerEvent.x, pointerEvent.y, pointerEvent.id, pointerEvent.time);
                for (final AndroidMotionEvent.Pointer pointer : pointerEvent.pointers) {
                    NativeApp.addMotion(pointer.x, pointer.y, pointer.id);
                }
                NativeApp.fireMotion();
            }
            pointerQueue.clear();

            for (float[] v : rotations) {
                NativeApp.onRotate(v[0], v[1], v[2]);
            }
            for (float[] v : accelerations) {
                NativeApp.onAccelerate(v[0], v[1], v[2]);
            }
            accelerations.clear();
            rotations.clear();
        }
    }

    /**
     * Same steps as defaultDrawFrame, each wrapped in a named JavaSampler interval, with one flush
     * per frame.
     */
    private void sampledDrawFrame() {
        JavaSampler.measure("motion-events");
        processEvents();
        JavaSampler.finish("motion-events");
        JavaSampler.measure("update");
        NativeApp.callUpdate();
        JavaSampler.finish("update");
        JavaSampler.measure("draw");
        NativeApp.callDraw();
        JavaSampler.finish("draw");
        JavaSampler.measure("gc");
        NativeApp.performGc();
        JavaSampler.finish("gc");
        JavaSampler.flush();
    }

    private void sendDeviceLogs() {
        if (!logcatReader.isActive()) {
        }
    }

    private void checkReadLogs() {
    }

    /**
     * Example: 60 gives 1,000,000,000 / 60 = 16,666,666 ns; a target of 0 throws
     * ArithmeticException from the long division.
     */
    private void setTargetFps(long targetFps) {
        frameTime = TimeUnit.SECONDS.toNanos(1) / targetFps;
    }

    /**
     * GLSurfaceView requires the client version and config chooser before setRenderer, which
     * starts the render thread; false requests a config without a depth buffer. Continuous mode
     * keeps calling onDrawFrame, which does its own pacing.
     */
    protected void configureSurface(GLSurfaceView.Renderer aRenderer) {
        setEGLContextClientVersion(2);
        setEGLConfigChooser(false);
        setRenderer(aRenderer);
        setZOrderOnTop(true);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Delivered as a motion event of type BUTTON_BACK with zero coordinates and no pointers.
     */
    public void onBackButtonPressed() {
        synchronized (touchSync) {
            backQueue.add(AndroidMotionEvent.create(AndroidMotionEvent.BUTTON_BACK));
        }
    }

    @SuppressLint("WrongCall")
    public void onDrawFrame(GL10 gl) {
        try {
            long newTimestamp = System.nanoTime();
            // Remaining budget is frame time minus time since the last intended frame start.
            // Example at 60 fps with 10 ms elapsed: 16,666,666 − 10,000,000 = 6,666,666 ns, slept
            // as 6 ms plus 666,666 ns.
            long sleepTime = frameTime - (newTimestamp - drawTimestamp);
            if (sleepTime > 0) {
                Thread.sleep(sleepTime / NANOS_IN_MILLIS, (int) (sleepTime % NANOS_IN_MILLIS));
            }
            // Keeps the intended wake time rather than the actual one, so oversleeping shortens
            // the next sleep instead of accumulating; a late frame restarts the schedule from now.
            drawTimestamp = sleepTime > 0 ? newTimestamp + sleepTime : newTimestamp;

            if (profiling) {
                sampledDrawFrame();
            } else {
                defaultDrawFrame();
            }
            checkReadLogs();
        } catch (Throwable e) {
            NativeApp.serverLogFatalError(String.format(
                    "%s catch error",
                    AndroidGlView.class.getCanonicalName()),
                    e.getMessage(),
                    Log.getStackTraceString(e)
            );
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Other sensor types are ignored.
     */
    public void onSensorChanged(SensorEvent event) {
        synchronized (touchSync) {
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                rotations.add(event.values.clone());
            } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerations.add(event.values.clone());
            }
        }
    }

    /**
     * Every size change is forwarded; native start waits for the first one so a surface size is
     * known. The window background must be changed on the UI thread, hence runOnUiThread from this
     * GL-thread callback.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        NativeApp.canvasSizeChanged(width, height);
        if (started == false) {
            NativeApp.start();
            started = true;
            final Activity activity = (Activity) getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().setBackgroundDrawable(null);
                }
            });
        }
    }

    /**
     * Passes the view size and display density to native on the GL thread each time a surface is
     * created.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        NativeApp.canvasCreated(getWidth(), getHeight(), displayMetrics.densityDpi, displayMetrics.density);
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        final AndroidMotionEvent pointerEvent = AndroidMotionEvent.create(event);
        if (pointerEvent != null) {
            synchronized (touchSync) {
                pointerQueue.add(pointerEvent);
            }
        }
        // create never returns null, so every touch is consumed.
        return pointerEvent != null;
    }

    /**
     * The paused flag makes repeated calls no-ops; the work is queued to the GL thread and the
     * caller does not wait. Native pauses before the audio players, the reverse of unpause.
     */
    public void pause() {
        if (!paused) {
            paused = true;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        NativeApp.pause();
                        soundPlayer.onPause();
                        musicPlayer.onPause();
                        sendDeviceLogs();
                    } catch (Throwable e) {
                        NativeApp.serverLogFatalError(null, "Error on pause", e.toString());
                    }
                }
            });
        }
    }

    /**
     * Acts only after suspend. onResume restarts the GL thread first so the queued work can run,
     * and sensors are registered again before native resumes.
     */
    public void resume() {
        if (suspended) {
            onResume();
            suspended = false;
            registerSensors();
            Runnable r = new Runnable() {
                public synchronized void run() {
                    try {
                        soundPlayer.onResume();
                        musicPlayer.onResume();
                        NativeApp.resume();
                    } catch (Throwable e) {
                        NativeApp.serverLogFatalError(null, "Error on resume", e.toString());
                    }
                    notifyAll();
                }
            };
            // Holding r's monitor across queueEvent and wait, with run itself synchronized, means
            // run cannot reach notifyAll until this thread is waiting, so the wakeup is not
            // missed. An interruption is reported and the method returns without waiting further.
            synchronized (r) {
                queueEvent(r);
                try {
                    r.wait();
                } catch (InterruptedException e) {
                    NativeApp.serverLogFatalError(null,
                            "Interrupted while waiting for resume", e.toString());
                }
            }
        }
    }

    /**
     * Queued to the GL thread; the caller does not wait for native stop.
     */
    public void stop() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                NativeApp.stop();
            }
        });
    }

    /**
     * Sensors stop first so nothing queues while suspended. The caller blocks until native and
     * audio have suspended on the GL thread, using the same handshake as resume, and only then
     * does onPause stop the GL thread, which must still run to execute the queued work.
     */
    public void suspend() {
        if (!suspended) {
            suspended = true;
            sensorManager.unregisterListener(this);
            Runnable r = new Runnable() {
                public synchronized void run() {
                    try {
                        NativeApp.suspend();
                        soundPlayer.onSuspend();
                        musicPlayer.onSuspend();
                    } catch (Throwable e) {
                        NativeApp.serverLogFatalError(null, "Error on suspend", e.toString());
                    }
                    notifyAll();
                }
            };
            synchronized (r) {
                queueEvent(r);
                try {
                    r.wait();
                } catch (InterruptedException e) {
                    NativeApp.serverLogFatalError(null,
                            "Interrupted while waiting for suspend", e.toString());
                }
            }
            onPause();
        }
    }

    /**
     * Mirror of pause: audio resumes before native, queued without waiting.
     */
    public void unpause() {
        if (paused) {
            paused = false;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        soundPlayer.onUnpause();
                        musicPlayer.onUnpause();
                        NativeApp.unpause();
                    } catch (Throwable e) {
                        NativeApp.serverLogFatalError(null, "Error on unpause", e.toString());
                    }
                }
            });
        }
    }

    /**
     * frameTime is set before configureSurface starts rendering. RenderingThreadRunner gets a
     * runner that posts work onto this view's GL thread. Sensors register at once, so samples may
     * queue before the first frame.
     */
    public AndroidGlView(Activity aContext, AndroidSoundPlayer aSoundPlayer, AndroidMusicPlayer aMusicPlayer, DisplayMetrics aDisplayMetrics, long targetFps) {
        super(aContext);
        soundPlayer = aSoundPlayer;
        musicPlayer = aMusicPlayer;
        displayMetrics = aDisplayMetrics;

        setTargetFps(targetFps);

        RenderingThreadRunner.init(new Runner() {
            @Override
            public void run(Runnable aR) {
                queueEvent(aR);
            }
        });

        configureSurface(this);

        sensorManager = (SensorManager) aContext.getSystemService(Context.SENSOR_SERVICE);
        registerSensors();
        JavaSampler.enabled(profiling);
    }

    private void registerSensors() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }
}
