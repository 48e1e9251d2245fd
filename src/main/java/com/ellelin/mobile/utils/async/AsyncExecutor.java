package com.ellelin.mobile.utils.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs AsyncTasks on a shared pool of daemon threads.
 */
public class AsyncExecutor {
    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AsyncExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });

    public <T> Future<T> submit(AsyncTask<T> task) {
        return pool.submit(task);
    }
}
