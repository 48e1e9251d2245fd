package com.fenvavel.atlantis;

import android.os.Looper;

import com.ellelin.mobile.utils.RenderingThreadRunner;

import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** For tests of the engine-facing API: starts MainActivity as the game does and waits for work. */
public final class GameStart {
    private GameStart() {
    }

    public static MainActivity start() throws Exception {
        AppStart.setFreeStorage(512L * 1024 * 1024);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs what is posted to the main thread, then waits until the GL thread ran its queue. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        awaitGlThread();
    }

    /** Waits until the GL thread ran what was queued on it so far. */
    public static void awaitGlThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        new RenderingThreadRunner().run(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("GL thread did not run");
        }
    }

    /** Holds the GL thread until the returned latch is counted down; work queued meanwhile waits. */
    public static CountDownLatch holdGlThread() {
        final CountDownLatch release = new CountDownLatch(1);
        new RenderingThreadRunner().run(new Runnable() {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return release;
    }
}
