package com.ellelin.mobile.utils.async;

import java.util.concurrent.Callable;

/**
 * Work that AsyncExecutor runs off the calling thread.
 */
public abstract class AsyncTask<T> implements Callable<T> {
    @Override
    public abstract T call();
}
