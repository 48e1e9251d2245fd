/*
 * Posts short Android toasts for developer diagnostics. Each level is gated by its BuildConfig
 * switch, and every toast is shown from the main thread.
 */
package com.ellelin.mobile.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ellelin.mobile.BuildConfig;

/**
 * Shows developer toasts, each level only while its BuildConfig flag is on.
 */
public class Toaster {
    /**
     * Each constant captures its BuildConfig flag once, so whether a level shows is fixed at build
     * time.
     */
    public enum ToastLevel {
        io_read(BuildConfig.toastIoRead),
        io_write(BuildConfig.toastIoWrite),
        long_operation(BuildConfig.toastLongOperation),
        gc(BuildConfig.toastGc);

        private final boolean enabled;

        ToastLevel(boolean enabled) {
            this.enabled = enabled;
        }
    }

    private final Context context;

    public Toaster(Context context) {
        this.context = context;
    }

    public void toast(ToastLevel level, final String message) {
        // A null context or a disabled level makes the call do nothing.
        if (context == null || !level.enabled) {
            return;
        }
        // Posting to the main looper lets any thread call toast, because a toast must be shown
        // from a looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
