/*
 * Robolectric shadows for the natives that service classes call back into, each turning a call
 * into one line of text in a shared blocking queue. Tests read the queue with next, which waits
 * and fails when nothing arrives, or with poll, which returns at once. Because record marks calls
 * made on a thread whose name starts with GLThread, a test can check which thread an answer
 * arrived on.
 */
package com.ellelin.mobile.android;

import com.ellelin.mobile.api.email.NativeComposeListener;
import com.ellelin.mobile.api.io.Io;
import com.ellelin.mobile.downloader.Downloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * Shadows the engine's native answers to the services (NativeApp, Downloader, Io, mail) and
 * queues each call as text, marked " @gl" when it came on the rendering thread.
 */
public final class Engine {
    /**
     * A blocking queue lets next wait for calls that other threads add.
     */
    private static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    static void record(String call) {
        // GLSurfaceView names its rendering thread starting with GLThread, so that prefix marks
        // rendering-thread calls.
        calls.add(call + (Thread.currentThread().getName().startsWith("GLThread") ? " @gl" : ""));
    }

    /** The next call that reached the engine, waiting up to 30 s for it. */
    public static String next() throws InterruptedException {
        // Returns null after 30 s with nothing queued, which the assertion turns into a failure.
        String call = calls.poll(30, TimeUnit.SECONDS);
        assertNotNull("no call reached the engine", call);
        return call;
    }

    public static String poll() {
        // Returns null at once when nothing is queued, so a test can check that no call came.
        return calls.poll();
    }

    public static void clear() {
        calls.clear();
    }

    @Implements(NativeApp.class)
    public static class App {
        @Implementation
        protected static void onResponse(int status, byte[] result, String message, String type,
                                         int handle) {
            // The body is decoded with the platform default charset.
            record("response " + handle + " " + status + " " + type + " " + new String(result));
        }

        @Implementation
        protected static void onResponseFailed(int errorCode, int handle) {
            record("failed " + handle + " " + errorCode);
        }

        @Implementation
        protected static void onNetworkStateChanged(int subscriber, boolean connected) {
            record("network " + subscriber + " " + connected);
        }

        @Implementation
        protected static void onInputListenerTextChanged(String input) {
            record("text " + input);
        }

        @Implementation
        protected static void onInputListenerFinished(String input) {
            record("finished " + input);
        }
    }

    @Implements(Downloader.class)
    public static class Download {
        @Implementation
        protected void native_progressStart(long file, long downloader, long totalSize) {
            record("start " + file + " " + downloader + " " + totalSize);
        }

        @Implementation
        protected void native_progressUpdate(long file, long downloader, byte[] data) {
            // Only the chunk's bytes as text are kept, not the ids.
            record("chunk " + new String(data));
        }

        @Implementation
        protected void native_progressFinish(long file, long downloader) {
            record("finish " + file + " " + downloader);
        }

        @Implementation
        protected void native_progressError(long file, long downloader, int code, String message) {
            // The message is left out; the ids and code identify the error.
            record("error " + file + " " + downloader + " " + code);
        }
    }

    @Implements(Io.class)
    public static class Files {
        @Implementation
        protected void native_async_save_completed(long listener, long callId) {
            record("saved " + listener + " " + callId);
        }

        @Implementation
        protected void native_async_save_failed(long listener, long callId) {
            record("save failed " + listener + " " + callId);
        }
    }

    @Implements(NativeComposeListener.class)
    public static class Mail {
        @Implementation
        protected static void NativeonMailComposeResultSent(long ptr) {
            record("mail sent " + ptr);
        }
    }
}
