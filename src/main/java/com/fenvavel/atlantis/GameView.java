/*
 * Hosts the game's OpenGL ES 2 surface and serves as its own renderer, linking the activity
 * lifecycle, input and notifications to native code through NativeApp. A listener registered with
 * the activity sets up the surface on create. It moves pause, resume, suspend and stop work onto
 * the GL thread with queueEvent, and onStart and onStop block the UI thread until that work ends.
 * Touch, back and sensor input are buffered under eventLock and flushed to native code on the GL
 * thread just before each throttled update in onDrawFrame. Notifications posted on the
 * "app.notifications" channel pass through messageQueue, which holds them until the surface
 * exists.
 */
package com.fenvavel.atlantis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ellelin.mobile.android.ActivityLifecycleListener;
import com.ellelin.mobile.android.AndroidMotionEvent;
import com.ellelin.mobile.android.BaseActivity;
import com.ellelin.mobile.android.NativeApp;
import com.ellelin.mobile.android.sound.AndroidMusicPlayer;
import com.ellelin.mobile.android.sound.AndroidSoundPlayer;
import com.ellelin.mobile.utils.RenderingThreadRunner;
import com.ellelin.mobile.utils.Runner;
import com.fenvavel.atlantis.framework.notifications.NotificationCenter;
import com.fenvavel.atlantis.framework.notifications.Notification;
import com.fenvavel.atlantis.framework.notifications.NotificationChannel;
import com.fenvavel.atlantis.framework.notifications.NotificationListener;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("ViewConstructor")
public final class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * The audio players are paused, unpaused, suspended and resumed on the GL thread alongside
     * NativeApp in the lifecycle callbacks below.
     */
    private final AndroidSoundPlayer soundPlayer;
    private final AndroidMusicPlayer musicPlayer;
    /**
     * Supplies the dpi and density scale passed to NativeApp.canvasCreated when the surface is
     * created.
     */
    private final DisplayMetrics displayMetrics;

    /**
     * Gyroscope and accelerometer readings in arrival order, held until the next update flushes
     * and clears them; guarded by eventLock.
     */
    private final List<float[]> rotationValues = new ArrayList<>();
    private final List<float[]> accelerationValues = new ArrayList<>();
    /**
     * Back-button events from queueBackEvent; each flush appends them after that frame's touch
     * events in motionEvents.
     */
    private final List<AndroidMotionEvent> queuedMotions = new ArrayList<>();
    /**
     * Touch events converted on the UI thread; the flush also routes queued back events through
     * this list before clearing it.
     */
    private final List<AndroidMotionEvent> motionEvents = new ArrayList<>();
    /**
     * Guards all four input lists: producers add while holding it, and the GL thread holds it for
     * the whole flush, so an event cannot be added between dispatch and the clear and then be
     * lost.
     */
    private final Object eventLock = new Object();
    /**
     * Set on the first onSurfaceChanged, so NativeApp.start runs once per view even if the surface
     * is later resized or recreated.
     */
    private boolean surfaceStarted = false;
    private NotificationListener notificationListener;
    /**
     * True between onStop and the next onStart; while set, onDrawFrame neither updates nor draws.
     */
    private boolean suspended = false;
    /**
     * True between onPause and onResume; it also stops onDrawFrame from updating and turns a
     * repeated pause or resume into a no-op.
     */
    private boolean paused = false;
    /**
     * Time of the last update that ran; since it starts at construction time, the first update
     * runs once the minimum interval has passed since then.
     */
    private long lastFrameNanos = System.nanoTime();
    private final NotificationCenter notificationCenter = new NotificationCenter();
    /**
     * Relays notification tasks toward the GL thread; it is started in onSurfaceCreated, and tasks
     * posted before that wait in its pending list.
     */
    private final WorkerQueue messageQueue = new WorkerQueue("messageQueue");
    private final ActivityLifecycleListener lifecycleListener;

    // Collects gyroscope and accelerometer readings; it is not registered with any sensor.
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The lists are drained on the GL thread, so adds must hold the same lock.
            synchronized (eventLock) {
                if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    rotationValues.add(event.values);
                } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelerationValues.add(event.values);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Creates a new GL view.
     *
     * @param activity the containing activity
     * @param soundPlayer the system's sound player
     * @param musicPlayer the system's music player
     * @param displayMetrics the device's screen metrics
     */
    public GameView(
            final BaseActivity activity,
            AndroidSoundPlayer soundPlayer,
            AndroidMusicPlayer musicPlayer,
            DisplayMetrics displayMetrics
    ) {
        super(activity);
        this.soundPlayer = soundPlayer;
        this.musicPlayer = musicPlayer;
        this.displayMetrics = displayMetrics;

        // Receives the lifecycle calls that MainActivity forwards on the UI thread; onCreate
        // arrives from setupGameView after this constructor has registered the listener.
        lifecycleListener = new ActivityLifecycleListener() {

            @Override
            public void onCreate() {
                // To allow the rendering thread to send events back to the UI thread.
                RenderingThreadRunner.init(new Runner() {
                    public void run(Runnable runnable) {
                        queueEvent(runnable);
                    }
                });

                // Each notification posted to this channel becomes a messageQueue task that, on
                // the worker thread, queues a runnable onto the GL thread; returning true reports
                // it as handled.
                NotificationChannel channel =
                        GameView.this.notificationCenter.getChannel("app.notifications");
                GameView.this.notificationListener =
                        new NotificationListener() {
                            @Override
                            public boolean onNotification(Notification notification) {
                                final Runnable queuedEvent =
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        };
                                messageQueue.post(
                                        new QueueTask() {
                                            @Override
                                            public void execute(WorkerQueue queue) {
                                                queueEvent(queuedEvent);
                                            }
                                        });
                                return true;
                            }
                        };
                channel.addListener(notificationListener);
                // The queue has never been started at this point, so this leaves it stopped and
                // keeps posted tasks until onSurfaceCreated starts it.
                messageQueue.setStopped(true);

                // GLSurfaceView needs the context version and config chooser set before
                // setRenderer, and the render mode set after it; reordering these calls makes the
                // view throw.
                setEGLContextClientVersion(2);
                // false asks for a config without a depth buffer.
                setEGLConfigChooser(false);
                setRenderer(GameView.this);
                setZOrderOnTop(true);
                setRenderMode(RENDERMODE_CONTINUOUSLY);
                // Asks GLSurfaceView to keep the EGL context across a pause so GL resources can
                // survive it, though the device may still lose the context.
                setPreserveEGLContextOnPause(true);
                hideSystemUi();
            }

            @Override
            public void onDestroy() {
                // NativeApp.stop runs on the GL thread, after any runnables queued before it.
                queueEvent(
                        new Runnable() {
                            @Override
                            public void run() {
                                NativeApp.stop();
                            }
                        });
            }

            @Override
            public void onPause() {
                // GLSurfaceView.onPause pauses the GL thread. Native code is paused before the
                // audio players, while onResume unpauses audio first and native code last.
                if (!paused) {
                    paused = true;
                    GameView.this.onPause();

                    queueEvent(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        NativeApp.pause();
                                        soundPlayer.onPause();
                                        musicPlayer.onPause();
                                    } catch (Throwable t) {
                                        // Failures are logged as fatal and swallowed so the GL
                                        // thread keeps running.
                                        NativeApp.serverLogFatalError(
                                                null, "Error on pause", t.toString());
                                    }
                                }
                            });
                }
            }

            @Override
            public void onResume() {
                if (paused) {
                    paused = false;
                    GameView.this.onResume();

                    queueEvent(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        soundPlayer.onUnpause();
                                        musicPlayer.onUnpause();
                                        NativeApp.unpause();
                                    } catch (Throwable t) {
                                        NativeApp.serverLogFatalError(
                                                null, "Error on unpause", t.toString());
                                    }
                                }
                            });
                }
            }

            @Override
            public void onStart() {
                // suspended is set only by onStop, so the first onStart skips this block and only
                // checks the launch intent.
                if (suspended) {
                    suspended = false;
                    // run is synchronized on the runnable itself, so the GL thread must take its
                    // monitor before notifyAll can wake the waiting UI thread.
                    Runnable resume =
                            new Runnable() {
                                @Override
                                public synchronized void run() {
                                    try {
                                        soundPlayer.onResume();
                                        musicPlayer.onResume();
                                        NativeApp.resume();
                                    } catch (Throwable t) {
                                        NativeApp.serverLogFatalError(
                                                null, "Error on resume", t.toString());
                                    } finally {
                                        notifyAll();
                                    }
                                }
                            };

                    // Wait until the GL thread has finished resuming.
                    synchronized (resume) {
                        // The UI thread holds the monitor while queueing and releases it only
                        // inside wait, so the GL thread cannot call notifyAll before the UI thread
                        // is waiting.
                        queueEvent(resume);
                        try {
                            resume.wait();
                        } catch (InterruptedException e) {
                            NativeApp.serverLogFatalError(
                                    null, "Interrupted while waiting for resume", e.toString());
                        }
                    }
                    // Show the view again if it was hidden.
                    int viewVisibility = getVisibility() != View.GONE ? getVisibility() : View.VISIBLE;
                    // A view left GONE by onStop becomes VISIBLE, while VISIBLE or INVISIBLE is
                    // kept as is.
                    GameView.this.setVisibility(viewVisibility);
                }

                // Forward the notification the activity was launched from.
                Intent launchIntent = ((Activity) GameView.this.getContext()).getIntent();
                // The extra is removed after posting, so one intent posts its notification once;
                // MainActivity.onNewIntent copies a newer intent's extras into this one, so a
                // later launch is seen on the next onStart.
                if (launchIntent != null && launchIntent.hasExtra("notification-user-info")) {
                    String id = launchIntent.getStringExtra("notification-user-info");
                    byte[] data = id.getBytes();
                    // The notification carries no data; it reaches the listener set up in
                    // onCreate, which relays it through messageQueue.
                    Notification notification = new Notification() {
                    };
                    notificationCenter.post(notification, "app.notifications");
                    launchIntent.removeExtra("notification-user-info");
                }
            }

            @Override
            public void onStop() {
                if (!suspended) {
                    // Setting suspended first stops onDrawFrame from updating before the suspend
                    // runnable runs.
                    suspended = true;
                    Runnable suspend =
                            new Runnable() {
                                @Override
                                public synchronized void run() {
                                    try {
                                        NativeApp.suspend();
                                        soundPlayer.onSuspend();
                                        musicPlayer.onSuspend();
                                    } catch (Throwable t) {
                                        NativeApp.serverLogFatalError(
                                                null, "Error on suspend", t.toString());
                                    }
                                    notifyAll();
                                }
                            };

                    // Wait until the GL thread has finished suspending.
                    synchronized (suspend) {
                        // Same handshake as in onStart: the monitor is held until wait, so
                        // notifyAll from the GL thread cannot be missed.
                        queueEvent(suspend);
                        try {
                            suspend.wait();
                        } catch (InterruptedException e) {
                            NativeApp.serverLogFatalError(
                                    null, "Interrupted while waiting for suspend", e.toString());
                        }
                    }
                    // The view is hidden only after native code and audio have suspended; onStart
                    // or regaining window focus shows it again.
                    GameView.this.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
                // Never claims a result, so MainActivity falls back to super unless another
                // listener handles it.
                return false;
            }
        };
        activity.addListener(lifecycleListener);
    }

    @SuppressLint("WrongCall")
    @Override
    public void onDrawFrame(GL10 gl) {
        // Input, update and draw run only when the gap since the last update reaches nanoLimit.
        // Because lastFrameNanos moves only on an update, skipped calls add to the gap. With
        // 16666666, a call 10 ms after an update is skipped and one at 20 ms runs. Input is
        // sent before the update, so that update sees it. Errors are logged and the frame loop
        // continues.
        if (!suspended && !paused) {
            try {
                long now = System.nanoTime();
                long delta = now - lastFrameNanos;
                // Minimum interval between updates, in nanoseconds.
                long nanoLimit = 16666666L;
                if (delta >= nanoLimit) {
                    lastFrameNanos = now;
                    dispatchInputToNative();
                    NativeApp.callUpdate();
                    NativeApp.callDraw();
                    // Perform garbage collection each frame
                    NativeApp.performGc();
                }
            } catch (Throwable t) {
                // Reported as fatal, with this class's name in the tag; the next onDrawFrame call
                // tries again.
                NativeApp.serverLogFatalError(
                        String.format("%s catch error", GameView.class.getCanonicalName()),
                        t.getMessage(),
                        Log.getStackTraceString(t));
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Runs on the GL thread for every size change, including the first one after creation.
        NativeApp.canvasSizeChanged(width, height);
        if (!surfaceStarted) {
            surfaceStarted = true;
            // The native app starts only once a size is known, after canvasCreated has run in
            // onSurfaceCreated.
            NativeApp.start();
            final Activity activity = (Activity) getContext();
            // Renderer callbacks run on the GL thread, so the window change is posted to the UI
            // thread.
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            activity.getWindow().setBackgroundDrawable(null);
                        }
                    });
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // getWidth and getHeight give the view's current layout size; onSurfaceChanged reports the
        // surface size afterwards.
        NativeApp.canvasCreated(
                getWidth(), getHeight(), displayMetrics.densityDpi, displayMetrics.density);
        // Starting the queue posts every notification task held since onCreate; a second call
        // while started returns early.
        messageQueue.setStopped(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Runs on the UI thread. A gesture that create cannot convert is dropped and false is
        // returned, so this view does not consume it.
        AndroidMotionEvent motionEvent = AndroidMotionEvent.create(ev);
        if (motionEvent != null) {
            synchronized (eventLock) {
                // Held until the next update flushes it on the GL thread.
                motionEvents.add(motionEvent);
            }
        }
        return (motionEvent != null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // Reapplies the immersive flags, since the system bars can reappear when focus
            // returns, and shows a view that onStop left GONE.
            hideSystemUi();
            int vis = getVisibility();
            setVisibility(vis == View.GONE ? View.VISIBLE : vis);
        }
    }

    /** Dispatches user inputs to the native host. */
    private void dispatchInputToNative() {
        // Runs on the GL thread from onDrawFrame just before callUpdate. Each motion becomes one
        // setupMotion, one addMotion per pointer, then fireMotion. Two touches and one back press
        // since the last update give three such sequences, with the back event last. All gyroscope
        // readings go before all accelerometer readings, and every list is empty afterwards.
        synchronized (eventLock) {
            // Append the queued events after the touch events of this frame.
            motionEvents.addAll(queuedMotions);
            queuedMotions.clear();

            for (AndroidMotionEvent event : motionEvents) {
                NativeApp.setupMotion(event.typeId, event.x, event.y, event.id, event.time);
                for (AndroidMotionEvent.Pointer pointer : event.pointers) {
                    NativeApp.addMotion(pointer.x, pointer.y, pointer.id);
                }
                NativeApp.fireMotion();
            }
            motionEvents.clear();

            for (float[] values : rotationValues) {
                NativeApp.onRotate(values[0], values[1], values[2]);
            }
            for (float[] values : accelerationValues) {
                NativeApp.onAccelerate(values[0], values[1], values[2]);
            }
            accelerationValues.clear();
            rotationValues.clear();
        }
    }

    /** Hides the Android UI (navigation bar, status bar). */
    private void hideSystemUi() {
        // The immersive sticky flag needs API 19 (KITKAT). The new flags are ORed
        // into the current ones, so other flags are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int option =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            View decorView = ((Activity) getContext()).getWindow().getDecorView();
            int systemUiVisibility = decorView.getSystemUiVisibility() | option;
            decorView.setSystemUiVisibility(systemUiVisibility);
        }
    }

    /**
     * Called from MainActivity.onBackPressed on the UI thread; the back event waits in
     * queuedMotions and reaches native code at the next update, after that frame's touches.
     */
    public void queueBackEvent() {
        synchronized (eventLock) {
            queuedMotions.add(AndroidMotionEvent.create(AndroidMotionEvent.BUTTON_BACK));
        }
    }
}
