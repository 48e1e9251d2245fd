package com.ellelin.mobile.utils.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs AsyncTasks one at a time, in the order they were submitted, on this executor's own daemon
 * thread.
 */
public class AsyncExecutor {
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AsyncExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });

    public <T> Future<T> submit(AsyncTask<T> task) {
        return worker.submit(task);
    }
}
