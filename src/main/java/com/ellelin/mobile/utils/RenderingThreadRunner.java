package com.ellelin.mobile.utils;

/**
 * Runs work on the rendering (GL) thread through the Runner given to init. Before any init, work
 * runs at once on the calling thread.
 */
public class RenderingThreadRunner implements Runner {
    private static volatile Runner runner;

    public static void init(Runner renderingThread) {
        runner = renderingThread;
    }

    @Override
    public void run(Runnable runnable) {
        Runner current = runner;
        if (current == null) {
            runnable.run();
        } else {
            current.run(runnable);
        }
    }
}
