/*
 * Stand-in for the MoPub SDK's AsyncTask helper: runs a task on the thread pool, starting it from
 * the main thread. Only the members the app calls.
 */
package com.mopub.common.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.Preconditions;

public final class AsyncTasks {
    private AsyncTasks() {
    }

    @SafeVarargs
    public static <P> void safeExecuteOnExecutor(final AsyncTask<P, ?, ?> asyncTask, final P... params) {
        Preconditions.checkNotNull(asyncTask);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
            });
        }
    }
}
